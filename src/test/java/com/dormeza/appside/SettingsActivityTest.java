/*
 * Checks SettingsActivity under Robolectric. Its three toggles mirror usage access, overlay
 * drawing and the stored "installed_app_data" consent. Its permission buttons open system screens
 * and post tracking events. Its Get Started button starts AppSideService once all three are
 * granted, or stops the service when it is already running. Opening the screen also replaces the
 * cached actions in the database and saves the downloaded config. setUp leaves nothing granted,
 * grantAll grants everything, and each call to open() builds a new activity that shows what was
 * persisted. Tracking is checked through log entries under the "AppnextTrack" tag, which
 * AppnextTrack writes for every event.
 */
package com.dormeza.appside;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ToggleButton;

import com.dormeza.appside.activities.SettingsActivity;
import com.dormeza.appside.application.AppSideApplication;
import com.dormeza.appside.entities.AppSideActionData;
import com.dormeza.appside.services.AppSideService;
import com.dormeza.appside.utils.SystemUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        Fixtures.clear();
        // AsyncTask background work now runs inline on the calling thread. Its results still
        // arrive through the main looper, which open() idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        usageAccess(AppOpsManager.MODE_DEFAULT);
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * setupActivity takes the activity through create, start and resume. Idling the main looper
     * then delivers posted callbacks such as loaded actions and task results, so callers see the
     * settled screen.
     */
    private Activity open() {
        Activity activity = Robolectric.setupActivity(SettingsActivity.class);
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    private static boolean checked(Activity activity, int id) {
        return ((ToggleButton) activity.findViewById(id)).isChecked();
    }

    private static String getStarted(Activity activity) {
        return ((Button) activity.findViewById(R.id.btn_get_started)).getText().toString();
    }

    /**
     * Sets the usage-stats app op for this process's uid together with the app's own package, and
     * both must match for the mode to apply.
     */
    private static void usageAccess(int mode) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), "com.dormeza.appside", mode);
    }

    private void grantAll() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        SystemUtils.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("installed_app_data", true).commit();
    }

    @Test
    public void togglesShowTheRealStateOnResume() {
        Activity activity = open();
        assertFalse(checked(activity, R.id.btn_enable_usage) || checked(activity, R.id.btn_draw_over_apps)
                || checked(activity, R.id.btn_enable_app_data));
        assertEquals("Activate", getStarted(activity));

        // After everything is granted and the service is marked running, setup() alone, with no
        // looper idle, shows every toggle on and the button as Disable.
        grantAll();
        Fixtures.serviceRunning(true);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        assertTrue(checked(activity, R.id.btn_enable_usage) && checked(activity, R.id.btn_draw_over_apps)
                && checked(activity, R.id.btn_enable_app_data));
        assertEquals("Disable", getStarted(activity));
    }

    @Test
    public void consentFlipsPersistsAndIsTracked() {
        Activity activity = open();
        // The click turns consent on and tracks "app_permissions", and a newly opened activity
        // still shows it on. The second click on the first activity turns it off, and the next new
        // activity shows that too.
        activity.findViewById(R.id.btn_enable_app_data).performClick();
        assertTrue(checked(activity, R.id.btn_enable_app_data));
        assertTrue(Fixtures.logged("AppnextTrack", "app_permissions"));
        assertTrue(checked(open(), R.id.btn_enable_app_data));
        activity.findViewById(R.id.btn_enable_app_data).performClick();
        assertFalse(checked(open(), R.id.btn_enable_app_data));
    }

    @Test
    public void permissionButtonsOpenTheirScreensAndTrack() {
        Activity activity = open();
        // With nothing able to handle the usage-access intent, the click only flips the toggle and
        // starts nothing, even though usage access is still MODE_DEFAULT. Once a ResolveInfo is
        // registered for that intent, the same click opens the settings screen.
        activity.findViewById(R.id.btn_enable_usage).performClick();
        assertTrue(checked(activity, R.id.btn_enable_usage));
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent usage = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "UsageAccess";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(usage, info);
        activity.findViewById(R.id.btn_enable_usage).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The overlay button opens the permission screen scoped to this package by its "package:"
        // URI. The info icon opens the policy page with ACTION_VIEW.
        activity.findViewById(R.id.btn_draw_over_apps).performClick();
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.dormeza.appside", overlay.getDataString());

        activity.findViewById(R.id.img_info).performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://www.appnext.com/policy.html", policy.getDataString());

        for (String event : Arrays.asList("usage_access", "draw_over_apps", "privacy_policy")) {
            assertTrue(event, Fixtures.logged("AppnextTrack", event));
        }
    }

    @Test
    public void getStartedNeedsAllThreePermissions() {
        // Granting all and then dropping usage access leaves two of the three permissions. The
        // button then only shows a toast, starts no service and keeps the screen open.
        grantAll();
        usageAccess(AppOpsManager.MODE_DEFAULT);
        Activity activity = open();
        activity.findViewById(R.id.btn_get_started).performClick();
        assertEquals("Please, enable permissions above", ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedService());
        assertFalse(activity.isFinishing());

        // With all three granted, the service starts with the "open_first_time" extra, the screen
        // finishes and the activation is tracked.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        activity = open();
        activity.findViewById(R.id.btn_get_started).performClick();
        Intent started = app.getNextStartedService();
        assertEquals(AppSideService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("open_first_time"));
        assertTrue(activity.isFinishing());
        assertTrue(Fixtures.logged("AppnextTrack", "activate_appside_button"));
    }

    @Test
    public void getStartedStopsARunningService() {
        Fixtures.serviceRunning(true);
        Activity activity = open();
        assertEquals("Disable", getStarted(activity));
        // Once stopped, the system no longer lists the service.
        Fixtures.serviceRunning(false);
        // A click while the label reads Disable stops the service instead of starting it. It sets
        // the label back to Activate and tracks "disable_appside".
        activity.findViewById(R.id.btn_get_started).performClick();
        assertEquals(AppSideService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals("Activate", getStarted(activity));
        assertTrue(Fixtures.logged("AppnextTrack", "disable_appside"));
    }

    @Test
    public void openingReplacesTheCachedActionsAndSavesTheConfig() throws Exception {
        // A row saved before opening must be gone afterwards, leaving exactly the two seeded
        // actions, so the cache is replaced and not appended to.
        AppSideApplication.dbHelper.add(Arrays.asList(AppSideActionData.fromAction("old", "{}")));
        Fixtures.actions("weather", "news");
        Fixtures.config("news", "weather");
        open();

        List<AppSideActionData> rows = AppSideApplication.dbHelper.getAll(AppSideActionData.class);
        assertEquals(2, rows.size());
        for (AppSideActionData row : rows) {
            assertFalse(row.getData().contains("\"old\""));
        }
        // The config keeps the order it was served in, "news" before "weather", wrapped as a JSON
        // object with a "data" array.
        assertEquals("{\"data\":[\"news\",\"weather\"]}",
                SystemUtils.getSharedPreferences(RuntimeEnvironment.getApplication()).getString("config", null));
    }
}
