/*
 * Holds one bid as Gson reads it from JSON, with each field filled from the key in its
 * @SerializedName annotation and the nested lists of LocationAddress and Material built the same
 * way. Identity rests on bid_id alone, since equals and hashCode both read only that field. So two
 * instances with the same bid_id act as one entry in a set or map even when every other field
 * differs. The class and its element types implement Serializable, so a whole BidData, lists
 * included, can pass through Java serialization.
 */
package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class BidData implements Serializable {//for a particular bid

    @SerializedName("order_number")
    public String order_number;

    @SerializedName("creater_name")
    public String creater_name;

    @SerializedName("order_visibility")
    public int order_visibility;

    @SerializedName("transporter_winning_losing_status")
    public int transporter_winning_losing_status;
    @SerializedName("share_bid_base_url")
    public String share_bid_base_url;

    @SerializedName("distance")
    public float distance;

    @SerializedName("company_name")
    public String company_name;

    /**
     * expected_min_amount and expected_max_amount are Strings while minimum_bid_amount and
     * bid_amount are floats, so comparing a bid against the expected range needs a parse first.
     */
    @SerializedName("expected_max_amount")
    public String expected_max_amount;

    @SerializedName("payment_type")
    public String payment_type;
    @SerializedName("order_name")
    public String order_name;
    @SerializedName("bid_id")
    public int bid_id;

    @SerializedName("vehicle_requirement")
    public String vehicle_requirement;

    @SerializedName("total_bidding_applicants")
    public int total_bidding_applicants;

    @SerializedName("loading_scope")
    public String loading_scope;
    @SerializedName("operation_start_date")
    public String operation_start_date;

    @SerializedName("unloading_scope")
    public String unloading_scope;

    @SerializedName("bid_rank")
    public int bid_rank;

    @SerializedName("start_date")
    public String start_date;

    @SerializedName("end_date")
    public String end_date;

    @SerializedName("end_time")
    public String end_time;

    @SerializedName("start_time")
    public String start_time;

    @SerializedName("expected_min_amount")
    public String expected_min_amount;

    @SerializedName("operation_period")
    public String operation_period;

    @SerializedName("email")
    public String email;

    @SerializedName("vehicle_id")
    public int vehicle_id;

    @SerializedName("vehicle_body_type")
    public String vehicle_body_type;

    @SerializedName("minimum_bid_amount")
    public float minimum_bid_amount;

    @SerializedName("logo")
    public String logo;

    @SerializedName("mobile")
    public String mobile;

    @SerializedName("notes")
    public String notes;
    /**
     * There is no initializer, so this stays null when the object is built with new and nothing
     * assigns it; materials behaves the same.
     */
    @SerializedName("locations")
    public ArrayList<LocationAddress> locations;
    @SerializedName("terms_description")
    public String terms_description;

    @SerializedName("like")
    public int like;

    @SerializedName("status")
    public int status;

    @SerializedName("like_status")
    public int like_status;

    /**
     * The JSON key is "order_items" but the Java name is materials.
     */
    @SerializedName("order_items")
    public ArrayList<Material> materials;

    @SerializedName("no_of_truck")
    public int no_of_truck;

    @SerializedName("bid_amount")
    public float bid_amount;

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also returns false for null, so no separate null check is needed.
        if (!(obj instanceof BidData)) return false;

        BidData lf = (BidData) obj;
        // Compares bid_id only, so a later copy of the same bid with a new bid_rank or status
        // still equals the old one.
        return this.bid_id == lf.bid_id;
    }

    /**
     * Hash comes from bid_id, the one field that equals compares.
     */
    @Override
    public int hashCode() {
        int hash = 1;

        // Example: bid_id 7 gives 31 + "7".hashCode().
        hash = hash * 31 + (bid_id + "").hashCode();

        return hash;
    }
}
