/*
 * Starts MainActivity and its flavours under Robolectric and checks what onCreate sets up. This
 * covers the instance, the focused view, the store, analytics, string lookup, and which store
 * provider each package name gets. It also drives the view's input connection and the licence
 * check for each flavour. Finally it checks that destroying the activity releases the Google store
 * provider.
 */
package com.bravilor.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import com.bravilor.lurking.android.MainActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SBMainActivityTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = App.start(MainActivity.class);

        assertSame(activity, SBMainActivity.GetInstance());
        assertTrue(activity.getApplication() instanceof SBApplication);
        // findFocus on the decor view shows that onCreate's requestFocus landed on the SBView.
        assertTrue(activity.getWindow().getDecorView().findFocus() instanceof SBView);
        assertNotNull(activity.GetStore());
        assertNotNull(activity.GetAnalytics());
        assertTrue(App.provider(activity) instanceof GoogleStoreProvider);
        // GetString resolves a resource by its name, and iab_alert_title reads Store here.
        assertEquals("Store", SBMainActivity.GetString("iab_alert_title"));
    }

    @Test
    public void storeProviderIsPickedByPackageName() throws Exception {
        // The provider is already in place after create() alone, before the activity is started or
        // resumed.
        assertTrue(App.provider(App.build(MainActivity.class).create().get()) instanceof GoogleStoreProvider);
        assertTrue(App.provider(App.build(App.Premium.class).create().get()) instanceof GoogleStoreProvider);
        // The package name decides the provider: .oem gets SBDummyStoreProvider, .mobowl.onestore
        // gets OneStoreStoreProvider, .amzn gets AmazonStoreProvider, and the bare or .full name
        // gets GoogleStoreProvider.
        assertTrue(App.provider(App.build(App.Oem.class).create().get()) instanceof SBDummyStoreProvider);
        assertTrue(App.provider(App.build(App.OneStore.class).create().get()) instanceof OneStoreStoreProvider);
        assertTrue(App.provider(App.build(App.Amazon.class).create().get()) instanceof AmazonStoreProvider);
    }

    @Test
    public void keyboardInputReachesTheView() {
        // The IME types into the focused window
        MainActivity activity = App.build(MainActivity.class).setup().windowFocusChanged(true).get();
        SBView view = (SBView) activity.getWindow().getDecorView().findFocus();
        final List<String> keys = new ArrayList<>();
        // Each key event the view receives is recorded as action:code, so one key press shows as a
        // down entry followed by an up entry.
        view.setOnKeyListener((v, keyCode, event) -> keys.add(event.getAction() + ":" + keyCode));

        InputConnection connection = view.onCreateInputConnection(new EditorInfo());
        // Deleting one character before the cursor is turned into a DEL key press, sent as down
        // and then up.
        connection.deleteSurroundingText(1, 0);
        App.idle();
        assertEquals(List.of(KeyEvent.ACTION_DOWN + ":" + KeyEvent.KEYCODE_DEL, KeyEvent.ACTION_UP + ":" + KeyEvent.KEYCODE_DEL), keys);

        // A deletion of 4 before and 2 after sends no keys, so the list keeps only the two entries
        // from before.
        connection.deleteSurroundingText(4, 2);
        App.idle();
        assertEquals("a longer deletion sends no key", 2, keys.size());

        // The connection answers 1024 spaces before the cursor even when only 3 are asked for, and
        // a single space after it.
        assertEquals(" ".repeat(1024), connection.getTextBeforeCursor(3, 0).toString());
        assertEquals(" ", connection.getTextAfterCursor(3, 0).toString());
    }

    @Test
    public void premiumBuildIsRefusedAndShownThePaywall() {
        App.Premium activity = App.start(App.Premium.class);

        // A [LVL2] log line starting with Enabled shows that the licence check ran for the .full
        // package.
        assertNotNull(ShadowLog.getLogsForTag("[LVL2]").stream().filter(l -> l.msg.startsWith("Enabled")).findFirst().orElse(null));
        // The refused check opens a VIEW intent for this package's store page, and the activity
        // finishes.
        Intent paywall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, paywall.getAction());
        assertTrue(paywall.getDataString().endsWith("id=" + App.PACKAGE + ".full"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void defaultBuildRunsNoLicenceCheck() {
        MainActivity activity = App.start(MainActivity.class);

        // The plain package runs no licence check: it logs nothing under [LVL2], starts no
        // activity and does not finish.
        assertTrue(ShadowLog.getLogsForTag("[LVL2]").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void destroyTearsTheStoreDown() {
        ActivityController<MainActivity> app = App.build(MainActivity.class).setup();
        // m_Instance is static, so it is checked before and after the full pause, stop and destroy
        // path.
        assertNotNull(GoogleStoreProvider.m_Instance);

        app.pause().stop().destroy();
        assertNull(GoogleStoreProvider.m_Instance);
    }
}
