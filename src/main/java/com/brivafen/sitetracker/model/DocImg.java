/*
 * Describes one document image, where id, name and image_type come from JSON through Gson
 * annotations. path, upload_status, file_url, doc_title, response_name and drawable carry no
 * annotation and are assigned through the setters. Each setter assigns one field and returns this,
 * so calls chain, as in new DocImg().setID(3).setPath(p).setUploadStatus(1). equals and hashCode
 * use id alone.
 */
package com.brivafen.sitetracker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DocImg implements Serializable{
    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String image_name;
    @SerializedName("image_type")
    public int image_type;

    public String path;//local path of image
    /**
     * Starts at 0 until setUploadStatus changes it.
     */
    public int upload_status = 0;
    public String file_url;
    public String doc_title;
    public String response_name;
    /**
     * Starts at -1 until setDrawable assigns a value.
     */
    public int drawable = -1;

    public DocImg setID(int id){
        this.id = id;
        return this;
    }
    public DocImg setPath(String path){
        this.path = path;
        return this;
    }
    public DocImg setDrawable(int drawable){
        this.drawable = drawable;
        return this;
    }
    public DocImg setUploadStatus(int status){
        upload_status = status;
        return this;
    }
    public DocImg setImageType(int imageType){
        image_type = imageType;
        return this;
    }
    public DocImg setFileUrl(String fileUrl){
        file_url = fileUrl;
        return this;
    }
    public DocImg setDocTitle(String title){
        doc_title = title;
        return this;
    }
    public DocImg setResponseName(String name){
        response_name = name;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DocImg)) return false;

        DocImg lf = (DocImg) obj;
        // Objects that are never given an id all keep 0 and so compare equal to one another.
        return this.id == lf.id;
    }

    @Override
    public int hashCode() {
        int hash = 1;

        hash = hash * 31 + (id + "").hashCode();

        return hash;
    }
}
