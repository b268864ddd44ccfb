/*
 * Turns a campaign fetch response into stored in-app campaigns, a cached inbox and follow-up
 * actions, or records a failed fetch. For kind 0 it parses the entries under inapp/campaigns into
 * CampaignRecord rows and drops rows with a bad id, an unknown type or a past end time. Inbox
 * campaigns go into a keyed map, and the rest go to the in-app manager's updateCampaigns. The
 * inbox map is then filtered by time, merged into the shared InboxMessage.messages and saved to
 * preferences. Next the raw response goes to the geofence service, and launch campaigns are tried
 * when a ResultCallback is given.
 */
package app.compat.util

import android.content.Context
import android.os.Parcel
import app.util2.AppUtils
import model.Campaign
import campaign.CampaignRecord
import types.CampaignTypes
import geofence.GeofenceProxy
import geofence.GeofenceStub
import geofence.GeofenceServiceHelper as GeofenceHolder
import app.compat.util.SdkUtils as Prefs
import app.compat.util.SdkCoordinator as ConfigRepository
import app.inbox.InboxMessage
import logging.SdkLogger as Logger
import messaging.ColorMatrices
import org.json.JSONException
import org.json.JSONObject
import callbacks.ResultCallback

// kind 0 handles an in-app response; any other kind receives a Throwable and reports the failed request.
class CampaignPayloadHandler(val owner: ConfigRepository, val payload: Any?, val kind: Int) : (Any?) -> Any? {
    /**
     * The kind set at construction picks the branch; kind 0 casts input to JSONObject and throws
     * ClassCastException for anything else.
     */
    override fun invoke(input: Any?): Any? {
        return when (kind) {
            0 -> {
                val response = input as JSONObject
                // inAppManager must already be set on the owner; the !! throws before any parsing
                // when it is null.
                val manager = owner.inAppManager!!
                val payloadData = response.optJSONObject("inapp")
                if (payloadData != null) {
                    val campaigns = app.text.JsUtils.optObjectList("campaigns", payloadData)
                    val parsedRows = ArrayList<CampaignRecord>()

                    for (item in campaigns) {
                        // Each entry is parsed on its own, so a malformed campaign is only logged
                        // and skipped while the rest are kept.
                        val parsed = try {
                            // Missing optional fields fall back to rno 0, notificationId -1, empty
                            // source and type, and ttl 0, while a missing inApp object makes
                            // getJSONObject throw and the row is dropped.
                            val journal = item.optInt("rno", 0)
                            val inAppJson = item.getJSONObject("inApp")
                            val campaign = AppUtils.parseNotification(inAppJson)
                            val notificationId = item.optLong("notificationId", -1L)
                            val source = item.optString("source", "")
                            val type = item.optString("type", "")
                            val deliveryTtl = item.optLong("ttl", 0L)

                            CampaignRecord(journal, campaign, notificationId, source, type, deliveryTtl)
                        } catch (failure: Throwable) {
                            Logger.error(failure, "parse campaign failed: %s", item)
                            null
                        }

                        parsed?.let { parsedRows.add(it) }
                    }

                    val campaignVno = payloadData.optLong("versionNo", 0L)
                    Logger.debug("receive campaigns: %d", parsedRows.size)

                    val pendingCampaigns = ArrayList<Campaign>()
                    val inboxMessages = HashMap<String, InboxMessage>()
                    // One timestamp in seconds is taken for the whole batch, so every row is
                    // compared against the same moment.
                    val currentTimeSecs = Prefs.currentTimeSeconds()

                    for (row in parsedRows) {
                        try {
                            val campaign = row.campaign
                            // A campaign whose parsed id is -1 is reported as an invalid payload
                            // under id -1 and skipped.
                            if (campaign.notificationId == -1L) {
                                Logger.debug("receive campaign but invalid notification id: %s", row)
                                manager.reportFailure(-1L, CampaignError.INVALID_CAMPAIGN_PAYLOAD, null)
                                continue
                            }

                            // Resolve the display kind whose code matches the campaign's type; 0 when none matches.
                            val displayKind = run {
                                val mappedType = campaign.campaignType
                                // Candidates are scanned in order and the first whose code equals
                                // the campaign type wins.
                                val candidates = CampaignTypes.values(7)
                                var selected = 0
                                for (kindCandidate in candidates) {
                                    if (CampaignTypes.code(kindCandidate) == mappedType) {
                                        selected = kindCandidate
                                        break
                                    }
                                }
                                selected
                            }

                            if (displayKind == 0) {
                                Logger.debug("receive campaign but invalid type: %s", campaign)
                                continue
                            }

                            // The end bound is exclusive for every type: a campaign with endTime
                            // 1000 is skipped once currentTimeSecs reaches 1000.
                            if (currentTimeSecs >= campaign.endTime) {
                                Logger.debug("receive campaign but ended: %s", campaign)
                                continue
                            }

                            // Inbox campaigns (display kind 5) never reach the in-app list; they
                            // only go into inboxMessages, keyed by notification id.
                            if (5 == displayKind) {
                                val count = inboxMessages.size
                                // The limit comes from the inbox_record_limit preference,
                                // defaulting to 50; a stored value of the wrong type makes getInt
                                // throw ClassCastException, so the value is reset to 50 and 50 is
                                // used, and with no context holder 50 is used too.
                                val limit = InboxMessage.contextHolder?.let { holder ->
                                    val appContext = holder.context as Context
                                    try {
                                        Prefs.getPreferences(appContext).getInt("inbox_record_limit", 50)
                                    } catch (cast: ClassCastException) {
                                        Prefs.setIntPreference(50, appContext, "inbox_record_limit")
                                        50
                                    }
                                } ?: 50

                                // count is the number of inbox messages collected so far from this
                                // response, so with limit 50 the 51st inbox campaign and all later
                                // ones are skipped.
                                if (count >= limit) {
                                    Logger.debug("receive campaign (inbox) but reach limit: %s", campaign)
                                    continue
                                }

                                // Unlike in-app campaigns, inbox ones must already have started:
                                // startTime 500 with now at 499 is skipped.
                                if (currentTimeSecs < campaign.startTime) {
                                    Logger.debug("receive campaign (inbox) but not started: %s", campaign)
                                    continue
                                }

                                if (currentTimeSecs >= campaign.endTime) {
                                    Logger.debug("receive campaign (inbox) but expired: %s", campaign)
                                    continue
                                }

                                val messageKey = campaign.notificationId.toString()
                                val notificationIdString = campaign.notificationId.toString()
                                val payload = campaign.payload

                                val inboxMessage = InboxMessage(
                                    notificationIdString,
                                    campaign.image,
                                    campaign.deepLink,
                                    campaign.title,
                                    campaign.text,
                                    if (payload != null) JSONObject(payload) else null,
                                    campaign.startTime,
                                    campaign.endTime
                                )
                                // A later campaign with the same notification id replaces the
                                // earlier entry in the map.
                                inboxMessages[messageKey] = inboxMessage
                                continue
                            }

                            // Display kind 7 is kept only when the creative_studio_endpoint
                            // preference is non-empty; otherwise the failure is reported under the
                            // row's notificationId and the campaign is dropped.
                            if (7 == displayKind) {
                                val endpoint = Prefs.getStringPreferenceWithDefault(manager.preferences.context as Context, "creative_studio_endpoint", null)
                                if (endpoint == null || endpoint.length == 0) {
                                    Logger.debug("receive cs campaign but no endpoint: %s", campaign)
                                    manager.reportFailure(row.notificationId, CampaignError.MISSING_CSTUDIO_ENDPOINT, null)
                                } else {
                                    pendingCampaigns.add(campaign)
                                }
                            } else {
                                pendingCampaigns.add(campaign)
                            }
                        } catch (fatal: Throwable) {
                            // An error in one row is logged and the loop moves on to the next row.
                            Logger.error(fatal, "process campaign failed: %s", row)
                        }
                    }

                    // updateCampaigns receives the filtered list even when it is empty.
                    manager.updateCampaigns(pendingCampaigns)

                    val appContext = manager.context
                    // Locking on the shared map keeps other users of InboxMessage.messages from
                    // seeing it half-replaced between clear and putAll.
                    synchronized(InboxMessage.messages) {
                        val filtered = LinkedHashMap<String, InboxMessage>()
                        // Time is read again in seconds, so a message that expired after the
                        // earlier check is still dropped here.
                        val nowMillis = System.currentTimeMillis() / 1000L

                        for (key in inboxMessages.keys) {
                            val candidate = inboxMessages[key]
                            // A message passes when startTime <= now < endTime; with start 100 and
                            // end 200 it is kept for now 100 through 199.
                            if (candidate != null && nowMillis >= candidate.startTime && nowMillis < candidate.endTime) {
                                // Status is carried over from the entry already stored under the
                                // same key, so a refresh does not reset it.
                                val existing = InboxMessage.messages[key] as InboxMessage?
                                if (existing != null) {
                                    candidate.status = existing.status
                                }

                                Logger.debug("inbox: %s", key)
                                filtered[key] = candidate

                                // The same preference-backed capacity as above is read again for
                                // each kept message.
                                val capacity = InboxMessage.contextHolder?.let { holder ->
                                    val appContext = holder.context as Context
                                    try {
                                        Prefs.getPreferences(appContext).getInt("inbox_record_limit", 50)
                                    } catch (cast: ClassCastException) {
                                        Prefs.setIntPreference(50, appContext, "inbox_record_limit")
                                        50
                                    }
                                } ?: 50

                                // Stops once the kept count reaches capacity, so which messages
                                // survive depends on the HashMap iteration order of inboxMessages.
                                if (filtered.size == capacity) {
                                    break
                                }
                            }
                        }

                        // The shared map is replaced as a whole, so stored messages absent from
                        // this response are removed.
                        InboxMessage.messages.clear()
                        InboxMessage.messages.putAll(filtered)
                    }

                    val serializedInbox = JSONObject()
                    // A message whose toJson throws is left out of the saved JSON instead of
                    // stopping the whole write.
                    synchronized(InboxMessage.messages) {
                        for (key in InboxMessage.messages.keys) {
                            try {
                                val inbox = InboxMessage.messages[key] as InboxMessage?
                                if (inbox != null) {
                                    serializedInbox.put(key as String, inbox.toJson())
                                }
                            } catch (failure: Throwable) {
                                Logger.error(failure, "Store inboxes exception: %s", key)
                            }
                        }
                    }

                    // The serialized inbox is saved even when empty, which overwrites any earlier
                    // copy.
                    Prefs.setStringPreference(appContext, "AIQ_INBOX", serializedInbox.toString())
                } else {
                    // With no inapp object, campaign and inbox state stay as they were, but the
                    // geofence, exit-push and launch steps below still run.
                    Logger.debug("receive campaigns but invalid payload: %s", response)
                }

                // The helper instance is read under both the class monitor and its lock object.
                val holder = synchronized(GeofenceHolder::class.java) {
                    synchronized(GeofenceHolder.lock) {
                        GeofenceHolder.instance
                    }
                }

                // Forward the whole response to the geofence service over its binder interface.
                try {
                    val remote = holder.getService()
                    if (remote != null) {
                        val geofencePayload = response.toString()
                        val binder = remote as GeofenceProxy
                        // Both parcels come from the shared pool and are recycled in finally even
                        // when transact or readException throws.
                        val requestParcel = Parcel.obtain()
                        val replyParcel = Parcel.obtain()

                        try {
                            requestParcel.writeInterfaceToken("com.minevel.sdk.geofence.IGeofenceService")
                            requestParcel.writeString(geofencePayload)
                            // Transaction code 4 with flags 0 is a synchronous call; readException
                            // rethrows any exception sent back by the service, and the outer catch
                            // logs it.
                            val delivered = binder.remote.transact(4, requestParcel, replyParcel, 0)
                            if (!delivered) {
                                GeofenceStub.fallbackCode
                            }
                            replyParcel.readException()
                        } finally {
                            replyParcel.recycle()
                            requestParcel.recycle()
                        }
                    }
                } catch (failure: Throwable) {
                    Logger.error(failure, "update geofences failed: %s", response)
                }

                try {
                    // contextRef may have been cleared, and then the rest of this block is
                    // skipped.
                    val ctx = owner.contextRef.get()
                    if (ctx == null) {
                        Logger.debug("Skip handling remote message due to lost of context.")
                    } else {
                        // An empty fep means no exit-push message has been saved yet, so only the
                        // first response carrying an exit-push object is stored and later ones
                        // leave it unchanged.
                        val fep: String = Prefs.getStringPreferenceWithDefault(ConfigRepository.getPreferences(ctx).context as Context, "fep", "")
                        // ColorMatrices.handle receives the full response on every call, whether
                        // or not an exit push is saved.
                        ColorMatrices.handle(ctx, response)
                        if (fep.isEmpty()) {
                            if (response.has("exit-push")) {
                                val exitPush = response.optJSONObject("exit-push")
                                Logger.debug("First exit push message: %s", exitPush)
                                if (exitPush != null) {
                                    Prefs.setStringPreference(ConfigRepository.getPreferences(ctx).context as Context, "fep", exitPush.toString())
                                }
                            }
                        }
                    }
                } catch (ignore: Exception) {
                    Logger.error(ignore, "Exception in fetch/add first exit push")
                }

                (payload as ResultCallback?)?.let { callback ->
                    val repository = callback.repository as ConfigRepository
                    // The immediate campaign is tried first; a JSONException while building its
                    // trigger counts as not shown.
                    var shown = try {
                        repository.inAppManager!!.tryMatchAndDisplay("aiq_immediate_campaign", JSONObject().put("display", "immediately"), null)
                    } catch (failure: JSONException) {
                        Logger.warn(failure, "Error in displaying immediate campaign")
                        false
                    }

                    if (!shown) {
                        val context = callback.context as Context
                        // first_app_launched is tried at most once, because the flag is set to
                        // true after the attempt whether or not anything was shown.
                        if (!Prefs.getBooleanPreference(ConfigRepository.getPreferences(context).context as Context, "firstLaunchInAppMatched", false)) {
                            shown = repository.inAppManager!!.tryMatchAndDisplay("first_app_launched", null, null)
                            Prefs.setBooleanPreference(ConfigRepository.getPreferences(context).context as Context, "firstLaunchInAppMatched", true)
                        }

                        if (!shown) {
                            // app_launched is the fallback when neither the immediate nor the
                            // first-launch campaign was shown.
                            repository.inAppManager!!.matchAndDisplay("app_launched", null)
                        }
                    }
                }

                null
            }

            else -> {
                // payload is cast to String and passed with the owner's id to trackFailure; input
                // is not used here.
                ConfigRepository.trackFailure(owner, payload as String, owner.minevelIdValue)
                null
            }
        }
    }
}
