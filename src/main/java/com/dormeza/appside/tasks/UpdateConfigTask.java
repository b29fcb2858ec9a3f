/*
 * Fetches the config string on a background thread through SystemUtils.getConfig. Then, on the
 * main thread, it saves the string in shared preferences under PREF_CONFIG, keeps it for
 * getResultString and reports success or failure to an optional callback, which has to be set with
 * setCallback before the task completes.
 */
package com.dormeza.appside.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dormeza.appside.utils.SystemUtils;

/**
 * Updates config from server and saves it in SharedPreferences
 */
public class UpdateConfigTask extends AsyncTask<Void, Void, String> {
    public static final String TAG = UpdateConfigTask.class.getSimpleName();

    public interface Callback {
        void successful();
        void failed();
    }

    private Context context;
    private String resultString;
    private Callback callback;

    public UpdateConfigTask(Context ctx) {
        context = ctx;
    }

    @Override
    protected String doInBackground(Void... params) {
        return SystemUtils.getConfig();
    }

    @Override
    protected void onPostExecute(String configString) {
        super.onPostExecute(configString);
        if (configString != null && context != null) {
            Log.i(TAG, configString);
            SharedPreferences preferences = SystemUtils.getSharedPreferences(context);
            preferences.edit().putString(SystemUtils.PREF_CONFIG, configString).apply();
            resultString = configString;
            if(callback != null) callback.successful();
        } else {
            Log.i(TAG, "no config");
            if(callback != null) callback.failed();
        }
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    public String getResultString() {
        return resultString;
    }
}
