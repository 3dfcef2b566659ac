/*
 * Holds one entry of a bid ranking read by Gson, where the JSON key "transporter_user_id" fills
 * id. Unlike most models here it does not implement Serializable. equals and hashCode use that id.
 */
package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

public class Rank {

    @SerializedName("transporter_user_id")
    public int id;

    @SerializedName("status")
    public int status;

    @SerializedName("bid_amount")
    public String bid_amount;

    public String user_name;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Rank)) return false;
        Rank lf = (Rank) obj;
        return this.id == lf.id;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + (id + "").hashCode();
        return hash;
    }
}
