/*
 * Holds one user role read by Gson, an id paired with role_name. equals and hashCode use id only,
 * so two roles with the same id but different names count as equal.
 */
package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Role implements Serializable {
    @SerializedName("id")
    public int id;

    @SerializedName("role_name")
    public String role_name;


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Role)) return false;
        Role lf = (Role) obj;
        return this.id == lf.id;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + (id + "").hashCode();
        return hash;
    }
}
