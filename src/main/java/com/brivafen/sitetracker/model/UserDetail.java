/*
 * Holds the profile of one user read by Gson, with role, company and status values, a
 * firebase_token and a token field. equals and hashCode use id alone. So a newer copy of the same
 * user compares equal to an older one even when token or status changed.
 */
package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserDetail implements Serializable {
    @SerializedName("id")
    public int id;

    @SerializedName("email")
    public String email;

    @SerializedName("username")
    public String username;

    @SerializedName("name")
    public String name;

    /**
     * role_id and role_name sit side by side here, and the Role model carries the same pair as id
     * and role_name.
     */
    @SerializedName("role_id")
    public int role_id;

    @SerializedName("role_name")
    public String role_name;

    @SerializedName("mobile")
    public String mobile;

    @SerializedName("company_name")
    public String company_name;
    @SerializedName("is_company")
    public int is_company;

    @SerializedName("firebase_token")
    public String firebase_token;

    @SerializedName("user_type")
    public int user_type;

    @SerializedName("token")
    public String token;

    @SerializedName("status")
    public int status;

    @SerializedName("owner_id")
    public int owner_id;

    @SerializedName("pan_number")
    public String pan_number;

    @SerializedName("aadhar_number")
    public String aadhar_number;


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserDetail)) return false;
        UserDetail lf = (UserDetail) obj;
        return this.id == lf.id;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + (id + "").hashCode();
        return hash;
    }
}
