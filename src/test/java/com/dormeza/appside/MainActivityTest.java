/*
 * Drives MainActivity under Robolectric and checks what its buttons set off. It covers the labels
 * of its three buttons, the log lines for the actions it loads, starting AppSideService only once
 * overlay drawing is allowed, stopping the service, and the hand-off from Welcome to
 * WelcomeActivity and then SettingsActivity. open() runs before each test, so every test gets a
 * freshly created activity over fixtures that hold two actions. Service intents come from the
 * ShadowApplication queue, where each getNext call takes one intent, so a null afterwards means
 * nothing more was started.
 */
package com.dormeza.appside;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Button;

import com.dormeza.appside.activities.MainActivity;
import com.dormeza.appside.activities.SettingsActivity;
import com.dormeza.appside.activities.WelcomeActivity;
import com.dormeza.appside.services.AppSideService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Activity activity;
    private ShadowApplication app;

    @Before
    public void open() throws Exception {
        Fixtures.clear();
        // The actions are seeded before the activity is set up, because the activity asks for them
        // while it is being created.
        Fixtures.actions("weather", "news");
        activity = Robolectric.setupActivity(MainActivity.class);
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void opensWithItsThreeButtonsAndLogsTheLoadedActions() {
        assertEquals("Start service", ((Button) activity.findViewById(R.id.startService)).getText().toString());
        assertEquals("Stop service", ((Button) activity.findViewById(R.id.stopService)).getText().toString());
        assertEquals("Welcome", ((Button) activity.findViewById(R.id.btn_welcome)).getText().toString());
        // The action SDK delivers loaded actions by posting to the main looper, so nothing is
        // logged until the looper is idled. The entries are expected upper-cased, so the seeded
        // "weather" shows up as "action: WEATHER".
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(Fixtures.logged("MainActivity", "action: WEATHER") && Fixtures.logged("MainActivity", "action: NEWS"));
    }

    @Test
    public void startsTheServiceOnlyWithTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.startService).performClick();
        assertEquals(AppSideService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        // With the permission gone, the same click starts no service. It opens the
        // overlay-permission screen for a result instead, pointed at this app's "package:" URI.
        ShadowSettings.setCanDrawOverlays(false);
        activity.findViewById(R.id.startService).performClick();
        assertNull(app.getNextStartedService());
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals(Uri.parse("package:com.dormeza.appside"), asked.getData());

        // Both results carry RESULT_CANCELED, yet only the second one starts the service. When the
        // result comes back, the activity goes by canDrawOverlays and not by the result code.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertNull(app.getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals(AppSideService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stopsTheService() {
        activity.findViewById(R.id.stopService).performClick();
        assertEquals(AppSideService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void welcomeLeadsToSettings() {
        activity.findViewById(R.id.btn_welcome).performClick();
        Intent welcome = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // Welcome also finishes MainActivity. WelcomeActivity is built from the captured intent,
        // so it sees the same extras.
        assertTrue(activity.isFinishing());

        Activity next = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        next.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }
}
