/*
 * Names the server endpoints as bare path segments with no host or slashes, covering login and
 * OTP, project lists and questionnaires, file upload and submission, project orders, profile
 * update and reminders.
 */
package com.brivafen.sitetracker.utils;

public class Urls {
    public static final String URL_LOGIN = "login";
    public static final String URL_PROJECT_LIST = "project_list";
    public static final String URL_QUESTIONS = "project_questionnaire";
    public static final String URL_VERIFY_OTP_REGISTER = "verify_otp_and_register";
    public static final String URL_VERIFY_OTP = "verify_otp";
    public static final String URL_SEND_OTP = "send_otp";
    public static final String URL_FILE_UPLOAD = "question_file_upload";
    public static final String URL_SUBMIT = "submit_questionnaire";
    /**
     * These are compile-time constants, so a changed value reaches other classes that read it only
     * when those classes are recompiled.
     */
    public static final String URL_RECIVE_ORDER = "recived_project_order_details";
    public static final String URL_PROFILE_UPDATE = "update_profile";
    public static final String URL_MATERIAL_DETAILS = "get_project_order_details";
    public static final String URL_CLOSE_ORDER = "project_order_close";
    public static final String URL_DELETE_REMINDER= "delete_reminder";
    public static final String URL_REMINDER_LIST = "reminder_list";
    public static final String URL_UPDATE_REMINDER = "update_reminder";
}
