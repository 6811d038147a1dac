/*
 * Checks the gates DirtUtils derives from stored timestamps and counters. Ads show from the
 * fifteenth day after install unless no-ads was bought. Features are free for the first 360 days,
 * then one use per reward unless an annual purchase is under a year old. Times are set relative to
 * System.currentTimeMillis(), so each check lands clearly on one side of its boundary, and a last
 * test pins the distance function to WGS84 figures.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The trial and purchase gates, on the values the app stores: APP_INSTALL_TIME (MyApplication),
 * PREF_TIME_PAID_NOADS_SERVICE and the annual purchase time (PayActivity2, RewardActivity),
 * pref_feature_permissions (RewardActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class DirtUtilsTest {

    /**
     * One day is 86,400,000 ms. As a long, even 800 * DAY (69,120,000,000) fits.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void installedDaysAgo(double days) {
        // Fractional days are kept: 14.9 days is 1,287,360,000 ms before now.
        DirtUtils.setAppLong(app, "APP_INSTALL_TIME", System.currentTimeMillis() - (long) (days * DAY));
    }

    private int rewards() {
        return DirtUtils.getAppInt(app, "pref_feature_permissions", 0);
    }

    @Test
    public void installTimeIsWrittenOnTheFirstRunOnly() {
        // The application has already run its first start under Robolectric, so a time is stored
        // before the test writes one.
        long first = DirtUtils.getAppLong(app, "APP_INSTALL_TIME", 0L);
        assertTrue(first > 0 && first <= System.currentTimeMillis());
        installedDaysAgo(20);
        long stored = DirtUtils.getAppLong(app, "APP_INSTALL_TIME", 0L);
        // Starting again must leave the 20-day-old value in place rather than write a new time.
        app.onCreate(); // a later start of the app
        assertEquals(stored, DirtUtils.getAppLong(app, "APP_INSTALL_TIME", 0L));
    }

    @Test
    public void adsShowFromTheFifteenthDayUnlessNoAdsWasBought() {
        assertFalse(DirtUtils.shouldShowAds(app)); // just installed
        // The values 14.9 and 15.1 bracket the 15-day boundary without depending on how exact
        // equality is treated.
        installedDaysAgo(14.9);
        assertFalse(DirtUtils.shouldShowAds(app));
        installedDaysAgo(15.1);
        assertTrue(DirtUtils.shouldShowAds(app));
        // A no-ads purchase 400 days old still counts, so unlike the annual purchase it shows no
        // expiry here.
        DirtUtils.setAppLong(app, "PREF_TIME_PAID_NOADS_SERVICE", System.currentTimeMillis() - 400 * DAY);
        assertTrue(DirtUtils.hasAdFreeService(app));
        assertFalse(DirtUtils.shouldShowAds(app));
    }

    @Test
    public void featuresAreFreeInTheFirst360DaysWithoutUsingRewards() {
        DirtUtils.setAppInt(app, "pref_feature_permissions", 1);
        installedDaysAgo(359);
        assertTrue(DirtUtils.hasAnyPermission(app));
        // Inside the free period, consuming leaves the single reward untouched.
        DirtUtils.consumeFeaturePermission(app);
        assertEquals(1, rewards());
        DirtUtils.setAppInt(app, "pref_feature_permissions", 0);
        // At 361 days with no rewards, nothing grants use any more.
        installedDaysAgo(361);
        assertFalse(DirtUtils.hasAnyPermission(app));
    }

    @Test
    public void afterTheTrialEachRewardAllowsOneUse() {
        installedDaysAgo(400);
        DirtUtils.setAppInt(app, "pref_feature_permissions", 2);
        assertTrue(DirtUtils.hasAnyPermission(app));
        DirtUtils.consumeFeaturePermission(app);
        assertTrue(DirtUtils.hasAnyPermission(app));
        DirtUtils.consumeFeaturePermission(app);
        assertEquals(0, rewards());
        assertFalse(DirtUtils.hasAnyPermission(app));
        // Consuming at zero leaves zero, so the count never goes below it.
        DirtUtils.consumeFeaturePermission(app);
        assertEquals(0, rewards());
    }

    @Test
    public void annualSubscriptionAllowsUseForAYearWithoutUsingRewards() {
        installedDaysAgo(800);
        DirtUtils.setAppInt(app, "pref_feature_permissions", 1);
        DirtUtils.setAppLong(app, "pref_annual_feature_permission_purchase_time",
                System.currentTimeMillis() - 364 * DAY);
        // A purchase 364 days old is used before rewards, so the count stays at 1.
        DirtUtils.consumeFeaturePermission(app);
        assertEquals(1, rewards());
        DirtUtils.setAppInt(app, "pref_feature_permissions", 0);
        assertTrue(DirtUtils.hasAnyPermission(app));
        // At 366 days with no rewards nothing is left, which places the expiry between 364 and 366
        // days.
        DirtUtils.setAppLong(app, "pref_annual_feature_permission_purchase_time",
                System.currentTimeMillis() - 366 * DAY);
        assertFalse(DirtUtils.hasAnyPermission(app));
    }

    @Test
    public void distanceIsMeasuredOnTheWgs84Ellipsoid() {
        // route distances and speeds rest on this
        assertEquals(111319.49, DirtUtils.distanceMeters(0, 0, 0, 1), 0.05);
        // One degree of longitude and one degree of latitude at the equator differ, 111,319.49 m
        // against 110,574.39 m. A sphere would give equal values, so this tells the ellipsoid
        // apart. Identical points give exactly 0.
        assertEquals(110574.39, DirtUtils.distanceMeters(0, 0, 1, 0), 0.05);
        assertEquals(0f, DirtUtils.distanceMeters(30, 120, 30, 120), 0f);
    }
}
