/*
 * Represents one inbox message and keeps the loaded messages in the shared static map. loadInbox
 * parses the AIQ_INBOX string preference and keeps each message whose time window contains the
 * current time, restoring its stored status. It stops at the record limit and swaps the result
 * into messages under its lock. toJson writes the same keys loadInbox reads.
 */
package app.inbox;

import app.compat.util.SdkUtils;
import config.ConfigHolder;
import logging.SdkLogger;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class InboxMessage {
    /**
     * Keyed by each message's key in the stored JSON, in insertion order; loadInbox replaces the
     * contents while holding this map's lock.
     */
    public static final LinkedHashMap messages = new LinkedHashMap();
    /**
     * While this is null, loadInbox uses a limit of 50 without reading the preference.
     */
    public static ConfigHolder contextHolder;

    public final String image;
    public final String title;
    public final String text;
    public final String notificationId;
    public final String deepLink;
    public final JSONObject payload;
    public final long startTime;
    public final long endTime;
    public InboxStatus status;

    public InboxMessage(String notificationId, String image, String deepLink, String title, String text, JSONObject payload, long startTime, long endTime) {
        this.notificationId = notificationId;
        this.image = image;
        this.deepLink = deepLink;
        this.title = title;
        this.text = text;
        this.payload = payload;
        this.startTime = startTime;
        this.endTime = endTime;
        status = InboxStatus.UNREAD;
    }

    /**
     * Reads inbox_record_limit with a default of 50; if reading throws ClassCastException, 50 is
     * written over the stored value and returned.
     */
    private static int getInboxRecordLimit(Context context) {
        try {
            return SdkUtils.getPreferences(context).getInt("inbox_record_limit", 50);
        } catch (ClassCastException e) {
            SdkUtils.setIntPreference(50, context, "inbox_record_limit");
            return 50;
        }
    }

    public static void loadInbox(Context context) {
        String inbox = SdkUtils.getStringPreference(context, "AIQ_INBOX");
        // An empty string or empty JSON object returns early, leaving the current messages in
        // place rather than clearing them.
        if (inbox.isEmpty() || inbox.equals("{}")) return;

        try {
            JSONObject jsonObject = new JSONObject(inbox);
            Iterator<String> keys = jsonObject.keys();
            Map newMap = new LinkedHashMap();
            long now = System.currentTimeMillis() / 1000;
            while (keys.hasNext()) {
                final String key = keys.next();
                try {
                    JSONObject inboxJson = jsonObject.getJSONObject(key);
                    // Missing bounds pass the window check, but getLong below then throws, so the
                    // message is skipped. With startTime 100 and endTime 200, a message is kept
                    // for now 100 through 199 and dropped at 200.
                    long startTime = inboxJson.optLong("startTime", Long.MIN_VALUE);
                    long endTime = inboxJson.optLong("endTime", Long.MAX_VALUE);
                    if (now < startTime || now >= endTime) {
                        continue;
                    }
                    InboxMessage inboxData = new InboxMessage(
                            inboxJson.getString("notificationId"),
                            inboxJson.getString("image"),
                            inboxJson.getString("deepLink"),
                            inboxJson.getString("title"),
                            inboxJson.getString("text"),
                            inboxJson.optJSONObject("qgPayload"),
                            inboxJson.getLong("startTime"),
                            inboxJson.getLong("endTime")
                    );
                    // valueOf throws on an unknown status name, which skips the message through
                    // the catch below.
                    inboxData.status = InboxStatus.valueOf(inboxJson.getString("status"));
                    newMap.put(key, inboxData);
                    // The limit is re-read for each kept message, and the loop stops once the map
                    // holds exactly that many. With limit 50, the first 50 valid messages in key
                    // order are kept. A limit of zero or less never matches, so nothing is capped.
                    int limit = 50;
                    ConfigHolder holder = contextHolder;
                    if (holder != null) {
                        limit = getInboxRecordLimit(holder.getContext());
                    }
                    if (newMap.size() == limit) {
                        break;
                    }
                } catch (Throwable t) {
                    SdkLogger.logger.error(t, "Load inbox failed: %s", key);
                }
            }

            // Because the map is built first and copied in under the lock, code that locks
            // messages sees either the old set or the new one.
            synchronized(messages) {
                messages.clear();
                messages.putAll(newMap);
            }
        } catch (Throwable t) {
            SdkLogger.logger.error(t, "Load inboxes exception: %s", inbox);
        }
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("notificationId", this.notificationId);
        json.put("image", this.image);
        json.put("deepLink", this.deepLink);
        json.put("title", this.title);
        json.put("text", this.text);
        json.put("qgPayload", this.payload);
        json.put("startTime", this.startTime);
        json.put("endTime", this.endTime);
        json.put("status", this.status.name());
        return json;
    }

    @Override
    public final String toString() {
        return "AiqInbox{notificationId='" + this.notificationId + 
              "', image='" + this.image + 
              "', deepLink='" + this.deepLink + 
              "', title='" + this.title + 
              "', text='" + this.text + 
              "', qgPayload=" + this.payload + 
              ", startTime=" + this.startTime + 
              ", endTime=" + this.endTime + 
              ", status=" + this.status + "}";
    }
}
