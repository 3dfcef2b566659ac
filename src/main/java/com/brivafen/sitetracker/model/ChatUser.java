package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One chat conversation entry, keyed by the order it belongs to.
 */
public class ChatUser implements Serializable {

    @SerializedName("id")
    public int id;

    @SerializedName("order_id")
    public String order_id;

    @SerializedName("company_name")
    public String company_name;

    @SerializedName("email")
    public String email;

    @SerializedName("latest_message_time")
    public String latest_message_time;

    @SerializedName("message")
    public String message;

    @SerializedName("name")
    public String name;

    @SerializedName("order_name")
    public String order_name;

    /**
     * Compares order_id as integers, so "07" and "7" are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChatUser)) return false;
        ChatUser lf = (ChatUser) obj;
        // Both order_ids must be numeric text; null or non-digits throw NumberFormatException.
        return Integer.parseInt(this.order_id) == Integer.parseInt(lf.order_id);
    }

    /**
     * Hash uses the order_id text as it stands, not its parsed number.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + (order_id + "").hashCode();
        return hash;
    }
}
