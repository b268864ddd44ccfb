/*
 * Keeps the in-app campaigns, decides which one to show for an event and hands the chosen one to
 * main-thread tasks. updateCampaigns merges a server list with the statistics stored as JSON under
 * "campaignIdentifier" and swaps in the new map under lock. tryMatchAndDisplay walks that map in
 * insertion order, asks shouldDisplay about each campaign and stores the first hit as
 * matchedCampaign or controlCampaign before posting a DispatchTask. markCampaignShown records each
 * display so later shouldDisplay calls see it. Writes to campaigns and the stored JSON happen
 * under lock, and saveCampaigns expects its caller to hold it.
 */
package app.compat.util

import android.app.Activity
import android.app.Application
import android.os.CountDownTimer
import android.util.TypedValue
import image.cache.AssetManager
import activitytasks.InAppActivityTask as ClickMatchShowActivityTask
import config.ConfigHolder
import eventdb.EventDatabase
import app.dispatch2.DispatchTask
import app.json.CampaignParser
import runtime.ActivityTracker
import runtime.AppState
import logging.SdkLogger
import threading.ThreadUtils as MainThread
import campaigns.BadgeConfig
import model.Campaign
import app.model.ConditionGroup
import app.model.condition.ConditionEvaluator
import app.model.eval.CapEvaluator
import app.model.event.LoggedEvent
import app.model.rule.WindowUnit
import model.CampaignType
import app.task.CampaignListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Built once per Application; the init block at the bottom runs after every property below is set,
 * because initializers and init blocks run in the order they appear.
 */
class InAppManager(
    val context: Application
) {

    val database = EventDatabase.getInstance(context)
    val preferences = ConfigHolder(context)

    val lock = ReentrantLock()
    var timer: CountDownTimer? = null

    /**
     * Null until updateCampaigns runs and again after clearCampaigns or reset; it is keyed by
     * campaign id, and its order decides which campaign wins a match.
     */
    var campaigns: LinkedHashMap<Long /* id */, Campaign>? = null

    /**
     * The last non-control campaign picked by tryMatchAndDisplay; refreshCampaignState may swap it
     * for the view's own message object with the same id.
     */
    @JvmField
    var matchedCampaign: Campaign? = null

    var matchedCampaignId: Long? = null

    /**
     * The control-group campaign picked by the last match; a later non-control match sets it back
     * to null.
     */
    var controlCampaign: Campaign? = null

    @JvmField
    var ready: Boolean = true

    var currentView: InAppMessageView? = null

    val foregroundListener = ActivityStateListener(this, 1)

    val campaignListener = CampaignListener(this)

    /**
     * Shows [campaign] on the current activity from the main thread; [checkMatched] needs it to still
     * be the matched one, or the held control-group campaign.
     */
    fun tryDisplay(payload: JSONObject, campaign: Campaign, messageId: String, checkMatched: Boolean) {
        // A held control-group campaign forces mode 1 even when checkMatched asks for the matched
        // check.
        val held = controlCampaign?.id == campaign.id
        val task = TryDisplayTask(campaign, messageId, payload, this, if (checkMatched && !held) 0 else 1, null)
        CoroutineScope(Dispatchers.Main).launch { task.invokeSuspend(Unit) }
    }

    fun reportFailure(
        notificationId: Long,
        reason: CampaignError?,
        details: LinkedHashMap<String, Any?>?
    ) {
        // Each details entry becomes a top-level field, so a key such as "notificationId" in
        // details replaces the value put before it.
        SdkCoordinator.getInstance(context).trackEvent(
            "qg_inapp_failed",
            JSONObject().apply {
                put("notificationId", notificationId)
                reason?.let { put("reason", it.key) }
                details?.forEach { (k, v) -> put(k, v) }
            }
        )
    }

    /**
     * Passing notificationId makes tryMatchAndDisplay resume after that campaign instead of
     * starting from the first one.
     */
    fun rematchAndDisplay(notificationId: Long, eventName: String?, eventParams: JSONObject?) {
        if (eventName.isNullOrEmpty()) {
            return
        }
        SdkLogger.v("re-match and display: %s, %s, %s", notificationId, eventName, eventParams)
        tryMatchAndDisplay(eventName, eventParams, notificationId)
    }

    fun displayCampaign(
        activity: Activity?, campaign: Campaign?, serverMatched: Boolean,
        eventName: String?, eventParams: JSONObject?
    ) {
        // Only a null campaign is dropped here; a null activity is still handed to the task, with
        // an empty name and empty params filled in.
        if (campaign == null) {
            SdkLogger.v("display campaign but invalid state: %s, %s", activity, campaign)
            return
        }
        MainThread.post(
            DisplayCampaignTask(this, campaign, activity, eventName ?: "", eventParams ?: JSONObject(), serverMatched)
        )
    }

    fun updateCampaigns(newCampaigns: List<Campaign>) {
        // The stored value may be a JSON object or an array; an empty preference becomes "[]", and
        // any parse failure gives an empty map, so no old statistics are carried over.
        val persistedJSON = SdkUtils.getStringPreference(preferences.context, "campaignIdentifier", "")
            .ifEmpty { "[]" }
            .runCatching {
                when (JSONTokener(this).nextValue()) {
                    is JSONObject -> CampaignParser.fromObject(JSONObject(this))
                    is JSONArray -> CampaignParser.fromArray(JSONArray(this))
                    else -> linkedMapOf<Long, Campaign>()
                }
            }
            .onFailure { SdkLogger.e(it, "Parse JSONString failed.") }
            .getOrElse { linkedMapOf() }

        val newMap = linkedMapOf<Long, Campaign>()
        newCampaigns.forEach {
            try {
                // A stored copy with a newer modifiedTime wins, and the incoming campaign is
                // dropped. With equal or older stored times the incoming one is kept but takes
                // over shown, history and closed. Example: stored time 200 and incoming 150 drops
                // it, while stored 150 and incoming 200 keeps the new data with the old counts.
                val persisted = persistedJSON[it.id]
                val campaign = if (persisted == null) it
                else if (persisted.modifiedTime > it.modifiedTime) null
                else it.apply {
                    // keep old statistics
                    shown = persisted.shown
                    history.clear()
                    history.addAll(persisted.history)
                    closed = persisted.closed
                }

                if (campaign == null) {
                    SdkLogger.v(
                        "add campaign but conflict with history: %d, %d, %s, %s",
                        it.modifiedTime,
                        persisted!!.modifiedTime,
                        it, persisted
                    )
                    return@forEach
                }

                // Only positive margins are converted from dp to pixels; on a density of 2, a
                // margin of 8 becomes 16. Zero or negative values stay as they are.
                campaign.margin = campaign.margin.takeIf { it > 0 }
                    ?.run {
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            this,
                            context.resources.displayMetrics
                        )
                    }
                    ?: campaign.margin

                // group is matched to CampaignType by ordinal; an ordinal with no matching entry
                // gives null and takes the else branch, like a normal campaign.
                when (CampaignType.values().firstOrNull { it.ordinal == campaign.group }) {
                    CampaignType.CAMPAIGN_GROUP_CONTROL -> {
                        // control group just skip
                        newMap[campaign.id] = campaign
                        SdkLogger.v("add campaign (control group): %s", it)
                    }
                    else -> {
                        // Control-group campaigns never download images; the others fetch the list
                        // image and, when present, the body image.
                        AssetManager.download(context, campaign.imageUrl)
                        campaign.content?.body?.image?.source?.imageUrl?.let {
                            AssetManager.download(context, it)
                        }
                        newMap[campaign.id] = campaign
                        SdkLogger.v("add campaign: %s", it)
                    }
                }
            } catch (t: Throwable) {
                // A campaign that throws is left out of the new map, but the rest of the list is
                // still added.
                SdkLogger.v(t, "add campaign failed: %s", it)
            }
        }

        // The whole map is replaced, so campaigns missing from newCampaigns are gone from memory
        // and from the stored JSON after saveCampaigns.
        lock.withLock {
            campaigns = newMap
            saveCampaigns()
        }
    }

    fun checkPrecondition(campaign: Campaign): Boolean {
        // A campaign without a rule always passes.
        val rule = campaign.rule ?: return true

        val now = System.currentTimeMillis()
        val window = rule.window
        // The window length becomes milliseconds; for example, 30 MINUTE gives since = now - 30 *
        // 60000 = now - 1,800,000.
        val factor = when (window.unit) {
            WindowUnit.MINUTE -> 60 * 1000
            WindowUnit.HOUR -> 60 * 60 * 1000
        }
        val since = now - window.value.toLong() * factor

        // A missing database, a null cursor or any query failure all end in an empty event array,
        // and the failure is logged twice.
        val events = runCatching {
            val db = database.db!!
            val cursor = db.query(
                "minevel_logged_event", null, "timestamp >= ?", arrayOf("$since"),
                null, null, null, null
            ) ?: return@runCatching arrayOf<LoggedEvent>()
            database.readEvents(cursor)
        }
            .onFailure { SdkLogger.v(it, "get events before timestamp failed") }
            .onFailure { database.logError(it) }
            .getOrElse { arrayOf() }

        val evaluator = CapEvaluator(
            rule = rule,
            conditionEval = ConditionEvaluator(17),
        )

        // Branches are tried in order: a non-empty includes group that evaluates true gives false.
        // Otherwise a non-empty excludes group returns its own evaluation, and with both empty the
        // result is true.
        return when {
            rule.includes.conditions.isNotEmpty() && evaluator.evaluate(rule.includes, events) -> false
            rule.excludes.conditions.isNotEmpty() ->
                evaluator.evaluate(rule.excludes, events)
            else -> true
        }
    }

    /**
     * Example with operator "and" and two conditions where the second fails: the loop returns
     * false on the second. With "or" and the first matching, it returns true at once.
     */
    fun matchCondition(eventName: String, group: ConditionGroup, eventParams: JSONObject?): Boolean {
        if (group.eventName != eventName) {
            return false
        }

        val operator = group.operator.lowercase(Locale.ROOT)
        // A blank operator or an empty condition list accepts any event whose name matches.
        if (operator.isBlank()) {
            return true
        }

        val conditions = group.conditions
        if (conditions.isEmpty()) {
            return true
        }

        // Params are needed only when there are conditions to test; their absence is tracked as an
        // event and counts as no match.
        if (eventParams == null) {
            SdkCoordinator.getInstance(context)
                .trackSimpleEvent("inapp_param_missing")
            return false
        }

        conditions.forEach { condition ->
            val matched = ConditionEvaluator.matches(condition, eventParams)
            if (operator == "and" && !matched) {
                return false
            }
            if (operator == "or" && matched) {
                return true
            }
        }

        // When the loop ends, "or" means nothing matched, so false, and "and" means all matched,
        // so true. Any other operator skips both early returns and also ends in true.
        return operator != "or"
    }

    fun matchAndDisplay(eventName: String, eventParams: JSONObject?): Boolean {
        return tryMatchAndDisplay(eventName, eventParams, null)
    }

    fun shouldDisplay(eventName: String, eventParams: JSONObject?, campaign: Campaign): Boolean {
        // The return false lines inside runCatching leave shouldDisplay directly because
        // runCatching is inline. Exceptions are logged and count as false, and the checks run from
        // cheapest to the database-backed checkPrecondition.
        return runCatching {
            val startTime = campaign.startTime
            val endTime = campaign.endTime
            val ts = SdkUtils.currentTimeSeconds()
            // startTime and endTime are compared with the current time in seconds, while interval
            // and history below use milliseconds.
            if (startTime > ts || endTime < ts) {
                SdkLogger.v("not matched (expiry check): %d, %d, %d, %s, %s, %s", ts, startTime, endTime, campaign, eventName, eventParams)
                return false
            }

            if (campaign.showOnce && campaign.shown) {
                SdkLogger.v("not matched (show once): %s, %s, %s", campaign, eventName, eventParams)
                return false
            }

            if (campaign.closed) {
                SdkLogger.v("not matched (close permanently): %s, %s, %s", campaign, eventName, eventParams)
                return false
            }

            val maxTimes = campaign.maxTimes
            val history = campaign.history
            val historySize = history.size
            // -1 means no limit; maxTimes 3 with three history entries already blocks a fourth
            // display.
            if (maxTimes != -1 && maxTimes <= historySize) {
                SdkLogger.v("not matched (max times): %d, %d, %s, %s, %s", historySize, maxTimes, campaign, eventName, eventParams)
                return false
            }

            if (!matchCondition(eventName, campaign.conditions, eventParams)) {
                SdkLogger.v("not matched (condition): %s, %s, %s", campaign, eventName, eventParams)
                return false
            }

            val dailyCap = campaign.dailyCap
            // For example, intervalMinutes 10 gives 600,000 ms, which must pass after the last
            // history entry.
            val interval = campaign.intervalMinutes * 60 * 1000L
            val now = System.currentTimeMillis()
            when (history.size) {
                0 -> if (!checkPrecondition(campaign)) {
                    SdkLogger.v("not matched (precondition, no history): %s, %s, %s", campaign, eventName, eventParams)
                    return false
                }
                else -> {
                    val lastDisplayTime = history.last()
                    if (now - lastDisplayTime < interval) {
                        SdkLogger.v("not matched (display interval): %d, %d, %d, %s, %s, %s", now, lastDisplayTime, interval, campaign, eventName, eventParams)
                        return false
                    }

                    when (val totalCap = campaign.totalCap) {
                        // A totalCap of 0 skips the day-based cap and leaves only the
                        // precondition.
                        0, // no total caps
                        ->if (!checkPrecondition(campaign)) {
                            SdkLogger.v("not matched (precondition, no total cap): %s, %s, %s", campaign, eventName, eventParams)
                            return false
                        }
                        else -> when (historySize >= totalCap) {
                            true -> {// check daily caps
                                // Takes the entry totalCap places back from the end; with totalCap
                                // 2 and history [t0, t1, t2] it is t1. That entry must be at least
                                // dailyCap calendar days before now.
                                val lastDisplayedTime = history[historySize - totalCap]
                                if (daysBetween(lastDisplayedTime, now) < dailyCap) {
                                    SdkLogger.v("not matched (daily cap): %d, %d, %d, %s, %s, %s", now, lastDisplayedTime, dailyCap, campaign, eventName, eventParams)
                                    return false
                                }

                                if (!checkPrecondition(campaign)) {
                                    SdkLogger.v("not matched (precondition): %s, %s, %s", campaign, eventName, eventParams)
                                    return false
                                }
                            }
                            false -> if (!checkPrecondition(campaign)) {// no extra checks
                                SdkLogger.v("not matched (precondition, total cap): %d, %d, %s, %s, %s", historySize, totalCap, campaign, eventName, eventParams)
                                return false
                            }
                        }
                    }
                }
            }
            return true
        }
            .onFailure { SdkLogger.e(it, "match and display exception: %s, %s, %s", campaign, eventName, eventParams) }
            .getOrDefault(false)
    }

    fun tryMatchAndDisplay(
        eventName: String,
        eventParams: JSONObject?,
        notificationId: Long?
    ): Boolean {
        // The whole scan and the update of matchedCampaign or controlCampaign happen under lock,
        // so updateCampaigns and markCampaignShown cannot change the map during it.
        return lock.withLock {
            val campaigns = campaigns
            if (campaigns.isNullOrEmpty()) {
                SdkLogger.v("match and display but no campaigns: %s, %s, %s", eventName, eventParams, notificationId)
                return@withLock false
            }

            SdkLogger.v("start match and display: %s, %s, %s", eventName, eventParams, notificationId)

            // When notificationId is a known campaign, every campaign before it is skipped, that
            // one is ignored, and only the ones after it are checked. Example with order [A, B, C]
            // and notificationId B: A is skipped, B ignored, C checked. With an unknown id, every
            // campaign is checked.
            var skip = notificationId != null && campaigns.containsKey(notificationId)
            var target: Campaign? = null
            var targetGroup: CampaignType? = null
            for (entry in campaigns) {
                val campaign = entry.value
                val id = campaign.id
                if (notificationId == null || notificationId != id) {
                    if (skip) {
                        SdkLogger.v("not matched (skip): %s, %s, %s, %s", campaign, eventName, eventParams, notificationId)
                        continue
                    }

                    if (shouldDisplay(eventName, eventParams, campaign)) {
                        targetGroup = CampaignType.values().firstOrNull { it.ordinal == campaign.group }
                        target = campaign
                        // The first campaign that passes wins; later ones are not checked.
                        break
                    }
                } else {
                    SdkLogger.v("not matched (ignored): %s, %s, %s, %s", campaign, eventName, eventParams, notificationId)
                    skip = false
                }
            }

            target ?: run {
                SdkLogger.v("finish match and display (not matched): %s, %s, %s", eventName, eventParams, notificationId)
                return@withLock false
            }

            val key = target.key
            val modifiedTime = target.modifiedTime
            val id = target.id
            // A match is stored only when id, modifiedTime or key differs from the held campaign;
            // otherwise the old object stays in place. A control-group match leaves
            // matchedCampaign untouched.
            when (targetGroup) {
                CampaignType.CAMPAIGN_GROUP_CONTROL -> {
                    controlCampaign?.let {
                        if (it.id != id || it.modifiedTime != modifiedTime || it.key != key) {
                            controlCampaign = target
                            SdkLogger.v("campaign matched (control group): %s, %s, %s, %s", target, eventName, eventParams, notificationId)
                        } else {
                            SdkLogger.v("campaign matched (control group, same): %s, %s, %s, %s", target, eventName, eventParams, notificationId)
                        }
                    } ?: run {
                        controlCampaign = target
                        SdkLogger.v("campaign matched (control group): %s, %s, %s, %s", target, eventName, eventParams, notificationId)
                    }
                }
                else -> {
                    matchedCampaign?.let {
                        if (it.id != id || it.modifiedTime != modifiedTime || it.key != key) {
                            matchedCampaign = target
                            matchedCampaignId = id
                            controlCampaign = null
                            SdkLogger.v("campaign matched: %s, %s, %s, %s", target, eventName, eventParams, notificationId)
                        } else {
                            SdkLogger.v("campaign matched (same):%d, %s, %s, %s, %s", target, eventName, eventParams, notificationId)
                        }
                    } ?: run {
                        matchedCampaign = target
                        matchedCampaignId = id
                        controlCampaign = null
                        SdkLogger.v("campaign matched: %s, %s, %s, %s", target, eventName, eventParams, notificationId)
                    }
                }
            }

            // The task is only queued here and runs on the main thread after the lock is released.
            MainThread.post(
                DispatchTask(this, target, eventName, eventParams, 2)
            )

            // true means a campaign matched and was queued, not that it was shown.
            true
        }
    }

    fun markCampaignShown(campaign: Campaign) {
        SdkLogger.v("update campaign status and count: %d", campaign.id)

        val ts = System.currentTimeMillis()
        // history is appended under the lock, as saveCampaigns rebuilds every history list.
        lock.withLock { campaign.history.add(ts) }
        // shown is set outside the lock, unlike history above.
        campaign.shown = true

        val id = campaign.id
        SdkUtils.saveNotificationTime(id, context, "lastNotification")

        // The campaign is put back into the map so the stored copy holds its new history; with
        // campaigns null, both the put and the save do nothing.
        lock.withLock {
            campaigns?.put(id, campaign)
            saveCampaigns()
        }
    }

    fun refreshCampaignState() {
        // Nothing happens unless a view is shown, a campaign is matched and the view's message has
        // that campaign's id.
        val view = currentView ?: return
        val current = matchedCampaign ?: return
        val message = view.message
        if (message.id != current.id) {
            return
        }
        val margin: Int
        val borderStyle: BadgeConfig?
        when {
            view.floatingView != null -> {
                val floatingView = view.floatingView!!
                margin = floatingView.topMargin
                borderStyle = floatingView.campaign.badge
            }
            view.sizedView != null -> {
                val sizedView = view.sizedView!!
                margin = sizedView.getTopMargin()
                borderStyle = sizedView.badge.campaign.badge
            }
            view.htmlView != null -> {
                val htmlView = view.htmlView!!
                margin = htmlView.getTopMargin()
                borderStyle = htmlView.badge.campaign.badge
            }
            else -> {
                margin = 0
                borderStyle = null
            }
        }
        // matchedCampaign becomes the view's message object, so later matches compare against what
        // the view holds.
        matchedCampaign = message
        message.margin = margin.toFloat()
        borderStyle?.let {
            message.badge = it
        }
        message.expandStatus = view.expandStatus
    }

    /**
     * Only the in-memory map is dropped; the stored JSON stays, so the next updateCampaigns brings
     * back shown, history and closed.
     */
    fun clearCampaigns() {
        SdkLogger.v("clear campaigns")
        lock.withLock { campaigns = null }
        MainThread.post(InAppCleanupTask(this, 0))
    }

    /** Forgets every campaign and its statistics, stored ones too (a new user). */
    fun reset() {
        lock.withLock {
            campaigns = null
            // "[]" is what updateCampaigns reads as no stored campaigns.
            SdkUtils.setStringPreference(context, "campaignIdentifier", "[]")
        }
        MainThread.post(InAppCleanupTask(this, 0))
    }

    /**
     * Callers hold lock; every history list is rebuilt in place, which is why markCampaignShown
     * appends under the same lock.
     */
    fun saveCampaigns() {
        val map = campaigns ?: return

        val array = JSONArray()
        map.forEach { (_, campaign) ->
            val nowTs = System.currentTimeMillis()
            val oldHistory = ArrayList(campaign.history)
            val history = campaign.history
            history.clear()
            oldHistory.forEach { ts ->
                if (ts > nowTs) {
                    SdkLogger.v("update campaign history [%d] removing invalid record: %d", campaign.id, ts)
                    return@forEach
                }
                history.add(ts)
            }

            // A campaign whose toJson throws is left out of the stored array, so its statistics
            // are not saved in this write.
            runCatching { array.put(campaign.toJson()) }
                .onFailure { SdkLogger.v(it, "convert to campaign json failed: %s", campaign) }
        }

        SdkUtils.setStringPreference(context, "campaignIdentifier", array.toString())
    }

    companion object {

        /**
         * Holds canonical class names; canShowOn turns down any activity listed here.
         */
        val excludedActivities = Collections.synchronizedSet(linkedSetOf<String>())

        @JvmStatic
        fun canShowOn(activity: Activity): Boolean {
            // An activity class without a canonical name, such as an anonymous or local class, is
            // always turned down.
            val key = activity.javaClass.canonicalName ?: return false
            return !excludedActivities.contains(key)
        }

        /**
         * Both times are set to midnight in timeZone before subtracting, so 23:00 on one day to
         * 01:00 on the next counts as 1 day.
         */
        fun daysBetween(startMillis: Long, endMillis: Long, timeZone: TimeZone = TimeZone.getDefault()): Long {
            val cal1 = Calendar.getInstance(timeZone)
            cal1.timeInMillis = startMillis
            cal1[Calendar.HOUR_OF_DAY] = 0
            cal1[Calendar.MINUTE] = 0
            cal1[Calendar.SECOND] = 0
            cal1[Calendar.MILLISECOND] = 0

            val cal2 = Calendar.getInstance(timeZone)
            cal2.timeInMillis = endMillis
            cal2[Calendar.HOUR_OF_DAY] = 0
            cal2[Calendar.MINUTE] = 0
            cal2[Calendar.SECOND] = 0
            cal2[Calendar.MILLISECOND] = 0

            val dayInMillis = TimeUnit.DAYS.toMillis(1)
            // Rounded, as a day across a daylight-saving switch is 23 or 25 hours long.
            return Math.round((cal2.timeInMillis - cal1.timeInMillis) / dayInMillis.toDouble())
        }
    }

    init {
        // If the app is already in the foreground with a known activity, a task for it is posted
        // right away. The listener is then added for later activity changes.
        ActivityTracker.instance.also { tracker ->
            if (tracker.state.get() === AppState.FOREGROUND) {
                tracker.activityRef?.get()?.let {
                    MainThread.post(
                        ClickMatchShowActivityTask(
                            manager = this,
                            activity = it,
                        )
                    )
                }
            }
            tracker.addListener(foregroundListener)
        }
    }
}
