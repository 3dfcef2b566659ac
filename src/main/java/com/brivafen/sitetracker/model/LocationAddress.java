/*
 * Holds one address entry of a "locations" JSON array, such as BidData.locations, with lat_long
 * kept as a single unparsed String.
 */
package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LocationAddress implements Serializable {
    @SerializedName("address")
    public String address;

    @SerializedName("type")
    public String type;

    @SerializedName("lat_long")
    public String lat_long;
}
