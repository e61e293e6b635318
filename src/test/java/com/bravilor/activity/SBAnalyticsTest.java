/*
 * Checks that SBAnalytics turns each report call into the matching analytics hit. Each test starts
 * the activity and reads the dry-run log under tag GAv4. It finds the hit by one identifying field
 * and then checks the other fields of that same hit. The OEM flavour is checked to send no hit at
 * all.
 */
package com.bravilor.activity;

import static org.junit.Assert.*;

import com.bravilor.lurking.android.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Analytics runs in dry run here: each hit is logged with its fields instead of being sent. */
@RunWith(RobolectricTestRunner.class)
public class SBAnalyticsTest {

    /** The hit that carries field; fails when none is sent. */
    private static String awaitHit(String field) throws InterruptedException {
        // The wait lasts up to ten seconds, and the first GAv4 line containing field is taken as
        // the hit.
        String hit = App.awaitLog("GAv4", field, 10000);
        assertNotNull("no hit with " + field, hit);
        return hit;
    }

    private static SBAnalytics analytics() {
        return App.start(MainActivity.class).GetAnalytics();
    }

    @Test
    public void reportsAnEvent() throws Exception {
        analytics().ReportEvent("menu", "open", "settings");
        // Searching with the trailing comma pins the whole value, so ec=menu, would not match a
        // hit carrying ec=menus.
        String hit = awaitHit("ec=menu,");
        assertTrue(hit, hit.contains("ea=open,") && hit.contains("el=settings,") && hit.contains("t=event,"));
        // A report made without a value must not send an ev field.
        assertFalse(hit, hit.contains("ev="));
    }

    @Test
    public void reportsAnEventWithAValue() throws Exception {
        analytics().ReportEvent("level", "won", null, 42);
        String hit = awaitHit("ec=level,");
        assertTrue(hit, hit.contains("ea=won,") && hit.contains("ev=42,"));
        // The null label is left out of the hit rather than sent as text.
        assertFalse(hit, hit.contains("el="));
    }

    @Test
    public void reportsATiming() throws Exception {
        // The asserts map the arguments in order: loading goes to utc, 1500 to utt, map to utv and
        // first to utl.
        analytics().ReportTiming("loading", 1500, "map", "first");
        String hit = awaitHit("utc=loading,");
        assertTrue(hit, hit.contains("utv=map,") && hit.contains("utt=1500,") && hit.contains("utl=first,") && hit.contains("t=timing,"));
    }

    @Test
    public void reportsAScreen() throws Exception {
        analytics().ReportScreen("Shop");
        String hit = awaitHit("cd=Shop,");
        assertTrue(hit, hit.contains("t=screenview,"));
    }

    @Test
    public void reportsASocialAction() throws Exception {
        analytics().ReportSocial("network", "share", "score");
        String hit = awaitHit("sn=network,");
        assertTrue(hit, hit.contains("sa=share,") && hit.contains("st=score,") && hit.contains("t=social,"));
    }

    @Test
    public void reportsATransaction() throws Exception {
        analytics().ReportTransaction("T-17", "gems", 1.5f, "EUR");
        String hit = awaitHit("ti=T-17,");
        assertTrue(hit, hit.contains("ta=gems,") && hit.contains("tr=1.5,") && hit.contains("cu=EUR,") && hit.contains("pa=purchase,"));
        // The single product is named after the app's package with a quantity of one, so pr1nm
        // holds the package name, not T-17.
        assertTrue(hit, hit.contains("pr1nm=" + App.PACKAGE + ",") && hit.contains("pr1qt=1,"));
    }

    @Test
    public void oemBuildSendsNothing() throws Exception {
        SBAnalytics analytics = App.start(App.Oem.class).GetAnalytics();
        analytics.ReportEvent("oem", "open", "settings");
        analytics.ReportScreen("OemScreen");
        // Any GAv4 line containing oem within three seconds fails this test, so both the event and
        // the screen view must stay unsent.
        assertNull(App.awaitLog("GAv4", "oem", 3000));
    }
}
