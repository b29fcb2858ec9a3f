/*
 * Static helpers for the app: access to the private "pref" preferences file, checks for
 * usage-stats permission, a running service and an active network, and the remote sort config.
 * getConfig downloads the config text, which UpdateConfigTask stores under PREF_CONFIG;
 * getConfigArray pulls the "data" array out of that text, and sortActions uses the array to pick
 * and order ActionData items.
 */
package com.dormeza.appside.utils;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.util.Log;

import com.appnext.actionssdk.ActionData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemUtils {

    private static final String PREF_TAG = "pref";
    public static final String PREF_CONFIG = "config";
    public static final String PREF_INSTALLED_APP_DATA = "installed_app_data";
    public static final String PREF_INITTED = "initted";

    public static final String PLACEMENT_ID = "YOUR_PLACEMENT_ID";
    /**
     * The config URL can be overridden with the appside.config_url system property; otherwise the
     * default address is used.
     */
    public static final String URL_SORT_CONFIG = System.getProperty("appside.config_url",
            "https://api.appnxt.net/config?config=action_sort.js");
    public static final String URL_TERMS_OF_USE = "https://www.appnext.com/terms.html";
    public static final String URL_PRIVACY_POLICY = "https://www.appnext.com/policy.html";
    private static final String TAG = SystemUtils.class.getSimpleName();

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
    }

    public static boolean checkAppUsageEnabled(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        // Only MODE_ALLOWED counts as enabled, so MODE_DEFAULT or MODE_IGNORED yields false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against every running service the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        if(context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // True whenever the system reports an active network entry; a null context gives false
            // instead of throwing.
            return activeNetworkInfo != null;
        }

        return false;
    }

    /**
     * Returns null when the URL is malformed or the request fails.
     */
    public static String getConfig() {
        String configString = null;
        try {
            URL url = new URL(URL_SORT_CONFIG);
            URLConnection connection = url.openConnection();

            InputStream inputStream = connection.getInputStream();
            // An UnsupportedEncodingException from the conversion is an IOException, so it lands
            // in the second catch and the result stays null.
            configString = convertStreamToString(inputStream);
        } catch (MalformedURLException e) {
            Log.v(TAG, "MALFORMED URL EXCEPTION");
        } catch (IOException e2) {
            Log.e(e2.getMessage(), e2.toString());
        }

        return configString;
    }

    @NonNull
    private static String convertStreamToString(InputStream inputStream) throws UnsupportedEncodingException {
        // Lines are joined without separators, so a response spread over several lines comes back
        // as one line; a read error part way returns whatever was read so far, and the stream is
        // closed in every case.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
        StringBuilder responseStrBuilder = new StringBuilder();

        try {
            String inputStr;
            while ((inputStr = bufferedReader.readLine()) != null) {
                responseStrBuilder.append(inputStr);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return responseStrBuilder.toString();
    }

    public static ArrayList<ActionData> sortActions(ArrayList<ActionData> actions,
                                                    JSONArray configArray) {
        // With a null or empty config array the input list itself is returned unchanged.
        ArrayList<ActionData> sortedActions = actions;
        if(configArray != null && configArray.length() > 0) {
            sortedActions = new ArrayList<>();

            // Output order follows the config: for each entry in turn, every action whose param
            // equals it is appended, so actions not named are dropped and a name listed twice adds
            // its actions twice. Example: config ["b","a"] with actions a, b, c gives b, a.
            for (int i = 0; i < configArray.length(); i++) {
                String param = configArray.opt(i).toString();

                for (ActionData actionData : actions) {
                    if (actionData.getActionParam().equals(param)) sortedActions.add(actionData);
                }
            }
        }
        return sortedActions;
    }

    public static JSONArray getConfigArray(String config) {
        if(config != null) {
            try {
                JSONObject configObj = new JSONObject(config);
                // Yields null when "data" is missing or is not an array, the same as for a null or
                // unparsable config.
                return configObj.optJSONArray("data");
            } catch (JSONException e) {
                Log.i(TAG, "Parse JSON error");
                e.printStackTrace();
            }
        }
        return null;
    }
}
