/*
 * Holds one ordered item read by Gson, with ordered, good and damaged quantities, remarks and a
 * photo. ordered_qty is an int while good_qty, damage_qty and item_price are Strings, so comparing
 * quantities or pricing needs parsing first. equals and hashCode use id alone.
 */
package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Material implements Serializable {
    @SerializedName("id")
    public int id;

    @SerializedName("item_id")
    public int item_id;

    @SerializedName("project_material_order_id")
    public int project_material_order_id;

    @SerializedName("item_name")
    public String item_name;

    @SerializedName("item_code")
    public String item_code;

    @SerializedName("u_o_m")
    public String u_o_m;

    @SerializedName("item_price")
    public String item_price;

    @SerializedName("ordered_qty")
    public int ordered_qty;

    @SerializedName("good_qty")
    public String good_qty;

    @SerializedName("damage_qty")
    public String damage_qty;

    @SerializedName("remarks")
    public String remarks;


    @SerializedName("photo")
    public String photo;

    public String path;
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Material)) return false;

        Material lf = (Material) obj;
        // Two materials with the same id are equal even if their quantities, remarks or photo
        // differ.
        return this.id == lf.id;
    }

    @Override
    public int hashCode() {
        int hash = 1;

        hash = hash * 31 + (id + "").hashCode();

        return hash;
    }

}
