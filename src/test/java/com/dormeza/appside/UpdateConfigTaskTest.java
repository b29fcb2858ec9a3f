/*
 * Runs UpdateConfigTask twice against the same preferences. The first download succeeds and stores
 * the served config. With the fixtures cleared, the second download fails, the callback reports
 * failed, and the stored config stays as it was. Each outcome is appended to results, so the list
 * shows both callbacks in order.
 */
package com.dormeza.appside;

import android.content.SharedPreferences;
import android.os.Looper;

import com.dormeza.appside.tasks.UpdateConfigTask;
import com.dormeza.appside.utils.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateConfigTaskTest {

    private final List<String> results = new ArrayList<>();

    private void update() {
        // The background step runs inline, and idling the main looper then delivers the callback
        // before update() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UpdateConfigTask task = new UpdateConfigTask(RuntimeEnvironment.getApplication());
        task.setCallback(new UpdateConfigTask.Callback() {
            public void successful() {
                results.add("successful");
            }

            public void failed() {
                results.add("failed");
            }
        });
        task.execute();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsAndSavesTheConfigAndKeepsTheSavedOneWhenTheDownloadFails() throws Exception {
        Fixtures.clear();
        Fixtures.config("b", "a");
        update();
        SharedPreferences prefs = SystemUtils.getSharedPreferences(RuntimeEnvironment.getApplication());
        // The config is stored as a JSON object whose "data" array keeps the served order, "b"
        // before "a".
        assertEquals("{\"data\":[\"b\",\"a\"]}", prefs.getString("config", null));

        Fixtures.clear();
        update();
        assertEquals("{\"data\":[\"b\",\"a\"]}", prefs.getString("config", null));
        assertEquals("[successful, failed]", results.toString());
    }
}
