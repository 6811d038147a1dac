/*
 * Robolectric tests of the screen listing the related apps. Each app is a card included by id,
 * with a name, intro lines, a collapsible main part and a download link that starts a view intent.
 * The default resources hide the driving recorder card. Simplified Chinese shows it and links
 * straight to an APK instead of a store page.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AllAppsActivityTest {

    private AllAppsActivity start() {
        // setup() runs create, start and resume, so views exist and listeners are set before any
        // click.
        return Robolectric.buildActivity(AllAppsActivity.class).setup().get();
    }

    @Test
    public void listsTheAppsAndOpensTheirStorePage() {
        AllAppsActivity activity = start();
        View card = activity.findViewById(R.id.incMyTrack);

        assertEquals(activity.getString(R.string.myTrack), ((TextView) card.findViewById(R.id.tvAppName)).getText().toString());
        assertEquals(activity.getString(R.string.gpsTracker_intro0),
                ((TextView) activity.findViewById(R.id.incGpsTracker).findViewById(R.id.tvIntro0)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.incDrivingRecorder).getVisibility());

        // Clicking the card toggles its main part: the first click hides it and the second shows
        // it again.
        card.performClick();
        assertEquals(View.GONE, card.findViewById(R.id.llMain).getVisibility());
        card.performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.llMain).getVisibility());

        card.findViewById(R.id.tvDownload).performClick();
        // The shadow records started intents instead of launching them, and this takes the next
        // recorded one.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.android.mytracks", view.getDataString());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void simplifiedChineseShowsTheDrivingRecorderAndDirectDownloads() {
        AllAppsActivity activity = start();
        View card = activity.findViewById(R.id.incDrivingRecorder);

        assertEquals(View.VISIBLE, card.getVisibility());
        card.findViewById(R.id.tvDownload).performClick();
        assertEquals("http://www.apps.example/downloads/DrivingRecorder.apk",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
