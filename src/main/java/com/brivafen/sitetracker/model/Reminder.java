/*
 * Holds one reminder read by Gson, linking a customer and an invoice by id, with reminder_date,
 * reminder_time and created_at kept as unparsed Strings. equals and hashCode use id alone, so two
 * reminders with the same id but different dates count as equal.
 */
package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Reminder implements Serializable {

    @SerializedName("id")
    public int id;

    @SerializedName("customer_id")
    public int customer_id;

    @SerializedName("invoice_id")
    public int invoice_id;

    @SerializedName("reminder_type")
    public int reminder_type;

    @SerializedName("created_at")
    public String created_at;

    @SerializedName("status")
    public int status;

    @SerializedName("user_id")
    public int user_id;

    @SerializedName("reminder_date")
    public String reminder_date;

    @SerializedName("reminder_time")
    public String reminder_time;

    @SerializedName("data")
    public String data;

    @SerializedName("subject")
    public String subject;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Reminder)) return false;
        Reminder lf = (Reminder) obj;
        return this.id == lf.id;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Example: id 10 gives 31 + "10".hashCode(), which is 31 + 1567 = 1598.
        hash = hash * 31 + (id + "").hashCode();
        return hash;
    }
}
