package com.pelvitia.appdeals;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Sets the filters that ApplicationLoader.getParamsUri sends and the notification switch that
 * checkForNewSales reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
