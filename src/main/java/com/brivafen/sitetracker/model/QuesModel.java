/*
 * Holds one form read by Gson, with its questions under the "form_fields" key and the stage and
 * substage ids under "current_stage_id" and "current_substage_id". questions starts as an empty
 * list when the object is built with new. The class defines no equals, so instances compare by
 * reference.
 */
package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class QuesModel implements Serializable {
    @SerializedName("number_of_question")
    public int number_of_question;

    @SerializedName("form_id")
    public int form_id;

    @SerializedName("form_name")
    public String form_name;

    @SerializedName("form_code")
    public String form_code;

    @SerializedName("form_fields")
    public ArrayList<Question> questions = new ArrayList<>();

    @SerializedName("current_stage_id")
    public int stage_id;

    @SerializedName("current_substage_id")
    public int substage_id;

    @SerializedName("user_id")
    public int user_id;
    @SerializedName("project_id")
    public int project_id;
    @SerializedName("workflow_id")
    public int workflow_id;
    //local data
    public String WorkId, imgurl;
    public boolean onReview = false;
}
