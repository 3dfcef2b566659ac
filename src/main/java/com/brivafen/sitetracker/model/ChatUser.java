/*
 * Holds one chat conversation entry read by Gson, naming the other party, the order and the latest
 * message. Unlike the other models, identity rests on the numeric value of order_id rather than on
 * id. So two entries for the same order count as one, even with different ids.
 */
package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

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

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChatUser)) return false;
        ChatUser lf = (ChatUser) obj;
        // A null or non-numeric order_id equals nothing.
        try {
            return Integer.parseInt(this.order_id) == Integer.parseInt(lf.order_id);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Hash uses the parsed order_id, as equals does, so "07" and "7" hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        try {
            // For order_id "12" this gives 31 + 12 = 43.
            hash = hash * 31 + Integer.parseInt(order_id);
        } catch (NumberFormatException e) {
            // This fallback runs for a null or non-numeric order_id; string concatenation turns
            // null into "null", so the hash is still computed without throwing.
            hash = hash * 31 + (order_id + "").hashCode();
        }
        return hash;
    }
}
