/*
 * Holds one notification read by Gson, with an order reference, a reminder date and time kept as
 * Strings, and a free-form data payload. equals and hashCode use id only, so repeated copies of
 * one notification collapse to a single entry in a set.
 */
package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NotificationItem implements Serializable {

    @SerializedName("id")
    public int id;

    @SerializedName("order_id")
    public String order_id;

    @SerializedName("order_name")
    public String order_name;

    @SerializedName("reminder_date")
    public String reminder_date;

    @SerializedName("reminder_time")
    public String reminder_time;

    @SerializedName("data")
    public String data;

    @SerializedName("status")
    public String status;

    @SerializedName("subject")
    public String subject;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NotificationItem)) return false;
        NotificationItem lf = (NotificationItem) obj;
        return this.id == lf.id;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + (id + "").hashCode();
        // For id 5 the result is 31 + "5".hashCode(), that is 31 + 53 = 84.
        return hash;
    }
}
