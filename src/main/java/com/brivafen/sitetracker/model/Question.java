/*
 * Holds one form field read by Gson, with its text, type, choice options and the answer state.
 * answer and images start as empty strings and the flags start false, so a newly built Question
 * reads as unanswered. docimg_list holds DocImg entries for the question and starts empty. equals
 * and hashCode use id alone.
 */
package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Question implements Serializable {

    @SerializedName("id")
    public int id;

    @SerializedName("q_name")
    public String ques;

    @SerializedName("q_type")
    public String type;

    @SerializedName("option")
    public ArrayList<Option> options;

    @SerializedName("q_field_name")
    public String q_field_name;

    @SerializedName("note")
    public String note;

    @SerializedName("isAnswered")
    public boolean isAnswered = false;

    @SerializedName("answer")
    public String answer = "";

    @SerializedName("isNote")
    public boolean isNote = false;

    @SerializedName("images")
    public String images = "";

    @SerializedName("isRequired")
    public boolean isRequired;

    @SerializedName("isPhotoRequired")
    public boolean isPhotoRequired;

    /**
     * Option is an inner, non-static class, so each instance belongs to an enclosing Question, and
     * creating one in code takes the form question.new Option().
     */
    public class Option implements Serializable {
        @SerializedName("name")
        public String name;
        @SerializedName("value")
        public int value;
    }

    //local
    public ArrayList<DocImg> docimg_list = new ArrayList<>();

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Question)) return false;

        Question lf = (Question) obj;
        return this.id == lf.id;
    }

    @Override
    public int hashCode() {
        int hash = 1;

        hash = hash * 31 + (id + "").hashCode();

        return hash;
    }
}
