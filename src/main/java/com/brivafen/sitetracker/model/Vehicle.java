/*
 * Holds one vehicle type read by Gson, with load_capacity and the v_length, v_width and v_height
 * dimensions kept as Strings, so any size comparison needs parsing first. equals and hashCode use
 * id alone, so two vehicles sharing an id are equal whatever their dimensions.
 */
package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Vehicle implements Serializable {
    @SerializedName("id")
    public int id;

    @SerializedName("vehicle_type")
    public String vehicle_type;

    @SerializedName("load_capacity")
    public String load_capacity;

    @SerializedName("v_length")
    public String v_length;

    @SerializedName("v_width")
    public String v_width;

    @SerializedName("v_height")
    public String v_height;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Vehicle)) return false;
        Vehicle lf = (Vehicle) obj;
        return this.id == lf.id;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + (id + "").hashCode();
        return hash;
    }

}
