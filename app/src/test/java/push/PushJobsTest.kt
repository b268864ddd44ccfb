/*
 * Tests the SDK's push path end to end under Robolectric. That covers the host messaging service
 * and the SDK's receiver, silent pushes, notification rendering, clicks and actions, drip and exit
 * pushes, the silent-push job, quick replies, the inbox, tokens, session broadcasts and sound
 * channels. start() clears the SDK's static coordinator state and rebuilds it for each test's
 * application. Work handed to the notification service shows up as a pending scheduler job with id
 * 1000. JobDevice then runs that work, and shown() reads the result. Asynchronous effects are
 * awaited with waitFor, which keeps the main looper moving while it polls.
 */
package push

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import app.compat.util.FileStore
import app.compat.util.NotificationHelper
import app.compat.util.SdkCoordinator
import app.compat.util.SdkUtils
import app.compat.util.StandardCreative
import app.inbox.InboxMessage
import app.reactnative.ReactHostBridge
import app.sdk.SdkManager
import com.evribex.EvribexFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.minevel.aiqua.sdk.NotificationInterceptionActivity
import com.minevel.aiqua.sdk.NotificationInterceptionProcessor
import com.minevel.aiqua.sdk.NotificationJobIntentService
import com.minevel.aiqua.sdk.QuickReplyActivity
import com.minevel.aiqua.sdk.R
import com.minevel.aiqua.sdk.SessionTracker
import com.minevel.aiqua.sdk.SilentPushEventJobService
import com.minevel.internal.push.PushServiceManager
import com.minevel.sdk.push.fcm.FcmContentProvider
import com.minevel.sdk.push.fcm.FcmPushReceiver
import java.io.File
import logging.SdkLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import push.JobDevice.Companion.app
import push.JobDevice.Companion.qg
import push.JobDevice.Companion.shown
import pushservice.PushRegistry
import runtime.ActivityTracker
import runtime.AppState
import pushservice.PushService
import stubs.BackendServer

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    /**
     * Serves the image assets and the /user endpoint that the tests point the SDK at.
     */
    private val server = BackendServer()
    private val device = JobDevice()
    /**
     * A getter, so the scheduler of the current test's application is read each time.
     */
    private val scheduler get() = app.getSystemService(JobScheduler::class.java)!!
    private val image get() = server.baseUrl() + "/assets/push-image.png"

    @Before
    fun start() {
        // The SDK's objects live as long as the JVM; each test's app gets fresh ones.
        SdkCoordinator.instance = null
        SdkCoordinator.configHolder = null
        // The SDK manager is process-wide, so its push implementation is replaced before every
        // test.
        SdkManager.INSTANCE.pushImpl = push.EmptyPushImpl()
        // Creating the content provider runs its onCreate. The inbox test shows that this loads
        // stored inbox messages.
        Robolectric.buildContentProvider(FcmContentProvider::class.java).create()
        SdkCoordinator.getInstance(app)
    }

    @After
    fun stop() {
        // threadRunning is static, so an animation flag left over from one test is cleared before
        // the next test.
        NotificationJobIntentService.threadRunning = false
        server.close()
    }

    /**
     * Every payload is a basic QG push with id 11, title "Sale", message "Half price" and channel
     * "po". Extra pairs are added, and one with an existing key such as notificationId replaces
     * the default.
     */
    private fun payload(type: String, vararg extra: Pair<String, Any>): String {
        val json = JSONObject().put("source", "QG").put("type", type).put("notificationId", 11)
            .put("title", "Sale").put("message", "Half price").put("channelId", "po")
        for ((k, v) in extra) json.put(k, v)
        return json.toString()
    }

    /**
     * Polls every 50 ms for up to 20 s, idling the main looper on each round so that posted work
     * can run. The final assertion reports what was being waited for.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(what, condition())
    }

    /**
     * A negative action index picks the content intent, and any other index picks that action's
     * intent. savedIntent recovers the Intent wrapped by the PendingIntent.
     */
    private fun clickExtras(notification: Notification, action: Int = -1): Intent {
        val pending = if (action < 0) notification.contentIntent else notification.actions[action].actionIntent
        return shadowOf(pending).savedIntent
    }

    @Test
    fun j29HostServiceHandsSdkPushesToTheNotificationWork() {
        val service = Robolectric.buildService(EvribexFirebaseMessagingService::class.java).create().get()
        // A message carrying only the uninstall-tracking key schedules no notification work.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("from", "1"); putString("af-uinstall-tracking", "1") }))
        assertNull(scheduler.getPendingJob(1000))
        // A message with a "message" payload schedules job 1000 for the notification service.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("from", "1"); putString("message", payload("basic")) }))
        assertEquals(NotificationJobIntentService::class.java.name, scheduler.getPendingJob(1000)!!.service.className)
    }

    @Test
    fun j30j42NewTokenRefreshesThePushEnabledState() {
        SdkManager.INSTANCE.createPush(app)
        // Clearing the tracker means a non-null tracker afterwards proves that the token refresh
        // registered one.
        SdkUtils.activityTracker = null
        Robolectric.buildService(EvribexFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        waitFor("push state refreshed, lifecycle tracker registered") {
            SdkUtils.getBooleanPreference(app, "aiq_push_enabled", false) && SdkUtils.activityTracker != null
        }
        // the user blocks the SDK's channel: the next refresh finds push disabled
        app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("po").importance = NotificationManager.IMPORTANCE_NONE
        Robolectric.buildService(EvribexFirebaseMessagingService::class.java).create().get().onNewToken("token-2")
        // The default here is true, so the check passes only once the preference has actually been
        // written as false.
        waitFor("push disabled") { !SdkUtils.getBooleanPreference(app, "aiq_push_enabled", true) }
    }

    @Test
    fun j31j32SdkReceiverRebroadcastsInsideThePackageAndTheSdkTakesIt() {
        val receiver = Robolectric.buildService(FcmPushReceiver::class.java).create().get()
        receiver.onMessageReceived(RemoteMessage(Bundle().apply { putString("from", "1"); putString("message", payload("basic")) }))
        // The receiver rebroadcasts the message, limited to the app's own package.
        val broadcast = shadowOf(app).broadcastIntents.last()
        assertEquals("com.minevel.common.push.PushHandler_RECEIVE_MESSAGE", broadcast.action)
        assertEquals(app.packageName, broadcast.`package`)
        // Idling the looper delivers the broadcast to the SDK, which schedules the notification
        // job.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(scheduler.getPendingJob(1000))
        // a first token is only logged; a changed one is stored
        receiver.onNewToken("t1")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(PushServiceManager.deviceTokens[PushService.Firebase])
        // With an earlier token seeded, delivering the token broadcast stores the new one.
        // remove() also clears the shared map for other tests.
        PushServiceManager.deviceTokens[PushService.Firebase] = "t0"
        PushServiceManager().onReceive(app, shadowOf(app).broadcastIntents.last())
        assertEquals("t1", PushServiceManager.deviceTokens.remove(PushService.Firebase))
    }

    @Test
    fun j33SilentPushesGoToTheJobSchedulerAndNormalOnesToTheNotificationWork() {
        val push = ReactHostBridge(app, 6)
        val silent = JSONObject().put("source", "minevel").put("type", "silent").put("events", "[{\"event\":\"update_inapps\"}]").toString()
        assertTrue(push.isSilentPush(silent))
        // A silent push is handled by scheduling job 73635610 for the silent-push job service, and
        // its events string reaches the job extras unchanged.
        assertTrue(push.handleRemoteMessage(silent))
        val job = scheduler.getPendingJob(73635610)!!
        assertEquals(SilentPushEventJobService::class.java.name, job.service.className)
        assertEquals("[{\"event\":\"update_inapps\"}]", job.extras.getString("events"))
        assertTrue(push.handleRemoteMessage(payload("basic")))
        assertNotNull(scheduler.getPendingJob(1000))
        // A payload from an unknown source is not handled, so the call returns false.
        assertFalse(push.handleRemoteMessage("{\"source\":\"other\"}"))
    }

    @Test
    fun j34BasicPushIsShownWithReceiptsAndRemembered() {
        device.runNotificationWork(qg(payload("basic", "deepLink" to "https://shop.example/sale")))
        val notification = shown()!!
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("po", notification.channelId)
        // The click intent carries the payload's deep link.
        assertEquals("https://shop.example/sale", clickExtras(notification).getStringExtra("deepLink"))
        // A receipt with the push's id is recorded in notificationTupleArray.
        assertEquals(11L, JSONArray(SdkUtils.getStringPreference(app, "notificationTupleArray", "[]")).getJSONObject(0).getLong("notificationId"))
        assertEquals(1, device.completed.size)
    }

    @Test
    fun j34BannerImagesComeFromTheServerAndStoredPushesAreKept() {
        SdkUtils.setBooleanPreference(app, "pushNotificationStorageEnabled", true)
        // Both image URLs point at the server. The picture lands in the notification extras, and
        // because storage is enabled, the payload is kept with its type.
        device.runNotificationWork(qg(payload("banner", "bigImageUrl" to image, "imageUrl" to image)))
        assertNotNull(shown()!!.extras.get(Notification.EXTRA_PICTURE))
        assertTrue(server.requestsTo("/assets/push-image.png").isNotEmpty())
        val stored = JSONArray(SdkUtils.getStringPreference(app, "notificationStringArray", "[]"))
        assertEquals("banner", stored.getJSONObject(0).getString("type"))
    }

    @Test
    fun j34PushesThatAreNotShown() {
        val now = System.currentTimeMillis()
        val format = SimpleDateFormat("HH:mm", Locale.ROOT)
        // The blackout window runs from one hour before now to one hour after, so the current time
        // falls inside it.
        val blackout = JSONObject().put("start", format.format(Date(now - 3_600_000))).put("end", format.format(Date(now + 3_600_000)))
        // Six pushes that should not be shown: text that is not JSON, a push that expired 60
        // seconds ago (the time is in seconds), one inside the blackout window, one on channel
        // "tm", a rating push and one from another source.
        device.runNotificationWork(
            qg("not json"),
            qg(payload("basic", "expiration_time" to now / 1000 - 60)),
            qg(payload("basic", "notificationId" to 12, "blackout" to blackout)),
            qg(payload("basic", "notificationId" to 13, "channelId" to "tm")),
            qg(payload("rating", "notificationId" to 14)),
            Intent(app, NotificationJobIntentService::class.java).setAction("QG").putExtra("message", "{\"source\":\"other\"}"),
        )
        assertNull(shown())
        // Every work item is completed even though none is shown.
        assertEquals(6, device.completed.size)
        // the blocked ones still count as received
        assertEquals(3, JSONArray(SdkUtils.getStringPreference(app, "notificationTupleArray", "[]")).length())
    }

    @Test
    fun j34ImageThatFailsToLoadLeavesTheTextNotification() {
        // The image URL has no asset behind it, so the notification keeps its title and text but
        // has no picture.
        device.runNotificationWork(qg(payload("banner", "bigImageUrl" to server.baseUrl() + "/assets/missing.png")))
        val notification = shown()!!
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE))
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun j35CarouselFramesAreBrowsedAndAnimationsPlay() {
        val items = JSONArray((0..2).map { JSONObject().put("image", image).put("title", "item $it") })
        device.runNotificationWork(qg(payload("carousel", "carousel" to items)))
        // All three carousel items are stored as frames.
        assertEquals(3, JSONArray(SdkUtils.getStringPreference(app, "notificationList", "")).length())
        val first = shown()!!
        // The first frame has three actions, and the "next" action, index 1, links to pos=1.
        assertEquals(3, first.actions.size)
        assertEquals("notify://next?pos=1", clickExtras(first, 1).getStringExtra("deepLink"))
        // Moving by -1 from the first frame: the test expects the frame shown afterwards to carry
        // pos=2 in its click link.
        JobDevice().runNotificationWork(Intent(app, NotificationJobIntentService::class.java).setAction("displayCorrespondingFrame").putExtra("pos", -1))
        assertTrue(clickExtras(shown()!!).getStringExtra("deepLink")!!.contains("pos=2"))

        // each frame shows its own image
        val frames = listOf("/assets/badge.png", "/assets/hero.png")
        // Two frames, run for 1 second with a refresh every 100 ms.
        val animation = JSONObject().put("images", JSONArray(frames.map { server.baseUrl() + it })).put("secondsToRun", 1).put("millisecondsToRefresh", 100)
        JobDevice().runNotificationWork(qg(payload("animation", "notificationId" to 15, "animation" to animation)))
        // threadRunning turns false once the animation has finished playing.
        waitFor("animation played") { !NotificationJobIntentService.threadRunning }
        assertNotNull(shown())
        assertTrue(frames.all { server.requestsTo(it).isNotEmpty() })
    }

    @Test
    fun j36ClicksAndActionsDoWhatThePayloadSays() {
        val click = Intent("notification_clicked").putExtra("deepLink", "https://shop.example/sale").putExtra("notificationId", 11L)
        // Opening the click activity schedules the notification job.
        Robolectric.buildActivity(NotificationInterceptionActivity::class.java, click).create()
        assertNotNull(scheduler.getPendingJob(1000))
        // Running the click through the service with "pn" set opens a VIEW intent on the deep
        // link.
        device.runNotificationWork(Intent(click).setClass(app, NotificationJobIntentService::class.java).putExtra("pn", true))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://shop.example/sale"), opened.data)

        // The copy action takes its text and toast from the qgPayload bundle.
        val payload = Bundle().apply { putString("qgTextToCopy", "CODE-1"); putString("qgToast", "Copied") }
        val copy = Intent(app, NotificationJobIntentService::class.java).setAction("actionClicked")
            .putExtra("copyCode", true).putExtra("qgPayload", payload).putExtra("actionId", "1")
        val email = Intent(app, NotificationJobIntentService::class.java).setAction("actionClicked").putExtra("shareEmail", true)
        val poll = Intent(app, NotificationJobIntentService::class.java).setAction("actionClicked")
            .putExtra("poll", true).putExtra("actionId", "2").putExtra("deepLink", "https://shop.example/poll")
        JobDevice().runNotificationWork(copy, email, poll)
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("CODE-1", clip.getItemAt(0).text)
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
        assertEquals(QuickReplyActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The email action starts QuickReplyActivity. The poll action starts no activity, so the
        // queue of started activities is empty after that.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun j37DeletionShowsTheStashedDripPushAndBrowsingMovesFrames() {
        val drip = JSONObject(payload("basic", "notificationId" to 21))
        device.runNotificationWork(qg(payload("basic", "qgDripPush" to drip)))
        // The nested drip payload is kept under "dpm" with its own id, 21.
        assertEquals(21L, JSONObject(SdkUtils.getStringPreference(app, "dpm", "")).getLong("notificationId"))
        // The scheduler is cleared so that the next pending job can only have come from the
        // deletion.
        scheduler.cancelAll()
        val deleted = Intent("notification_deleted").putExtra("notificationId", 11L).putExtra("androidNotificationId", 281739)
        NotificationInterceptionProcessor().onReceive(app, deleted)
        assertNotNull(scheduler.getPendingJob(1000))
        scheduler.cancelAll()
        JobDevice().runNotificationWork(Intent(deleted).setClass(app, NotificationJobIntentService::class.java))
        // Running the deletion through the service clears the kept drip push and schedules further
        // notification work.
        assertEquals("", SdkUtils.getStringPreference(app, "dpm", ""))
        assertNotNull(scheduler.getPendingJob(1000))

        scheduler.cancelAll()
        // A "next" browse action also reaches the notification job.
        val next = Intent("actionClicked").putExtra("deepLink", "notify://next?pos=1").putExtra("notificationId", 11L)
        NotificationInterceptionProcessor().onReceive(app, next)
        assertNotNull(scheduler.getPendingJob(1000))
    }

    @Test
    fun j38SilentPushJobRefreshesInAppsAtMostThreeTimes() {
        SdkUtils.setStringPreference(app, "user_endpoint", server.baseUrl() + "/user")
        val service = Robolectric.buildService(SilentPushEventJobService::class.java).create().get()
        val extras = PersistableBundle().apply { putString("events", "[{\"event\":\"update_inapps\"}]") }
        // true means the job goes on working after onStartJob returns.
        assertTrue(service.onStartJob(device.parameters(73635610, extras)))
        waitFor("user details fetched") { server.requestsTo("/user").size == 1 }
        // The dummy base only lets Uri parse the raw query, whose "inapp" value must be "1".
        assertEquals("1", Uri.parse("http://x/?" + server.requestsTo("/user")[0].query).getQueryParameter("inapp"))
        // the job is finished once its work has run
        waitFor("job finished") { shadowOf(service).isJobFinished }
        // a payload without events ends the job at once
        val other = Robolectric.buildService(SilentPushEventJobService::class.java).create().get()
        // Without events, the job finishes before onStartJob returns.
        other.onStartJob(device.parameters(73635610, PersistableBundle()))
        assertTrue(shadowOf(other).isJobFinished)
        // later pushes are not retries: each is handled
        for (n in 2..4) {
            service.onStartJob(device.parameters(73635610, extras))
            waitFor("fetch $n") { server.requestsTo("/user").size == n }
        }
        // after three stopped runs the retried start is past the limit
        repeat(3) { service.onStopJob(null) }
        // After three stops, this start makes no request. The 500 ms pause gives a request time to
        // arrive, and the count stays at 4.
        service.onStartJob(device.parameters(73635610, extras))
        Thread.sleep(500)
        assertEquals(4, server.requestsTo("/user").size)
    }

    @Test
    fun j39QuickReplySavesTheAddressAndChecksTheNumber() {
        // The shared address is saved as qgEmail in the stored profile, and the activity finishes.
        val email = Robolectric.buildActivity(QuickReplyActivity::class.java, Intent(app, QuickReplyActivity::class.java).putExtra("shareEmail", true)).setup().get()
        email.requireViewById<EditText>(R.id.quick_reply_input).setText("ann@shop.example")
        email.requireViewById<ImageButton>(R.id.quick_reply_ok).performClick()
        assertTrue(email.isFinishing)
        assertEquals("ann@shop.example", JSONObject(SdkUtils.getStringPreference(app, "profileAsString", "{}")).getString("qgEmail"))

        val phone = Robolectric.buildActivity(
            QuickReplyActivity::class.java,
            Intent(app, QuickReplyActivity::class.java).putExtra("sharePhoneNumber", true).putExtra("phoneNumberLength", 4)
        ).setup().get()
        val input = phone.requireViewById<EditText>(R.id.quick_reply_input)
        // an empty number saves nothing and stays; one with a plus, spaces and dashes is saved
        val ok = phone.requireViewById<ImageButton>(R.id.quick_reply_ok)
        // An empty number saves nothing, and the activity stays open.
        ok.performClick()
        assertFalse(phone.isFinishing)
        input.setText("+1 555-0100")
        ok.performClick()
        // The plus sign, spaces and dash are stripped, so "+1 555-0100" is saved as 15550100.
        assertEquals(15550100L, JSONObject(SdkUtils.getStringPreference(app, "profileAsString", "{}")).getLong("qgPhoneNumber"))
        input.setText("12")
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // Through the send action, a number of the wrong length (2 digits when 4 are required)
        // shows a toast.
        assertEquals("Number must be 4 digits long", ShadowToast.getTextOfLatestToast())
        input.setText("1234")
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals(1234L, JSONObject(SdkUtils.getStringPreference(app, "profileAsString", "{}")).getLong("qgPhoneNumber"))
    }

    @Test
    fun j40FirstMoveToTheBackgroundShowsTheExitPushOnce() {
        SdkCoordinator.initInAppManager(app)
        SdkUtils.setStringPreference(app, "appId", "evribex")
        SdkUtils.setStringPreference(app, "user_endpoint", server.baseUrl() + "/user")
        ActivityTracker.onStateChanged(app, AppState.FOREGROUND)
        SdkCoordinator.getInstance(app).fetchUserDetails(true, false, null)
        // The user details fetched while in the foreground leave an exit push kept under "fep".
        waitFor("exit push kept") { SdkUtils.getStringPreference(app, "fep", "").isNotEmpty() }
        ActivityTracker.onStateChanged(app, AppState.BACKGROUND)
        // The first move to the background schedules the notification job.
        assertNotNull(scheduler.getPendingJob(1000))
        // the job runs the work it was given: the kept exit push
        scheduler.cancelAll()
        device.runNotificationWork(qg(SdkUtils.getStringPreference(app, "fep", "")))
        assertEquals("Before you go", shown()!!.extras.getString(Notification.EXTRA_TITLE))
        // A second foreground and background cycle schedules nothing, so the exit push is shown
        // only once.
        ActivityTracker.onStateChanged(app, AppState.FOREGROUND)
        ActivityTracker.onStateChanged(app, AppState.BACKGROUND)
        assertNull(scheduler.getPendingJob(1000))
    }

    @Test
    fun j46InboxMessagesFromTheUserServerAreStoredAndLoadedBackAtStart() {
        SdkUtils.setStringPreference(app, "user_endpoint", server.baseUrl() + "/user")
        val inbox = JSONObject().put("notificationId", 201).put("type", 4).put("startTime", 0).put("endTime", 4102444800L)
            .put("title", "Coupon").put("text", "10% off").put("image", image).put("deepLink", "evribex://coupon")
        // An inbox campaign that wraps the message with id 201, returned in the /user answer.
        val campaign = JSONObject().put("rno", 1).put("notificationId", 201).put("source", "inapp").put("type", "inbox").put("ttl", 0).put("inApp", inbox)
        server.answer("/user", 200, JSONObject().put("inapp", JSONObject().put("versionNo", 1).put("campaigns", JSONArray().put(campaign))).toString())
        SdkCoordinator.getInstance(app).fetchUserDetails(true, false, null)
        waitFor("inbox stored") { SdkUtils.getStringPreference(app, "AIQ_INBOX", "").contains("Coupon") }
        // Clearing the in-memory messages and recreating the provider proves that the message is
        // reloaded from the stored "AIQ_INBOX" preference.
        InboxMessage.messages.clear()
        Robolectric.buildContentProvider(FcmContentProvider::class.java).create()
        assertEquals("Coupon", (InboxMessage.messages["201"] as InboxMessage).title)
    }

    @Test
    fun j41TokenComesFromTheDefaultAppAndTheHiddenKeysGiveNone() {
        val provider = PushRegistry.services[PushService.Firebase]!!
        val logged = java.util.concurrent.CopyOnWriteArrayList<String>()
        // Captures logged messages. The level is raised to DEBUG and put back to INFO in the
        // finally block.
        val output = SdkLogger.Output { _, _, msg, _ -> logged.add(msg) }
        SdkLogger.setLevel(Log.DEBUG)
        SdkLogger.outputs.add(output)
        try {
            // Asking for the SDK's own key yields no token.
            assertNull(provider.getToken(mapOf("useMinevelFcmKey" to "true")))
        } finally {
            SdkLogger.outputs.remove(output)
            SdkLogger.setLevel(Log.INFO)
        }
        // the keys stay encrypted, so the code's own "cannot decrypt" branch runs
        assertTrue(logged.contains("initialize Minevel FirebaseApp but invalid key and app ID"))
        // No extra FirebaseApp was created under the SDK's own name.
        assertTrue(com.google.firebase.FirebaseApp.getApps(app).none { it.name == "Minevel" })
        // no default FirebaseApp on this device: no token
        assertNull(provider.getToken(null))
    }

    @Test
    fun j43SessionBroadcastsAreQueued() {
        SessionTracker.SessionTrackReceiver().onReceive(app, Intent("notification_clicked").putExtra("notificationId", 11L))
        // The receiver queues its work asynchronously, hence waitFor rather than an immediate
        // check.
        waitFor("session broadcast queued") { scheduler.getPendingJob(1000) != null }
    }

    @Test
    fun j44CachedSoundGetsItsOwnChannelAndTheClickCarriesIt() {
        val creative = StandardCreative(JSONObject(payload("basic", "soundUrl" to "https://cdn.example/ding.mp3", "headsUp" to true)))
        // Writing bytes at the cached path makes the sound count as already cached.
        File(FileStore.getCachedPath(app, creative.soundUrl)).apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val helper = NotificationHelper(app, creative, 281739)
        helper.setNotificationSound()
        // The cached sound gets a channel id with its own prefix, created with a sound set.
        assertTrue(creative.channelId.startsWith("AIQUA_h"))
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(creative.channelId)!!.sound)
        val click = shadowOf(helper.createPendingIntent("notification_clicked", 11L, 0, Bundle())).savedIntent
        // The click intent carries that channel id and targets the interception activity.
        assertEquals(creative.channelId, click.getStringExtra("androidNotificationChannelId"))
        assertEquals(NotificationInterceptionActivity::class.java.name, click.component!!.className)
    }
}
