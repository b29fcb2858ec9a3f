/*
 * Runs an overlay made of two windows drawn over other apps: a draggable head button and a side
 * panel whose list shows actions. Actions come from the ActionSDK, are stored as JSON rows in the
 * database, and are read back and sorted by a config array before they fill the list.
 * onStartCommand picks a path by intent extra. A first open, or a download started with
 * needToSetAdapter false, builds the head, then the panel, then the list, then starts the
 * 30-minute refresh loop; the list step needs recyclerView from the panel step, so that order
 * matters. A tap on the head, the back key or a touch outside the panel calls onHeadClick, which
 * toggles the panel and moves the head between its resting spot and the panel's right edge. Two
 * handlers queue reloads: one every 30 minutes after a config update, and one at the expiry time
 * of the first loaded action.
 */
package com.dormeza.appside.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import com.appnext.actionssdk.ActionData;
import com.appnext.actionssdk.ActionSDK;
import com.appnext.actionssdk.callback.OnActionError;
import com.appnext.actionssdk.callback.OnActionsLoaded;
import com.appnext.tracking.AppnextTrack;
import com.dormeza.appside.R;
import com.dormeza.appside.activities.ActionsActivity;
import com.dormeza.appside.adapters.ActionsAdapter;
import com.dormeza.appside.application.AppSideApplication;
import com.dormeza.appside.db.DbHelper;
import com.dormeza.appside.entities.AppSideActionData;
import com.dormeza.appside.tasks.UpdateConfigTask;
import com.dormeza.appside.utils.RecyclerItemClickListener;
import com.dormeza.appside.utils.SystemUtils;
import com.dormeza.appside.views.HeadView;
import com.dormeza.appside.views.LinearLayoutWithTouchListeners;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AppSideService extends BaseAppSideService {

	private static final String TAG = AppSideService.class.getSimpleName();
	/**
	 * Flipped on each onHeadClick; true while the side panel is shown.
	 */
	private boolean isMenuOpened = false;
	private WindowManager windowManager;
	private HeadView chatHead;
	/**
	 * Head's y before the panel opened, restored when the panel closes.
	 */
	private int oldPositionFromTop = 0;
	private WindowManager.LayoutParams params;
	private GestureDetector gestureDetector;
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private LinearLayoutWithTouchListeners sideView;
	private final static String SDK_ID = "YOUR_APPNEXT_PLACEMENT_ID";
	private ActionsAdapter adapter;
	private RecyclerItemClickListener itemClickListener;
	private JSONArray jArrayConfig;
	/**
	 * Reused buffer for getLocationOnScreen: index 0 is x, index 1 is y.
	 */
	private int[] coordinates = new int[2];
	/**
	 * Fallback in pixels, kept when findMaxHeight finds no system status bar dimension.
	 */
	private int statusbarHeight = 75;
	/**
	 * Screen height less the status bar; a drag keeps the head's y at or below maxHeight minus its
	 * sidebar size.
	 */
	private int maxHeight;
	/**
	 * Smallest x the head may take while dragged, and the x it rests at while the panel is closed.
	 */
	private int hiddenWidth;
	/**
	 * True for 200 ms after an outside touch toggles the panel, so a tap on the head that also
	 * counts as outside doesn't toggle it a second time.
	 */
	private boolean outsideDelay;
	private ActionSDK actionSDK;
	private ViewTreeObserver.OnDrawListener drawListener;
	public static final String COMMAND_OPEN_AND_SHOW = "open_and_show";
	public static final String COMMAND_OPEN_FIRST_TIME = "open_first_time";
	public static final String COMMAND_SHOW = "show";
	public static final String COMMAND_RESTART = "restart";
	/**
	 * Expiry of the last loaded list in milliseconds; it is only logged and overwritten.
	 */
	private long nextExpireTime = 0;

	/**
	 * Both handlers are cleared before they repost, so each keeps at most one pending run.
	 */
	final Handler handler30minutes = new Handler();
	final Handler handlerExpire = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		hiddenWidth = getResources().getDimensionPixelOffset(R.dimen.hidden_width);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Not focusable, so keys go to the app below; NO_LIMITS lets the head sit at or past the
		// screen edge. The head's window and every later move share these params.
		params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = 0;
		params.y = 0;
		// Needs windowManager, which is set just above.
		findMaxHeight();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		if (intent != null) {
			// Skipped while the panel is open, since onHeadClick would close it; with no head yet,
			// the download builds the UI instead but does not open the panel.
			if (intent.hasExtra(COMMAND_OPEN_AND_SHOW) && !isMenuOpened) {
				Log.i(TAG, String.valueOf(intent.hasExtra(COMMAND_OPEN_AND_SHOW)));
				if (chatHead != null) {
					chatHead.setVisibility(View.VISIBLE);
					onHeadClick();
				} else {
					getActionsFromInternet(false);
				}
			} else if (intent.hasExtra(COMMAND_OPEN_FIRST_TIME)){
				// checkPermission stops the service itself when overlays aren't allowed, so setup
				// just stops here.
				if (checkPermission()) {
					setUpHead();
					setUpRecycleView();
					setUpActionsForRecycleView();
					updateDataBase();
				}
			} else if (intent.hasExtra(COMMAND_SHOW)) {
				if (chatHead != null) {
					chatHead.setVisibility(View.VISIBLE);
				} else {
					getActionsFromInternet(false);
				}
			} else if (intent.hasExtra(COMMAND_RESTART)) {
				getActionsFromInternet(false);
			}
		} else {
			// A null intent also leads to a fresh download and a full build.
			getActionsFromInternet(false);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void updateDataBase() {

		// Runs at once, then reposts itself every DELAY_30_MINUTES; the loop ends once the service
		// is no longer running or this one is destroyed.
		handler30minutes.postDelayed(new Runnable() {
			public void run() {
				Log.i(TAG, "updateDataBase");
				final Context context = getApplicationContext();
				if (context != null && SystemUtils.isServiceRunning(context, AppSideService.class)) {
					Log.i(TAG, "Service log 30 minutes");

					final UpdateConfigTask updateConfigTask = new UpdateConfigTask(getApplicationContext());
					updateConfigTask.setCallback(new UpdateConfigTask.Callback() {
						public void successful() {
							// Success swaps in the new config before the reload, so the list gets
							// sorted with it; on failure the old config stays.
							jArrayConfig = SystemUtils.getConfigArray(updateConfigTask.getResultString());
							getActionsFromInternet(true);
						}

						public void failed() {
							getActionsFromInternet(true);
						}
					});
					updateConfigTask.execute();

					// Drops any other queued run; each rebuild calls updateDataBase again, and
					// this merges those calls into one loop.
					handler30minutes.removeCallbacksAndMessages(null);
					handler30minutes.postDelayed(this, DELAY_30_MINUTES);
				}
			}
		}, 0);

	}

	/**
	 * The overlay check applies only from API 23 (M); below that it always passes. Returns false
	 * after a toast and stopSelf.
	 */
	private Boolean checkPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
			Log.i(TAG, "Draw over apps disabled");
			Toast.makeText(getApplicationContext(), "Draw Over Apps disabled", Toast.LENGTH_LONG).show();
			stopSelf();
			return false;
		}
		return true;
	}

	private void setUpHead() {
		// A restart builds the head again, so the old window goes first.
		if (chatHead != null) {
			windowManager.removeView(chatHead);
		}
		chatHead = new HeadView(this);
		chatHead.setImageResource(R.drawable.star);
		chatHead.setBackgroundResource(R.drawable.widget_circle);
		// Posted so setPosition runs once the new view is attached.
		chatHead.post(new Runnable() {
			@Override
			public void run() {
				chatHead.setPosition(hiddenWidth);
			}
		});
		// SingleTapConfirm returns true only for a single tap, so onTouchEvent below tells taps
		// apart from drags.
		gestureDetector = new GestureDetector(this, new SingleTapConfirm());
		chatHead.setOnTouchListener(new View.OnTouchListener() {
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					AppnextTrack.postInstall(AppSideService.this, getResources().getString(R.string.track_widget_open));
					// Every tap is tracked, but the panel toggles only if no outside touch did so
					// in the last 200 ms.
					if (!outsideDelay) {
						onHeadClick();
					}
				} else {
					// New position is the start position plus the finger's travel in raw screen
					// pixels, then clamped: x no less than hiddenWidth, y from 0 to maxHeight
					// minus the sidebar size. Example: initialY 100 and a 50-pixel move down give
					// cy 150.
					int cx = initialX + (int) (event.getRawX() - initialTouchX);
					int cy = initialY + (int) (event.getRawY() - initialTouchY);
					if (cx < hiddenWidth) {
						cx = hiddenWidth;
					}
					if (cy < 0) {
						cy = 0;
					} else if (cy > maxHeight - chatHead.getSidebarSize()) {
						cy = maxHeight - chatHead.getSidebarSize();
					}
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							initialX = params.x;
							initialY = params.y;
							initialTouchX = event.getRawX();
							initialTouchY = event.getRawY();
							break;
						case MotionEvent.ACTION_UP:
							// On release the head snaps either to the panel's right edge at the
							// top, while open, or back to hiddenWidth at the dragged height.
							if (isMenuOpened) {
								params.x = sideView.getWidth();
								params.y = 0;
							} else {
								params.x = hiddenWidth;
								params.y = cy;
								chatHead.setPosition(hiddenWidth);
							}
							windowManager.updateViewLayout(chatHead, params);
							break;
						case MotionEvent.ACTION_MOVE:
							chatHead.setPosition(cx);
							params.x = cx;
							params.y = cy;
							windowManager.updateViewLayout(chatHead, params);
							break;
						default:
							// Other actions are not consumed.
							return false;
					}
					return true;
				}
				return true;
			}
		});
		// First placement at the resting x; params.y keeps whatever value it already holds.
		params.x = hiddenWidth;
		windowManager.addView(chatHead, params);
	}

	private void setUpRecycleView() {
		// On a rebuild the old panel window goes first, as with the head.
		if (sideView != null) {
			windowManager.removeView(sideView);
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		sideView = (LinearLayoutWithTouchListeners) inflater.inflate(R.layout.widget_side, null);

		sideView.setOnBackPressed(new LinearLayoutWithTouchListeners.OnBackPressedListener() {
			@Override
			public boolean onBackPressed() {
				onHeadClick();
				return true;
			}
		});

		sideView.setOnOutsideTouchListener(new LinearLayoutWithTouchListeners.OnOutsideTouchListener() {
			@Override
			public void onOutsideTouch() {
				Timer timer;
				// Raised before onHeadClick and lowered 200 ms later on the Timer's own thread.
				outsideDelay = true;
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						outsideDelay = false;
						timer.cancel();
					}
				}, 200);

				onHeadClick();
			}
		});

		recyclerView = sideView.findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
		dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_side_view));
		recyclerView.addItemDecoration(dividerItemDecoration);
		// WATCH_OUTSIDE_TOUCH reports touches outside the panel to the outside listener, and
		// NOT_TOUCH_MODAL lets them reach the windows behind. The panel has no FLAG_NOT_FOCUSABLE,
		// unlike the head, so it can take key events such as back.
		WindowManager.LayoutParams sideParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		sideParams.gravity = Gravity.LEFT | Gravity.TOP;
		sideParams.x = 0;
		sideParams.y = 0;
		windowManager.addView(sideView, sideParams);
		
	}

	private void findMaxHeight() {
		// Looks up the platform's status bar height by name; an id of 0 means not found. Example:
		// screen height 1920 and status bar 75 give maxHeight 1845.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusbarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		maxHeight = size.y - statusbarHeight;
	}

	/**
	 * Loads the stored config first so setRecycleViewAdapter sorts with it, then rebuilds each
	 * ActionData from its stored JSON. An empty table falls back to a download that only fills the
	 * list.
	 */
	private void setUpActionsForRecycleView() {
		SharedPreferences pref = SystemUtils.getSharedPreferences(getApplicationContext());
		String config = pref.getString(SystemUtils.PREF_CONFIG, null);
		jArrayConfig = SystemUtils.getConfigArray(config);
		Gson gson = new Gson();
		List<AppSideActionData> appSideActionDatas = AppSideApplication.dbHelper.getAll(AppSideActionData.class);
		ArrayList<ActionData> actionDatas = new ArrayList<>();
		Log.i(TAG, "Saved Actions size: " + appSideActionDatas.size());
		if (appSideActionDatas.size() > 0) {
			for (AppSideActionData appSideActionData: appSideActionDatas) {
				actionDatas.add(gson.fromJson(appSideActionData.getData(), ActionData.class));
			}
			setRecycleViewAdapter(actionDatas);
		} else {
			getActionsFromInternet(true);
		}
	}

	/**
	 * Each call makes a new ActionSDK and replaces the field. With needToSetAdapter true a load
	 * only refills the list; with false it rebuilds head, panel and list and starts the 30-minute
	 * loop. A null or empty result changes nothing.
	 */
	private void getActionsFromInternet(final boolean needToSetAdapter) {
		actionSDK = new ActionSDK(getApplicationContext(), SDK_ID);
		actionSDK.loadActions(new OnActionsLoaded() {
			@Override
			public void onActionsLoaded(ArrayList<ActionData> arrayList) {
				if (arrayList != null && arrayList.size() > 0) {
					// getExpire is taken in seconds and times 1000 gives milliseconds, to compare
					// with currentTimeMillis; only the first action's expiry counts. Example: an
					// expiry 600 s ahead gives a diff of about 600000 ms. A past expiry gives a
					// negative diff, which Handler treats as no delay.
					long currentExpireTime = arrayList.get(0).getExpire() * 1000L;
					Log.i(TAG, "Expire : " + currentExpireTime);
					long currentTime = System.currentTimeMillis();
					Log.i(TAG, "Current: " + currentTime);
					Log.i(TAG, "Saved  : " + nextExpireTime);
					nextExpireTime = currentExpireTime;
					long diff = currentExpireTime - currentTime;
					Log.i(TAG, "Diff: " + diff);
					handlerExpire.removeCallbacksAndMessages(null);
					handlerExpire.postDelayed(new Runnable() {
						public void run() {
							if (SystemUtils.isServiceRunning(getApplicationContext(), AppSideService.class)) {
								Log.i(TAG, "update By Expire Time");
								getActionsFromInternet(true);
							}
						}
					}, diff);
					Log.i(TAG, "Size of loaded actions: " + arrayList.size());
					ArrayList<AppSideActionData> appSideActionDatas = new ArrayList<>();
					// Each action is stored as its full JSON, keyed by its action param.
					for (ActionData actionData : arrayList) {
						Gson gson = new Gson();
						appSideActionDatas.add(AppSideActionData.fromAction(actionData.getActionParam(), gson.toJson(actionData)));
					}

					// To make sure it won't be null
					if (AppSideApplication.dbHelper == null) {
						AppSideApplication.dbHelper = DbHelper.getInstance(getApplicationContext());
					}

					// Replaces the whole table with the latest download; the rebuild path below
					// reads these rows straight back, so they must be written first.
					AppSideApplication.dbHelper.deleteAll(AppSideActionData.class);
					AppSideApplication.dbHelper.add(appSideActionDatas);
					Log.i(TAG, "isActionsSDKinited = true");
					if (needToSetAdapter) {
						setRecycleViewAdapter(arrayList);
					} else {
						if (checkPermission()) {
							setUpHead();
							setUpRecycleView();
							setUpActionsForRecycleView();
							updateDataBase();
						}
					}
				}
			}
		});
		// Errors are only logged.
		actionSDK.setOnActionErrorCallback(new OnActionError() {
			@Override
			public void actionError(String action, String error) {
				Log.i(TAG, "action: " + action + " error: " + error);
			}
		});
	}

	/**
	 * Sorts by jArrayConfig and sets a new adapter; a null list does nothing. Needs recyclerView
	 * from setUpRecycleView.
	 */
	private void setRecycleViewAdapter(ArrayList<ActionData> arrayList) {
		if (arrayList != null) {
			final ArrayList<ActionData> sortedActions = SystemUtils.sortActions(arrayList, jArrayConfig);
			adapter = new ActionsAdapter(sortedActions, getApplicationContext());
			recyclerView.setAdapter(adapter);
			// The listener of an earlier list would take the tap and index that list.
			recyclerView.removeOnItemTouchListener(itemClickListener);
			recyclerView.addOnItemTouchListener(itemClickListener =
					new RecyclerItemClickListener(getApplicationContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
						@Override public void onItemClick(View view, int position) {
							// Offline taps only show a toast.
							if (SystemUtils.isNetworkConnected(getApplicationContext())) {
								// Guards against a position past the end of this list.
								if (sortedActions.size() > position && sortedActions.get(position) != null) {
									Log.i(TAG, "On Item clicked: " + sortedActions.get(position).getActionParam());
									Intent intent = new Intent(getApplicationContext(), ActionsActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									// Hides the head while the activity shows the action, then
									// toggles the panel shut; a later show command makes the head
									// visible again.
									chatHead.setVisibility(View.GONE);
									intent.putExtra(ActionsActivity.KEY_ACTION, sortedActions.get(position).getActionParam());
									startActivity(intent);
									onHeadClick();
								} else {
									Log.i(TAG, "IndexOutOfBoundsException");
								}
							} else {
								Toast.makeText(getApplicationContext(), "Sorry, You are offline", Toast.LENGTH_LONG).show();
							}
						}
						@Override public void onLongItemClick(View view, int position) {
							Log.i(TAG, "On Item Long clicked");
						}
					})
			);
		}
	}

	/**
	 * The open branch adds drawListener and the close branch removes it, so opens and closes must
	 * alternate for the listener to be removed.
	 */
	private void onHeadClick() {
		isMenuOpened = !isMenuOpened;
		if (isMenuOpened) {
			chatHead.setBackgroundResource(R.drawable.sidebar_tab);
			chatHead.setImageResource(R.drawable.arrow);
			sideView.setVisibility(View.VISIBLE);
			chatHead.getLocationOnScreen(coordinates);
			// Converts the head's screen y to window y by subtracting statusbarHeight. Example:
			// screen y 475 and status bar 75 bring the head back at y 400 on close.
			oldPositionFromTop = coordinates[1] - statusbarHeight;
			// While open, each draw pins the head to the list's right edge at the top, following
			// the list's width.
			recyclerView.getViewTreeObserver().addOnDrawListener(drawListener = new ViewTreeObserver.OnDrawListener() {
				@Override
				public void onDraw() {
					int recycleWidth = recyclerView.getWidth();
					chatHead.setPosition(recycleWidth);
					params.x = recycleWidth;
					params.y = 0;
					windowManager.updateViewLayout(chatHead, params);
				}
			});
		} else {
			chatHead.setBackgroundResource(R.drawable.widget_circle);
			chatHead.setImageResource(R.drawable.star);
			// INVISIBLE hides the panel but keeps its window in place for the next open.
			sideView.setVisibility(View.INVISIBLE);
			recyclerView.getViewTreeObserver().removeOnDrawListener(drawListener);
			params.x = hiddenWidth;
			params.y = oldPositionFromTop;
			windowManager.updateViewLayout(chatHead, params);
			// Posted so setPosition runs after the layout update above.
			chatHead.post(new Runnable() {
				@Override
				public void run() {
					chatHead.setPosition(hiddenWidth);
				}
			});
			if (recyclerView != null) {
				// The next open starts at the top of the list.
				recyclerView.scrollToPosition(0);
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Stops both reload loops and removes both overlay windows before the base class clears
		// its own handlers.
		handler30minutes.removeCallbacksAndMessages(null);
		handlerExpire.removeCallbacksAndMessages(null);
		if (actionSDK != null) {
			actionSDK.onDestroy();
		}
		if (chatHead != null) {
			windowManager.removeView(chatHead);
		}
		if (sideView != null) {
			windowManager.removeView(sideView);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Adds a boolean extra named after this class to the root intent before passing it on.
		rootIntent.putExtra(AppSideService.class.getSimpleName(), true);
		super.onTaskRemoved(rootIntent);
		Log.i(TAG, "onTaskRemoved");
	}

	@Override protected void attachBaseContext(Context base) {
		// Wraps the base context with Calligraphy, so views inflated from this service, such as
		// the panel, go through its font handling.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
	}
}
