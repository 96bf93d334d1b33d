/*
 * Robolectric tests of the settings: a changed filter changes the next list load, category sets
 * are joined in getParamsUri, and AppDealsDb's stored list is checked against bad JSON and a
 * stricter rating filter.
 */
package com.pelvitia.appdeals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {

    @Test
    public void changedFilterChangesTheNextLoad() throws Exception {
        MainActivity activity = startMain();
        // Free only is on by default, so this paid deal is missing.
        assertFalse(titles(activity).contains("Logic Grid Puzzles"));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        // The screen stores its defaults, and they are the ones that getParamsUri falls back to.
        assertEquals("&freeOnly=1&downloads=50&rating=1&order=0&categories=", activity.getApp().getParamsUri());

        ((SwitchPreference) settings.findPreference("free_switch")).setChecked(false);
        pullToRefresh(activity);

        // Without the free filter 34 deals match, against 27 by default.
        assertEquals(34, activity.total());
        assertTrue(titles(activity).contains("Logic Grid Puzzles"));
    }

    @Test
    public void categoriesJoinWithoutStrayCommas() {
        ApplicationLoader app = (ApplicationLoader) ApplicationLoader.applicationContext;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("categories_games", Collections.singleton("GAME_PUZZLE")).commit();
        assertTrue(app.getParamsUri().endsWith("&categories=GAME_PUZZLE"));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("categories_apps", Collections.singleton("TOOLS")).commit();
        // App categories come before game categories, and an empty set adds no comma on either
        // side.
        assertTrue(app.getParamsUri().endsWith("&categories=TOOLS,GAME_PUZZLE"));
    }

    @Test
    public void storedListKeepsItsVersionOnBadJsonAndEmptiesUnderAStricterFilter() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppsListAdapter adapter = new AppsListAdapter(settings, new ArrayList<>());
        AppDealsDb db = new AppDealsDb(adapter, settings);
        String item = "[{\"id\":1,\"pkg\":\"p\",\"icon\":\"i\",\"title\":\"t\",\"description\":\"d\","
                + "\"price\":1,\"current\":0,\"rating\":2,\"downloads\":60}";
        // Version 1 stores one valid item; the same text without its closing bracket is bad JSON
        // for version 2.
        db.updateFromJson(item + "]", "1");
        db.updateFromJson(item, "2");
        // The failed update left the stored version and the one row unchanged.
        assertFalse(db.compareVersion("2"));
        assertEquals(1, adapter.getCount());

        int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // A minimum rating of 3 excludes the item rated 2, and the reload must notify the adapter
        // exactly once.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("min_rating", "3").commit();
        db.updateFromDb();
        assertEquals(0, adapter.getCount());
        assertEquals(1, changes[0]);
    }
}
