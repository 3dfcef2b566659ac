/*
 * Holds one chat message read by Gson, with the sending user nested as a Sender. equals and
 * hashCode use only id, so a message fetched twice counts as one entry in a set or map.
 */
package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChatData implements Serializable {

    @SerializedName("id")
    public int id;

    @SerializedName("order_id")
    public String order_id;

    @SerializedName("created_at")
    public String created_at;

    @SerializedName("sender_user_id")
    public int sender_user_id;

    @SerializedName("receiver_user_id")
    public int receiver_user_id;

    @SerializedName("sender")
    public Sender sender;

    @SerializedName("message")
    public String message;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChatData)) return false;
        ChatData lf = (ChatData) obj;
        // Message text and timestamps are ignored here.
        return this.id == lf.id;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + (id + "").hashCode();
        return hash;
    }
}
