/*
 * Holds one site work record read by Gson, covering project, site, customer, stage and contact
 * details plus order and survey dates. Most ids are ints, but workflow_id, stage_id,
 * custom_form_id, order_id and WorkId are Strings, as are latitude and longitude, so they need
 * parsing before numeric use. Identity rests on project_id, not site_id, because equals and
 * hashCode read only project_id. So two sites under one project count as equal, and a HashSet
 * keeps only the first one added.
 */
package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Survey implements Serializable {

    @SerializedName("project_id")
    public int project_id;

    @SerializedName("site_id")
    public int site_id;

    @SerializedName("project_code")
    public String project_code;

    @SerializedName("po_number")
    public String po_number;

    @SerializedName("is_direct_purchase")
    public int is_direct_purchase;


    @SerializedName("city")
    public String city;

    @SerializedName("locality")
    public String locality;

    /**
     * Stored as an int, so leading zeros are not kept.
     */
    @SerializedName("pincode")
    public int pincode;

    @SerializedName("name")
    public String name;

    @SerializedName("site_customer_name")
    public String site_customer_name;

    @SerializedName("site_customer_phone")
    public String site_customer_phone;


    @SerializedName("substage_id")
    public int substage_id;

    @SerializedName("substage_name")
    public String substage_name;

    @SerializedName("status")
    public int status;

    @SerializedName("custom_form_id")
    public String custom_form_id;

    @SerializedName("user_id")
    public int user_id;



    @SerializedName("site_name")
    public String site_name;

    @SerializedName("site_address")
    public String site_address;

    @SerializedName("state")
    public String state;


    @SerializedName("project_name")
    public String project_name;

    @SerializedName("project_manger")
    public String project_manger;

    @SerializedName("project_manger_mob")
    public String project_manger_mob;

    @SerializedName("person_name")
    public String person_name;

    @SerializedName("person_email")
    public String person_email;

    @SerializedName("person_mobile")
    public String person_mobile;

    @SerializedName("survey_start_date")
    public String survey_start_date;

    @SerializedName("survey_end_date")
    public String survey_end_date;

    @SerializedName("order_recived_date")
    public String order_recived_date;

    @SerializedName("order_requested_date")
    public String order_requested_date;


    /**
     * This JSON key is "WorkId", matching the field name, unlike the snake_case keys elsewhere.
     */
    @SerializedName("WorkId")
    public String WorkId;
    @SerializedName("order_id")
    public String order_id;
    @SerializedName("workflow_id")
    public String workflow_id;
    @SerializedName("project_info_id")
    public int project_info_id;
    @SerializedName("reason")
    public String reason;
    @SerializedName("stage_id")
    public String stage_id;
    @SerializedName("substage_icon")
    public String substage_icon;
    @SerializedName("site_code")
    public String site_code;
    @SerializedName("latitude")
    public String latitude;
    @SerializedName("longitude")
    public String longitude;

    @SerializedName("creater_name")
    public String creater_name;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Survey)) return false;
        Survey lf = (Survey) obj;
        // site_id, substage_id and status are ignored here, so records at different stages of one
        // project are equal.
        return this.project_id == lf.project_id;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // project_id 42 gives 31 + "42".hashCode() = 31 + 1662 = 1693.
        hash = hash * 31 + (project_id + "").hashCode();
        return hash;
    }
}
