package com.brivafen.sitetracker.home;

/**
 * A dropdown question collects one option of a list, as the single choice screen does.
 */
public class SurveyDropDownActivity extends SurveySingleChoiceActivity {
}
