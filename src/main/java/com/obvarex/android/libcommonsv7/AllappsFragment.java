/*
 * Shows six app cards, each with an icon, a name, four intro lines and a download link. onCreate
 * reads the arguments and the locale and prepares a shared view intent. onCreateView then inflates
 * the layout, finds each card and its collapsible llMain section, and registers the fragment as
 * click listener before bindCards fills the cards and attaches the download handlers. Tapping a
 * card toggles its section. Tapping a download link sends the shared intent to a direct download
 * link under the simplified-Chinese locale, or to a store page otherwise. The driving recorder
 * card is hidden outside that locale.
 */
package com.obvarex.android.libcommonsv7;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public class AllappsFragment extends Fragment implements View.OnClickListener {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * These are the argument keys that onCreate reads into firstArg and secondArg.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Stays null when the fragment was created without arguments.
     */
    private String firstArg;
    private String secondArg;

    private View rootView;

    /**
     * These are the outer card views; onClick tells them apart by their ids, so each card must
     * keep a distinct id in the layout.
     */
    private View gpsTrackerCard;
    private View passwordSaferCard;
    private View drivingRecorderCard;
    private View wqbCard;
    private View familyTrackerCard;
    private View myTrackCard;

    /**
     * Each field holds the llMain child of one card; because every card layout uses that same id,
     * each lookup runs on its own card rather than on rootView, which would return only the first
     * match.
     */
    private View gpsTrackerContent;
    private View passwordSaferContent;
    private View drivingRecorderContent;
    private View wqbContent;
    private View familyTrackerContent;
    private View myTrackContent;

    /**
     * One intent serves every download link; each handler sets its data right before
     * startActivity, so none relies on data left by another.
     */
    private Intent viewIntent;

    /**
     * Decides both which link each download handler opens and whether the driving recorder card is
     * shown.
     */
    private boolean isChineseLocale;

    public AllappsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString(ARG_PARAM1);
            secondArg = getArguments().getString(ARG_PARAM2);
        }

        // Locale.equals compares language, country and variant, so only zh_CN matches; zh_TW or a
        // bare zh locale counts as non-Chinese.
        isChineseLocale = getResources().getConfiguration().locale.equals(Locale.SIMPLIFIED_CHINESE);

        // Created here, before onCreateView runs, so it already exists when bindCards attaches the
        // handlers.
        viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_allapps, container, false);

        gpsTrackerCard = rootView.findViewById(R.id.incGpsTracker);
        passwordSaferCard = rootView.findViewById(R.id.incPasswordSafer);
        drivingRecorderCard = rootView.findViewById(R.id.incDrivingRecorder);
        wqbCard = rootView.findViewById(R.id.incWqb);
        familyTrackerCard = rootView.findViewById(R.id.incFamilyTracker);
        myTrackCard = rootView.findViewById(R.id.incMyTrack);

        gpsTrackerContent = gpsTrackerCard.findViewById(R.id.llMain);
        passwordSaferContent = passwordSaferCard.findViewById(R.id.llMain);
        drivingRecorderContent = drivingRecorderCard.findViewById(R.id.llMain);
        wqbContent = wqbCard.findViewById(R.id.llMain);
        familyTrackerContent = familyTrackerCard.findViewById(R.id.llMain);
        myTrackContent = myTrackCard.findViewById(R.id.llMain);

        // The whole card is the tap target, and onClick routes the tap by the card's id.
        gpsTrackerCard.setOnClickListener(this);
        passwordSaferCard.setOnClickListener(this);
        drivingRecorderCard.setOnClickListener(this);
        wqbCard.setOnClickListener(this);
        familyTrackerCard.setOnClickListener(this);
        myTrackCard.setOnClickListener(this);

        // bindCards reads the card fields set above, so it must run after the lookups.
        bindCards();

        // The card is hidden after binding, so its views are filled and its handlers attached, and
        // only its visibility changes; GONE also frees its space in the layout.
        if (!isChineseLocale) drivingRecorderCard.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Each branch flips the matching section between VISIBLE and GONE; a section in any other
        // state, such as INVISIBLE, becomes VISIBLE on the first tap, and ids not listed are
        // ignored.
        if (view.getId() == R.id.incGpsTracker)
            gpsTrackerContent.setVisibility(gpsTrackerContent.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
        else if (view.getId() == R.id.incPasswordSafer)
            passwordSaferContent.setVisibility(passwordSaferContent.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
        else if (view.getId() == R.id.incDrivingRecorder)
            drivingRecorderContent.setVisibility(drivingRecorderContent.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
        else if (view.getId() == R.id.incWqb)
            wqbContent.setVisibility(wqbContent.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
        else if (view.getId() == R.id.incFamilyTracker)
            familyTrackerContent.setVisibility(familyTrackerContent.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
        else if (view.getId() == R.id.incMyTrack)
            myTrackContent.setVisibility(myTrackContent.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
    }

    /**
     * Fills the same child ids (ivApp, tvAppName, tvIntro0 to tvIntro3) in each card from that
     * card's own resources; the casts require those ids to be an ImageView and TextViews in the
     * card layout.
     */
    private void bindCards() {
        ((ImageView) gpsTrackerCard.findViewById(R.id.ivApp)).setBackgroundResource(R.drawable.gps_tracker);
        ((TextView) gpsTrackerCard.findViewById(R.id.tvAppName)).setText(R.string.gpsTracker);
        ((TextView) gpsTrackerCard.findViewById(R.id.tvIntro0)).setText(R.string.gpsTracker_intro0);
        ((TextView) gpsTrackerCard.findViewById(R.id.tvIntro1)).setText(R.string.gpsTracker_intro1);
        ((TextView) gpsTrackerCard.findViewById(R.id.tvIntro2)).setText(R.string.gpsTracker_intro2);
        ((TextView) gpsTrackerCard.findViewById(R.id.tvIntro3)).setText(R.string.gpsTracker_intro3);

        ((ImageView) passwordSaferCard.findViewById(R.id.ivApp)).setBackgroundResource(R.drawable.password_safer);
        ((TextView) passwordSaferCard.findViewById(R.id.tvAppName)).setText(R.string.passwordSafer);
        ((TextView) passwordSaferCard.findViewById(R.id.tvIntro0)).setText(R.string.passwordSafer_intro0);
        ((TextView) passwordSaferCard.findViewById(R.id.tvIntro1)).setText(R.string.passwordSafer_intro1);
        ((TextView) passwordSaferCard.findViewById(R.id.tvIntro2)).setText(R.string.passwordSafer_intro2);
        ((TextView) passwordSaferCard.findViewById(R.id.tvIntro3)).setText(R.string.passwordSafer_intro3);

        ((ImageView) drivingRecorderCard.findViewById(R.id.ivApp)).setBackgroundResource(R.drawable.driving_recorder);
        ((TextView) drivingRecorderCard.findViewById(R.id.tvAppName)).setText(R.string.drivingRecorder);
        ((TextView) drivingRecorderCard.findViewById(R.id.tvIntro0)).setText(R.string.drivingRecorder_intro0);
        ((TextView) drivingRecorderCard.findViewById(R.id.tvIntro1)).setText(R.string.drivingRecorder_intro1);
        ((TextView) drivingRecorderCard.findViewById(R.id.tvIntro2)).setText(R.string.drivingRecorder_intro2);
        ((TextView) drivingRecorderCard.findViewById(R.id.tvIntro3)).setText(R.string.drivingRecorder_intro3);

        ((ImageView) wqbCard.findViewById(R.id.ivApp)).setBackgroundResource(R.drawable.wqb);
        ((TextView) wqbCard.findViewById(R.id.tvAppName)).setText(R.string.wqb);
        ((TextView) wqbCard.findViewById(R.id.tvIntro0)).setText(R.string.wqb_intro0);
        ((TextView) wqbCard.findViewById(R.id.tvIntro1)).setText(R.string.wqb_intro1);
        ((TextView) wqbCard.findViewById(R.id.tvIntro2)).setText(R.string.wqb_intro2);
        ((TextView) wqbCard.findViewById(R.id.tvIntro3)).setText(R.string.wqb_intro3);

        ((ImageView) familyTrackerCard.findViewById(R.id.ivApp)).setBackgroundResource(R.drawable.family_tracker);
        ((TextView) familyTrackerCard.findViewById(R.id.tvAppName)).setText(R.string.familyTracker);
        ((TextView) familyTrackerCard.findViewById(R.id.tvIntro0)).setText(R.string.familyTracker_intro0);
        ((TextView) familyTrackerCard.findViewById(R.id.tvIntro1)).setText(R.string.familyTracker_intro1);
        ((TextView) familyTrackerCard.findViewById(R.id.tvIntro2)).setText(R.string.familyTracker_intro2);
        ((TextView) familyTrackerCard.findViewById(R.id.tvIntro3)).setText(R.string.familyTracker_intro3);

        ((ImageView) myTrackCard.findViewById(R.id.ivApp)).setBackgroundResource(R.drawable.mytrack);
        ((TextView) myTrackCard.findViewById(R.id.tvAppName)).setText(R.string.myTrack);
        ((TextView) myTrackCard.findViewById(R.id.tvIntro0)).setText(R.string.myTrack_intro0);
        ((TextView) myTrackCard.findViewById(R.id.tvIntro1)).setText(R.string.myTrack_intro1);
        ((TextView) myTrackCard.findViewById(R.id.tvIntro2)).setText(R.string.myTrack_intro2);
        ((TextView) myTrackCard.findViewById(R.id.tvIntro3)).setText(R.string.myTrack_intro3);

        // tvDownload has its own listener, so it takes the tap itself and the card's section is
        // not toggled.
        gpsTrackerCard.findViewById(R.id.tvDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches use ACTION_VIEW with a web link, so the system picks which app
                // opens it.
                if (isChineseLocale) {
                    viewIntent.setData(Uri.parse("http://www.apps.example/downloads/gpsTrackerBd.apk"));
                    startActivity(viewIntent);
                } else {
                    viewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.gpsTracker"));
                    startActivity(viewIntent);
                }
            }
        });

        // Works like the GPS tracker link, with this card's pair of links.
        passwordSaferCard.findViewById(R.id.tvDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isChineseLocale) {
                    viewIntent.setData(Uri.parse("http://www.apps.example/downloads/passwordSafer.apk"));
                    startActivity(viewIntent);
                } else {
                    viewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.passwordSafer"));
                    startActivity(viewIntent);
                }
            }
        });

        // Works the same way; the non-Chinese branch opens a store page.
        drivingRecorderCard.findViewById(R.id.tvDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isChineseLocale) {
                    viewIntent.setData(Uri.parse("http://www.apps.example/downloads/DrivingRecorder.apk"));
                    startActivity(viewIntent);
                } else {
                    viewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.mytracks"));
                    startActivity(viewIntent);
                }
            }
        });

        // Works the same way, using this card's pair of links.
        wqbCard.findViewById(R.id.tvDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isChineseLocale) {
                    viewIntent.setData(Uri.parse("http://www.apps.example/downloads/wqb.apk"));
                    startActivity(viewIntent);
                } else {
                    viewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.wqb"));
                    startActivity(viewIntent);
                }
            }
        });

        // Works the same way, reusing the shared viewIntent.
        familyTrackerCard.findViewById(R.id.tvDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isChineseLocale) {
                    viewIntent.setData(Uri.parse("http://www.apps.example/downloads/FamilyTrackerBD.apk"));
                    startActivity(viewIntent);
                } else {
                    viewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.familytrackergg"));
                    startActivity(viewIntent);
                }
            }
        });

        // The last card works like the others and also overwrites the shared intent's data before
        // starting it.
        myTrackCard.findViewById(R.id.tvDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isChineseLocale) {
                    viewIntent.setData(Uri.parse("http://www.apps.example/downloads/MyTrackBD.apk"));
                    startActivity(viewIntent);
                } else {
                    viewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.mytracks"));
                    startActivity(viewIntent);
                }
            }
        });
    }
}
