/*
 * Runnable that refreshes personalization settings from the server unless AIQP_SETTINGS_DISABLE is
 * set. It needs the context from PersonalizationManager.contextRef before fetching. A 200 response
 * is parsed into the config and stored as AIQP_CONFIG, while a 204 drops the cached and the stored
 * config. The last sync time is recorded after every fetch that returns, error or not.
 */
package app.inbox;

import app.compat.util.SdkUtils;
import net.jalvovia.HttpResponse;
import logging.SdkLogger;
import encoding.PrefKeyEncoder;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsSyncTask implements Runnable {
    public final Context context;

    public SettingsSyncTask(Context context) { this.context = context; }

    @Override
    public final void run() {
        // The disable flag is read through the constructor's context, while the rest of run uses
        // contextRef's context and stops if that yields null.
        if (SdkUtils.getBooleanPreference(this.context, "AIQP_SETTINGS_DISABLE", false)) {
            return;
        }

        final Context context = (Context) PersonalizationManager.contextRef.get();
        if (context == null) return;

        long lastDelay = SdkUtils.getPreferences(context).getLong("AIQP_SETTINGS_SYNC_DELAY", 300);

        SdkLogger.logger.debug("calling server for new data");

        try {
            final HttpResponse response = PersonalizationManager.fetchPersonalization(context);
            final String responseText = response.body;
            if (!response.error) {
                // Other status codes change no config but still record the sync time below.
                if (response.statusCode == 200) {
                    try {
                        SdkLogger.logger.debug("responseText: %s", responseText);
                        final JSONObject json = new JSONObject(responseText);
                        PersonalizationManager.parseConfig(json);
                        // The config is saved only after parseConfig returns, so a JSONException
                        // leaves the stored AIQP_CONFIG as it was.
                        SdkUtils.setStringPreference(context, "AIQP_CONFIG", json.toString());
                    } catch (JSONException e) {
                        SdkLogger.logger.error(e, "exception");
                    }
                } else if (response.statusCode == 204) {
                    // A 204 clears both the in-memory cache and the stored config; like parseConfig,
                    // it swaps in a new map, so a lookup on another thread reads one whole map.
                    PersonalizationManager.configCache = new HashMap<>();
                    // The removal goes through the underlying SharedPreferences editor with the
                    // encoded key, and apply() commits it in the background.
                    SharedPreferences.Editor editor = SdkUtils.getPreferences(context).sharedPreferences.edit();
                    editor.remove(PrefKeyEncoder.encode("AIQP_CONFIG"));
                    editor.apply();
                }
            }
            SdkUtils.setLongPreference(System.currentTimeMillis(), context, "AIQP_SETTINGS_LAST_SYNC_TIME");
            SdkLogger.logger.debug("settingHandler: %d", lastDelay);
        } catch (MalformedURLException e) {
            SdkLogger.logger.error(e, "Personalization URL is illegal");
        }
    }
}
