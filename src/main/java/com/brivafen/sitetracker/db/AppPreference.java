/*
 * Stores user, session and display values as key-value pairs in two private SharedPreferences
 * files, one named by each static field, through matching static get and set methods. Each getter
 * opens its file and returns the stored value, or a fixed default when the key is absent. Each
 * setter writes one key and applies it. The getter and setter of a pair must use the same file,
 * key string and type to stay in step. clearAllSP empties only the ODWENSUPPLY file.
 */
package com.brivafen.sitetracker.db;

import android.content.Context;
import android.content.SharedPreferences;

import static android.content.Context.MODE_PRIVATE;

/**
 * Holds no instance state: every member is static and fetches the preferences object afresh from
 * the Context passed in, so any Context of the app reaches the same two files.
 */
public class AppPreference {

    /**
     * Names the file for most values: phone number, user token, profile, bank, role and text
     * settings; it is the only file clearAllSP empties. The field is not final, so code in this
     * package could reassign it, and every later call would then read and write another file.
     */
    static String ODWENSUPPLY_SHARED_PREFERENCE = "ODWENSUPPLY_SHARED_PREFERENCE";
    /**
     * Names the file for the last login app version, temporary login data, primary user id and
     * primary token; clearAllSP does not touch it, so these keys survive that call.
     */
    static String OWNERJI_PRIMARY_PREFERENCE = "OWNERJI_PRIMARY_PREFERENCE";

    /**
     * Returns an empty string, not null, when no number has been stored, so an empty result means
     * nothing was saved or an empty string was saved.
     */
    public static String getPhoneNumber(Context context){
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("user_mobile_number", "");
    }
    public static void setPhoneNumber(Context context, String number) {
        // Opens a new editor on each call, so setting several fields means several separate apply
        // writes rather than one batch.
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getter called right after in the same process already sees the new value, but a failed
        // disk write is not reported to the caller.
        sp.edit().putString("user_mobile_number", number).apply();
    }

    public static String getLastLoginAppVersion(Context context) {
        // Defaults to the string "0" and keeps the version as a String, so comparing it with a
        // numeric version code means parsing it first.
        return context.getSharedPreferences(OWNERJI_PRIMARY_PREFERENCE, MODE_PRIVATE).getString("last_login_app_version_code", "0");
    }
    public static void setLastLoginAppVersion(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(OWNERJI_PRIMARY_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("last_login_app_version_code", data).apply();
    }

    public static String getTempLoginData(Context context){
        // Returns an empty string until setTempLoginData has run; the value lives in the OWNERJI
        // file, so it outlasts clearAllSP.
        return context.getSharedPreferences(OWNERJI_PRIMARY_PREFERENCE, MODE_PRIVATE).getString("temp_data", "");
    }
    public static void setTempLoginData(Context context, String data){
        SharedPreferences sp = context.getSharedPreferences(OWNERJI_PRIMARY_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("temp_data", data).apply();
    }

    /**
     * Reads a String from the OWNERJI file, while getUserId reads an int under another key in the
     * other file, so the two ids are stored and cleared independently.
     */
    public static String getPrimaryUserID(Context context) {
        return context.getSharedPreferences(OWNERJI_PRIMARY_PREFERENCE, MODE_PRIVATE).getString("primary_user_id", "");
    }

    public static void setPrimaryUserID(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(OWNERJI_PRIMARY_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("primary_user_id", data).apply();
    }

    /**
     * Kept apart from getTokenKey: this reads key primary_token from the OWNERJI file, that one
     * reads user_token from the ODWENSUPPLY file, so setting one leaves the other unchanged.
     */
    public static String getPrimaryTokenKey(Context context) {
        return context.getSharedPreferences(OWNERJI_PRIMARY_PREFERENCE, MODE_PRIVATE).getString("primary_token", "");
    }

    public static void setPrimaryTokenKey(Context context, String tokenKey) {
        SharedPreferences sp = context.getSharedPreferences(OWNERJI_PRIMARY_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("primary_token", tokenKey).apply();
    }

    public static String getTokenKey(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("user_token", "");
    }

    public static void setTokenKey(Context context, String tokenKey) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("user_token", tokenKey).apply();
    }

    /**
     * Stored with putInt, so the value must always be read with getInt; writing user_id as a
     * String elsewhere would make getUserId throw ClassCastException.
     */
    public static void setUserId(Context context, int userId) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putInt("user_id", userId).apply();
    }

    public static int getUserId(Context context) {
        // Yields -1 when no id has been saved, for example after clearAllSP, so an explicitly
        // saved -1 reads the same as no id.
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getInt("user_id", -1);
    }

    public static void setIsCompany(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("is_company", data).apply();
    }

    /**
     * Defaults to the string "0", not the empty string most text getters here fall back to.
     */
    public static String getIsCompany(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("is_company", "0");
    }

    /**
     * Writes key user_name, while setName writes key name, so the two are separate entries that
     * can hold different text.
     */
    public static void setUserCodeName(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("user_name", data).apply();
    }

    public static String getUserCodeName(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("user_name", "");
    }

    public static void setParentUserId(Context context, int id) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putInt("parent_user_id", id).apply();
    }

    /**
     * Returns -1 when absent, the same fallback getUserId and getUserType use.
     */
    public static int getParentUserId(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getInt("parent_user_id",-1);
    }

    public static String getName(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("name", "");
    }

    public static void setName(Context context, String userName) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("name", userName).apply();
    }

    public static String getBankName(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("bank_name", "");
    }

    public static void setBankName(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("bank_name", data).apply();
    }

    public static String getIfscCode(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("bank_ifsc_code", "");
    }

    public static void setIfscCode(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("bank_ifsc_code", data).apply();
    }

    public static String getAccNumber(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("account_number", "");
    }

    public static void setAccNumber(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("account_number", data).apply();
    }

    public static String getUserEmail(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("user_email", "");
    }

    public static void setUserEmail(Context context, String useremail) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("user_email", useremail).apply();
    }

    public static String getUserAddress(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("user_address", "");
    }

    public static void setUserAddress(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("user_address", data).apply();
    }

    /**
     * Kept as a String, so leading zeros in the saved value are preserved exactly.
     */
    public static String getUserPinCode(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("user_pincode", "");
    }

    public static void setUserPinCode(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("user_pincode", data).apply();
    }

    public static String getUserCity(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("user_city", "");
    }

    public static void setUserCity(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("user_city", data).apply();
    }

    public static String getUserState(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("user_state", "");
    }

    public static void setUserState(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("user_state", data).apply();
    }

    public static String getUserAdhar(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("user_adhar", "");
    }

    public static void setUserAdhar(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("user_adhar", data).apply();
    }

    public static String getUserPan(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("user_pan", "");
    }

    public static void setUserPan(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("user_pan", data).apply();
    }

    /**
     * Returns the string just as setUserCreatedAt received it; no date parsing or formatting
     * happens here.
     */
    public static String getUserCreatedAt(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("user_created_at", "");
    }

    public static void setUserCreatedAt(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("user_created_at", data).apply();
    }

    public static String getUserImage(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("user_image", "");
    }

    public static void setUserImage(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("user_image", data).apply();
    }

    public static String getUserLogo(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("user_logo", "");
    }

    public static void setUserLogo(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("user_logo", data).apply();
    }

    public static String getUserSign(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("user_sign", "");
    }

    public static void setUserSign(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("user_sign", data).apply();
    }

    /**
     * Stored with putInt under user_type and defaults to -1, so it must not be written as a String
     * elsewhere.
     */
    public static int getUserType(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE,MODE_PRIVATE).getInt("user_type",-1);
    }

    public static void setUserType(Context context, int userType) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putInt("user_type",userType).apply();
    }

    public static String getUserGstNO(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE,MODE_PRIVATE).getString("user_gst_no","");
    }

    public static void setUserGstNO(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("user_gst_no",data).apply();
    }

    public static String getCompanyName(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("company_name", "");
    }

    public static void setCompanyName(Context context, String companyName) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("company_name", companyName).apply();
    }

    /**
     * Stores an int under text_scale; getTextScale falls back to 20 when nothing is saved, so a
     * scale that was never set and a saved 20 read the same.
     */
    public static void setTextScale(Context context, int data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putInt("text_scale", data).apply();
    }
    public static int getTextScale(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getInt("text_scale", 20);
    }

    public static void setTextChanged(Context context, int data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putInt("text_changed", data).apply();
    }
    /**
     * Returns 0 until setTextChanged stores something else, and 0 again after clearAllSP.
     */
    public static int getTextChanged(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getInt("text_changed", 0);
    }

    public static void setRoleId(Context context, int data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putInt("role_id", data).apply();
    }

    public static int getRoleId(Context context) {
        // Defaults to 1, unlike the other int getters here that default to -1, so after clearAllSP
        // this returns 1 rather than a value that marks the id as absent.
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getInt("role_id", 1);
    }

    public static void setRoleName(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        sp.edit().putString("role_name", data).apply();
    }

    /**
     * Returns an empty string when absent while getRoleId returns 1, so after clearAllSP the id
     * and the name no longer match each other.
     */
    public static String getRoleName(Context context) {
        return context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE).getString("role_name", "");
    }

    /**
     * Removes every key in the ODWENSUPPLY file, so tokens, ids, profile, bank fields and text
     * settings read back as their defaults (user id -1, role id 1, text scale 20, is_company "0").
     * Keys in the OWNERJI file, such as primary_token and primary_user_id, are kept.
     */
    public static void clearAllSP(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ODWENSUPPLY_SHARED_PREFERENCE, MODE_PRIVATE);
        // Because apply() empties the in-memory copy at once, a set call made afterwards is not
        // undone by this clear, even while the disk write is still pending.
        sp.edit().clear().apply();
    }

}
