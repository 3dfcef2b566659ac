/*
 * Chooses the survey screen that collects an answer for a question's input type: eleven type
 * names, matched case-insensitively, each map to an Intent for one activity, and unknown names
 * yield null. It also holds a shared error-heading string.
 */
package com.brivafen.sitetracker.utils;

import android.content.Context;
import android.content.Intent;

import com.brivafen.sitetracker.home.SurveyDateSelectActivity;
import com.brivafen.sitetracker.home.SurveyDropDownActivity;
import com.brivafen.sitetracker.home.SurveyImageActivity;
import com.brivafen.sitetracker.home.SurveyInputLongActivity;
import com.brivafen.sitetracker.home.SurveyInputShortActivity;
import com.brivafen.sitetracker.home.SurveyLocationActivity;
import com.brivafen.sitetracker.home.SurveyMultiChoiceActivity;
import com.brivafen.sitetracker.home.SurveyScanActivity;
import com.brivafen.sitetracker.home.SurveySingleChoiceActivity;
import com.brivafen.sitetracker.home.SurveyTimeSelectActivity;
import com.brivafen.sitetracker.home.SurveyYesNoSelectActivity;

public class C {

    /**
     * Public, static and not final, so any caller can reassign the text for every other reader.
     */
    public static String fix_err = "Please fix following error!";

    /**
     * inputType must not be null, since equalsIgnoreCase is called on it; checks run in order and
     * the first match wins, so "DATE" and "date" both open the date screen.
     */
    public static Intent getIntent(Context context, String inputType) {
        if (inputType.equalsIgnoreCase("geo-location")) {
            return new Intent(context, SurveyLocationActivity.class);
        } else if (inputType.equalsIgnoreCase("yes-no")) {
            return new Intent(context, SurveyYesNoSelectActivity.class);

        } else if (inputType.equalsIgnoreCase("short-answer")) {
            return new Intent(context, SurveyInputShortActivity.class);

        } else if (inputType.equalsIgnoreCase("paragraph")) {
            return new Intent(context, SurveyInputLongActivity.class);

        } else if (inputType.equalsIgnoreCase("checkbox")) {
            return new Intent(context, SurveyMultiChoiceActivity.class);

        } else if (inputType.equalsIgnoreCase("radio")) {
            return new Intent(context, SurveySingleChoiceActivity.class);

        } else if (inputType.equalsIgnoreCase("dropdown")) {
            return new Intent(context, SurveyDropDownActivity.class);

        } else if (inputType.equalsIgnoreCase("image-upload")) {
            return new Intent(context, SurveyImageActivity.class);
        } else if (inputType.equalsIgnoreCase("date")) {
            return new Intent(context, SurveyDateSelectActivity.class);

        } else if (inputType.equalsIgnoreCase("time")) {
            return new Intent(context, SurveyTimeSelectActivity.class);

        } else if (inputType.equalsIgnoreCase("qr-barcode")) {
            return new Intent(context, SurveyScanActivity.class);
        }
        // Reached for any unlisted type, so callers must handle null before starting an activity.
        return null;
    }
}
