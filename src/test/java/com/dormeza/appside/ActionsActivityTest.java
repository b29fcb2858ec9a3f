/*
 * Robolectric tests for how ActionsActivity, started with or without an action extra, hands
 * control back to AppSideService. Each test builds the activity from an intent and lets its main
 * looper run. It then checks which command extra the next started service intent carries and
 * whether the activity finished. Fixtures writes actions a and b before each test, so "b" is a
 * known action and "unknown" is not.
 */
package com.dormeza.appside;

import android.app.Activity;
import android.content.Intent;

import com.appnext.actionssdk.callback.OnAppClicked;
import com.dormeza.appside.activities.ActionsActivity;
import com.dormeza.appside.services.AppSideService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionsActivityTest {

    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        // Clearing first keeps cached rows and files from an earlier test out of this one.
        Fixtures.clear();
        Fixtures.actions("a", "b");
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * show lets queued main-looper work run after onCreate; open returns before that, so a test
     * can act on the activity first.
     */
    private Activity show(String action) {
        Activity activity = open(action);
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    private static Activity open(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionsActivity.class);
        if (action != null) {
            intent.putExtra(ActionsActivity.KEY_ACTION, action);
        }
        // Only create() runs, none of the later lifecycle steps.
        return Robolectric.buildActivity(ActionsActivity.class, intent).create().get();
    }

    /**
     * Reads a private field by name, looking only at the owner's own class, not its superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private Intent startedService() {
        // Pops the started-services queue, so each call sees the next start in order, and asserts
        // that the start targets AppSideService.
        Intent intent = app.getNextStartedService();
        assertEquals(AppSideService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aClosedActionOpensTheListAgain() {
        Activity activity = show("b");
        // Closing on a known action sends open_and_show, which brings the head back with the list
        // open.
        assertTrue(startedService().hasExtra("open_and_show"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAppClickedInTheActionShowsTheHeadOnly() throws Exception {
        Activity activity = open("b");
        // What the SDK reports when the user opens an app from the action, before it closes.
        ((OnAppClicked) field(field(activity, "actionSDK"), "onAppClicked")).appClicked();
        shadowOf(activity.getMainLooper()).idle();
        Intent intent = startedService();
        // Only show is sent, not open_and_show, so the list stays closed after the user leaves for
        // the app.
        assertTrue(intent.hasExtra("show") && !intent.hasExtra("open_and_show"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anActionInErrorIsRetriedTwiceThenTheServiceRestarts() {
        // One error log line per attempt, MAX_ATTEMPTS in all, shows each try ran before the
        // activity gave up; after that, exactly one restart start follows.
        Activity activity = show("unknown");
        int errors = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ActionsActivity.TAG)) {
            if (item.msg.startsWith("actionError action: unknown")) errors++;
        }
        assertEquals(ActionsActivity.MAX_ATTEMPTS, errors);
        assertTrue(startedService().hasExtra("restart"));
        assertNull(app.getNextStartedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAnActionNothingIsShown() {
        Activity activity = show(null);
        // With no action the activity starts nothing and stays open.
        assertNull(app.getNextStartedService());
        assertFalse(activity.isFinishing());
    }
}
