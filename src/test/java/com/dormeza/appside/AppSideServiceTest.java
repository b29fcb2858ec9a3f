/*
 * Drives AppSideService under Robolectric through its start commands and checks the overlay
 * windows it adds. Window 0 is the head, and window 1 is the list holding a RecyclerView whose
 * rows show action names. Fixtures supplies the actions file, the sort config and whether the
 * service counts as running. AsyncTasks run inline and the main looper is advanced by hand, so
 * loads, refreshes and timers happen only when a test idles the clock. Helpers build touch events
 * with fresh timestamps and read rows and window positions straight from the window manager's
 * shadow.
 */
package com.dormeza.appside;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.actionssdk.ActionData;
import com.dormeza.appside.activities.ActionsActivity;
import com.dormeza.appside.application.AppSideApplication;
import com.dormeza.appside.entities.AppSideActionData;
import com.dormeza.appside.services.AppSideService;
import com.dormeza.appside.services.BaseAppSideService;
import com.dormeza.appside.utils.SystemUtils;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSideServiceTest {

    private ServiceController<AppSideService> service;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        Fixtures.clear();
        // Three actions but a config naming only c and a, so a sorted list shows C then A and
        // drops b.
        Fixtures.actions("a", "b", "c");
        Fixtures.config("c", "a");
        // AsyncTasks run on the calling thread, so a load finishes before start returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The overlay permission is on by default; one test turns it off.
        ShadowSettings.setCanDrawOverlays(true);
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    private void start(String command) {
        // A null command sends a null intent, which the last command test also covers.
        Intent intent = command == null ? null : new Intent().putExtra(command, true);
        // The controller is built once per test, so later calls send new commands to the same
        // service instance; tests set service to null to get a fresh one.
        if (service == null) {
            service = Robolectric.buildService(AppSideService.class, intent).create();
        }
        // Called directly with startId 1 rather than through the controller; the looper then runs
        // anything the command posted.
        service.get().onStartCommand(intent, 0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        // idleFor advances the paused main looper's clock and runs every task due by then,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<View> windows() {
        // Views come back in the order they were added, and the helpers below rely on the head
        // being added before the list.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.get().getSystemService(WindowManager.class));
        return windowManager.getViews();
    }

    private View head() {
        return windows().get(0);
    }

    private View list() {
        return windows().get(1);
    }

    private RecyclerView recycler() {
        return list().findViewById(R.id.recycler_view);
    }

    private List<String> rows() {
        // Idling first lets a pending layout place the rows; only rows currently attached as
        // children are read.
        idle(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler().getChildCount(); i++) {
            // Each row's root view is taken to be the TextView itself.
            rows.add(((TextView) recycler().getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private static WindowManager.LayoutParams at(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    /** A touch event as the system delivers it, with the time since the last one well past a double tap. */
    private static void touch(View view, int action, float x, float y) {
        idle(1000);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        long now = SystemClock.uptimeMillis();
        // A down then an up at the same point with no time between counts as a single tap for a
        // GestureDetector.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    private void tapRow(int row) {
        View child = recycler().getChildAt(row);
        // Coordinates are in the recycler's frame, 5 px inside the row's top-left corner, so the
        // tap lands on that row.
        tap(recycler(), child.getLeft() + 5, child.getTop() + 5);
    }

    private void assertOpen(boolean open) {
        assertEquals(open ? View.VISIBLE : View.INVISIBLE, list().getVisibility());
        // Open means the list is VISIBLE and the head uses the sidebar_tab background; closed
        // means the list is INVISIBLE and the head uses widget_circle.
        assertEquals(open ? R.drawable.sidebar_tab : R.drawable.widget_circle, shadowOf(head().getBackground()).getCreatedFromResId());
    }

    @Test
    public void firstOpenShowsHeadAndTheCachedActionsInTheConfigOrder() {
        List<AppSideActionData> cached = new ArrayList<>();
        for (String param : Arrays.asList("x", "y", "z")) {
            // Cached rows hold each action as JSON keyed by its param; y is cached but is not
            // named in the config.
            cached.add(AppSideActionData.fromAction(param, "{\"actionParam\":\"" + param + "\",\"actionName\":\"" + param.toUpperCase() + "\"}"));
        }
        AppSideApplication.dbHelper.add(cached);
        // The stored config puts z before x and leaves out y, and it decides the order here, not
        // setUp's config file (c, a). commit writes it synchronously.
        SystemUtils.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("config", "{\"data\":[\"z\",\"x\"]}").commit();
        start("open_first_time");
        assertEquals(2, windows().size());
        assertOpen(false);
        assertEquals(Arrays.asList("Z", "X"), rows());
    }

    @Test
    public void withAnEmptyCacheTheLoadedActionsShowInTheirOwnOrderWithoutAConfig() throws Exception {
        // Clearing again removes setUp's config file, so with no config the list keeps the file's
        // order a, b, c.
        Fixtures.clear();
        Fixtures.actions("a", "b", "c");
        start("open_first_time");
        assertEquals(Arrays.asList("A", "B", "C"), rows());
        // The loaded actions are also cached, one row each.
        assertEquals(3, AppSideApplication.dbHelper.getAll(AppSideActionData.class).size());
    }

    @Test
    public void withoutTheOverlayPermissionTheServiceStopsWithAToast() {
        ShadowSettings.setCanDrawOverlays(false);
        start("open_first_time");
        assertEquals("Draw Over Apps disabled", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // No window is added when the overlay cannot be drawn.
        assertEquals(0, windows().size());
    }

    @Test
    public void theHeadOpensClosesAndDrags() {
        start("open_first_time");
        // hidden is the head's x while closed and size is its height. maxHeight is the display
        // height less the status bar, the lowest edge the head may reach.
        int hidden = service.get().getResources().getDimensionPixelOffset(R.dimen.hidden_width);
        int size = service.get().getResources().getDimensionPixelSize(R.dimen.sidebar_tab_size);
        int statusBar = service.get().getResources().getDimensionPixelSize(
                service.get().getResources().getIdentifier("status_bar_height", "dimen", "android"));
        int maxHeight = service.get().getResources().getDisplayMetrics().heightPixels - statusBar;
        View head = head();
        assertEquals(hidden, at(head).x);

        touch(head, MotionEvent.ACTION_DOWN, 10, 10);
        // A drag far left and down is clamped: x never goes below hidden, and y stops at maxHeight
        // - size, keeping the head on screen.
        touch(head, MotionEvent.ACTION_MOVE, -500, 5000);
        assertEquals(hidden, at(head).x);
        assertEquals(maxHeight - size, at(head).y);
        // From the down at (10, 10), moving to x 60 shifts the head 50 px right of hidden; y -500
        // clamps to 0.
        touch(head, MotionEvent.ACTION_MOVE, 60, -500);
        assertEquals(hidden + 50, at(head).x);
        assertEquals(0, at(head).y);
        // On release x snaps back to hidden and y keeps the drag: 300 - 10 = 290.
        touch(head, MotionEvent.ACTION_UP, 60, 300);
        assertEquals(hidden, at(head).x);
        assertEquals(290, at(head).y);

        idle(0);
        int[] onScreen = new int[2];
        // Records the head's on-screen position before opening, to compare with where it returns
        // on close.
        head.getLocationOnScreen(onScreen);
        tap(head, 10, 10);
        assertOpen(true);
        // While open, the head's first child shows the arrow, and opening logs widget_open under
        // the AppnextTrack tag.
        assertEquals(R.drawable.arrow, shadowOf(((ImageView) ((ViewGroup) head).getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertTrue(Fixtures.logged("AppnextTrack", "widget_open"));
        // The head's position follows the list only after a draw pass, so one is dispatched by
        // hand.
        recycler().getViewTreeObserver().dispatchOnDraw();
        // When open, the head sits at the list's right edge, with x equal to the recycler width,
        // at the top.
        assertEquals(recycler().getWidth(), at(head).x);
        assertEquals(0, at(head).y);

        tap(head, 10, 10);
        assertOpen(false);
        recycler().getViewTreeObserver().dispatchOnDraw();
        assertEquals(hidden, at(head).x);
        // Back at its height: the service measures it on screen, less the status bar, which
        // Robolectric doesn't draw above the window.
        assertEquals(onScreen[1] - statusBar, at(head).y);

        tap(head, 10, 10);
        // The Back key on the list closes it, and so does a touch outside the list window below.
        list().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertOpen(false);
        tap(head, 10, 10);
        long now = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 300, 300, 0));
        assertOpen(false);
    }

    @Test
    public void aTapOnARowShowsItsActionOnlineAndAToastOffline() throws Exception {
        Fixtures.serviceRunning(true);
        start("open_first_time");
        tap(head(), 10, 10);
        // Config c, a sorts C first and drops B, so row 1 is action a.
        assertEquals(Arrays.asList("C", "A"), rows());

        android.net.ConnectivityManager manager = service.get().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // With no active network, tapping a row only shows the offline toast and starts nothing.
        connectivity.setActiveNetworkInfo(null);
        tapRow(1);
        assertEquals("Sorry, You are offline", ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedActivity());

        connectivity.setActiveNetworkInfo(network);
        tapRow(1);
        // Online, the tap starts ActionsActivity with the row's param under key_action, hides the
        // head and closes the list.
        Intent shown = app.getNextStartedActivity();
        assertEquals(ActionsActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("a", shown.getStringExtra("key_action"));
        assertEquals(View.GONE, head().getVisibility());
        assertOpen(false);

        // The refresh loop downloads a new config and re-sorts the list.
        Fixtures.config("a", "c");
        // Advancing by DELAY_30_MINUTES runs the refresh, which picks up the new config a, c.
        idle(BaseAppSideService.DELAY_30_MINUTES);
        start("open_and_show");
        assertEquals(Arrays.asList("A", "C"), rows());
        tapRow(0);
        assertEquals("a", app.getNextStartedActivity().getStringExtra("key_action"));
        // Exactly one activity starts for the second tap, and the queue is then empty.
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void theRefreshLoopAndTheExpiryReloadReplaceTheCache() throws Exception {
        Fixtures.serviceRunning(true);
        start("open_first_time");
        assertEquals(Arrays.asList("C", "A"), rows());

        // The cached actions expire 600 s after setUp wrote them, so 11 minutes later the expiry
        // reload reads the new file's a, c, d into the cache.
        Fixtures.actions("a", "c", "d");
        idle(11 * 60 * 1000);
        List<String> cached = new ArrayList<>();
        for (AppSideActionData row : AppSideApplication.dbHelper.getAll(AppSideActionData.class)) {
            // Cached rows keep the action JSON, and the param is read back through Gson for the
            // comparison.
            cached.add(new Gson().fromJson(row.getData(), ActionData.class).getActionParam());
        }
        assertEquals(Arrays.asList("a", "c", "d"), cached);

        Fixtures.config("d", "c");
        // The refresh downloads config d, c, re-sorts the rows and stores the config text in
        // preferences under config.
        idle(BaseAppSideService.DELAY_30_MINUTES);
        assertEquals(Arrays.asList("D", "C"), rows());
        assertEquals("{\"data\":[\"d\",\"c\"]}",
                SystemUtils.getSharedPreferences(service.get()).getString("config", null));
    }

    @Test
    public void aDestroyedServiceLeavesNoReloadBehind() {
        Fixtures.serviceRunning(true);
        start("open_first_time");
        // The destroyed service must cancel its timers; a second service is then started with
        // show.
        service.destroy();
        service = null;
        start("show");
        ShadowLog.clear();
        idle(BaseAppSideService.DELAY_30_MINUTES);
        // After 30 minutes only one updateDataBase line appears, from the live service, and none
        // from the destroyed one.
        assertEquals(1, ShadowLog.getLogsForTag("AppSideService").stream().filter(log -> log.msg.equals("updateDataBase")).count());
    }

    @Test
    public void everyCommandBuildsTheHeadWhenThereIsNoneAndStoppingRemovesIt() {
        // Each command, including none, must add both windows on a fresh service, and destroying
        // the service must remove both.
        for (String command : Arrays.asList("show", "open_and_show", "restart", null)) {
            service = null;
            start(command);
            // String.valueOf names the command in a failure message, printing "null" for none.
            assertEquals(String.valueOf(command), 2, windows().size());
            service.destroy();
            assertEquals(0, windows().size());
        }
        service = null;
        start("open_first_time");
        // restart on a service that already has windows keeps two windows rather than adding more.
        start("restart");
        assertEquals(2, windows().size());
    }

    @Test
    public void showAndOpenAndShowBringTheHeadBack() {
        start("open_first_time");
        // Hides the head directly, as tapping a row does, then checks that each command restores
        // it: show leaves the list closed, and open_and_show opens it.
        head().setVisibility(View.GONE);
        start("show");
        assertEquals(View.VISIBLE, head().getVisibility());
        assertOpen(false);
        head().setVisibility(View.GONE);
        start("open_and_show");
        assertEquals(View.VISIBLE, head().getVisibility());
        assertOpen(true);
    }

    @Test
    public void upTimeIsTrackedWhileTheServiceRuns() {
        Fixtures.serviceRunning(true);
        // The service is created and destroyed once, then created again. The destroyed instance's
        // day timer must not fire, so exactly one AppnextTrack line, 24_hours, is expected.
        Robolectric.buildService(AppSideService.class).create().destroy();
        Robolectric.buildService(AppSideService.class).create();
        idle(BaseAppSideService.DELAY_24_HOURS);
        assertTrue(Fixtures.logged("AppnextTrack", "24_hours"));
        assertTrue(ShadowLog.getLogsForTag("AppnextTrack").size() == 1);
        // Idling a further DELAY_7_DAYS passes the seven-day mark and logs 7_days.
        idle(BaseAppSideService.DELAY_7_DAYS);
        assertTrue(Fixtures.logged("AppnextTrack", "7_days"));
    }
}
