/*
 * Holds the sending user nested inside a ChatData message, read by Gson. equals and hashCode use
 * id alone, so the same sender across many messages compares equal.
 */
package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Sender implements Serializable {

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("created_at")
    public String created_at;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Sender)) return false;
        Sender lf = (Sender) obj;
        return this.id == lf.id;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // id 0 yields 31 + 48 = 79.
        hash = hash * 31 + (id + "").hashCode();
        return hash;
    }

}
