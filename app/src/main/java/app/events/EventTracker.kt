/*
 * Implements many unrelated callback interfaces over a single target field whose type depends on
 * the constructor used, and each method casts target to the type it needs. The SQLite methods keep
 * an open helper in target and store, count, trim and decrypt rows of an events table. The session
 * methods use target as a map from key to state, guarded by the instance lock. The list animation
 * methods expect a RecyclerView, the attribute setters expect a WeakReference to a Context and
 * forward values to SdkCoordinator, and the remaining overrides read files, measure views, route
 * menu callbacks or build view models.
 */
package app.events

import B1.k_2
import Q6.g_2
import W6.q0_2
import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import android.util.SparseIntArray
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.J_2
import androidx.lifecycle.M_2
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import app.compat.util.SdkCoordinator
import crypto.CryptoUtils
import logging.SdkLogger
import app.events.d_2
import f3.q_2
import h.C_2
import m.j
import m.l_2
import m.w_2
import n.d0_2
import org.json.JSONObject
import u0.D_2
import u0.E_2
import u0.S_2
import u0.b0_2
import u0.h_2
import x1.v_2
import y1.x_2
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import kotlin.Pair

class EventTracker : g_2, B3.a_2, d0_2, j, s1.b_2, M_2, w_2, b0_2 {

    /** Object this instance works on; what it holds depends on how the instance was created. */
    @JvmField
    var target: Any? = null

    constructor(target: Any?) {
        this.target = target
    }

    constructor(kind: Int) {
        // The kind selects what the instance wraps
        when (kind) {
            // Builds a placeholder target and a Handler on the main looper whose callback refers
            // back to this instance; the Handler itself is not kept.
            7 -> {
                target = Any()
                Handler(Looper.getMainLooper(), l6.e_2(this, 0))
            }
            14 -> {
                // Stores app-private SharedPreferences obtained from the context returned by
                // v_2.a().
                target = v_2.a().getSharedPreferences(
                    "com.facebook.AuthenticationTokenManager.SharedPreferences", Context.MODE_PRIVATE)
            }
            // This map is the store read and written by getSession, getSessionOrCreate, stateKeys,
            // pendingEventCount and dispatchEvents.
            15 -> target = HashMap<y1.b_2, x_2>()
            else -> target = SparseIntArray()
        }
    }

    constructor()

    /**
     * Yields null when the referenced Context has been collected, and B2.j.n() is called in that
     * case, so every attribute setter below becomes a no-op instead of failing.
     */
    val repo: SdkCoordinator?
        get() {
            val realContext = (target as WeakReference<*>).get() as Context?
            if (realContext == null) {
                B2.j.n()
                return null
            }
            return SdkCoordinator.getInstance(realContext)
        }

    /**
     * Opens the helper lazily on the first call and keeps it in target, so later calls reuse it.
     * The application context is used so the helper does not hold an Activity. Any failure is
     * logged and gives null, which callers treat as an empty store.
     */
    fun getDatabase(context: Context): SQLiteDatabase? {
        try {
            val helper = target as M0.b_2?
            if (helper != null) {
                return helper.writableDatabase
            }
            val appContext = context.applicationContext ?: context
            val newHelper = M0.b_2(appContext, "minevel_rmn_events.db", null, 2, 2)
            target = newHelper
            return newHelper.writableDatabase
        } catch (t: Throwable) {
            SdkLogger.error(t, "open database failed")
            return null
        }
    }

    @Throws(IOException::class)
    fun countEvents(context: Application): Int {
        val db = getDatabase(context)
        db?.query(
            "events", arrayOf("_id"),
            null, null,
            null, null,
            "timestamp"
        )?.use { cursor ->
            return cursor.count
        }
        return 0
    }

    @Throws(IOException::class)
    fun trimEvents(context: Application): Int {
        val eventCount = countEvents(context)
        val trimCount = eventCount - 200
        if (trimCount > 0) {
            val db = getDatabase(context)
            val trimCursor = db?.query(
                "events", arrayOf("timestamp"),
                null, null,
                null, null,
                "timestamp LIMIT $trimCount"
            )
            trimCursor?.use { cursor ->
                if (cursor.moveToLast()) {
                    val maxTimestamp =
                        cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))
                    val delDB = getDatabase(context)
                    val deletedCount = delDB?.delete(
                        "events",
                        "timestamp <= ?",
                        arrayOf("$maxTimestamp")
                    ) ?: 0
                    return deletedCount
                }
            }
        }
        return 0
    }

    /**
     * Returns (_id, JSON) pairs oldest first. The decryption key is derived once per call. A null
     * decryption result gives an empty JSONObject, and a row that fails to decrypt or parse is
     * logged and left out, so the list can be shorter than the table.
     */
    fun loadEvents(context: Context): ArrayList<Pair<Long, JSONObject>> {
        val out = ArrayList<Pair<Long, JSONObject>>()
        val db = getDatabase(context)
        db?.query(
            "events",
            arrayOf("_id", "eventInfo"), null, null, null, null, "timestamp")
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val key = CryptoUtils.keyFor(context)
                    do {
                        try {
                            val eid = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                            val eventInfoStr = CryptoUtils.decrypt(
                                cursor.getString(cursor.getColumnIndexOrThrow("eventInfo")), key)
                            val eventInfoJson = eventInfoStr?.let { JSONObject(eventInfoStr) } ?:
                                JSONObject()
                            out.add(eid to eventInfoJson)
                        } catch (t: Throwable) {
                            SdkLogger.error(t, "parse event failed")
                        }
                    } while (cursor.moveToNext())
                }
            }
        return out
    }

    @Synchronized
    fun dispatchEvents(persistedEvents: y1.w_2) {
        var entries: Set<Map.Entry<*, *>>? = null
        // entries is read only when this guard returns false. A throwing read is passed to
        // X2.a_2.a and leaves entries null.
        if (!X2.a_2.b(persistedEvents)) {
            try {
                entries = persistedEvents.a.entries
            } catch (t: Throwable) {
                X2.a_2.a(t, persistedEvents)
            }
        }
        for (entry in entries!!) {
            val session = getSessionOrCreate(entry.key as y1.b_2)
            if (session != null) {
                for (event in entry.value as List<*>) {
                    session.a(event as y1.e_2)
                }
            }
        }
    }

    @Synchronized
    fun getSession(accessTokenAppIdPair: y1.b_2): x_2? {
        return (target as HashMap<y1.b_2, x_2>)[accessTokenAppIdPair]
    }

    /**
     * Returns the state for the key, creating it when it is missing.
     */
    fun getSessionOrCreate(key: y1.b_2): x_2? {
        synchronized(this) {
            var session = (target as HashMap<y1.b_2, x_2>)[key]
            if (session == null) {
                val context = v_2.a()
                val identifiers = S2.i.b(context)
                if (identifiers != null) {
                    session = x_2(identifiers, k_2.v(context))
                }
            }
            if (session != null) {
                (target as HashMap<y1.b_2, x_2>)[key] = session
                return session
            }
        }
        return null
    }

    val stateKeys: Set<y1.b_2>
        @Synchronized get() {
            return (target as HashMap<y1.b_2, x_2>).keys
        }

    /**
     * Sums the size of field c over all states, locking each state while it is read. States
     * rejected by X2.a_2.b, or whose read throws, count as 0.
     */
    val pendingEventCount: Int
        @Synchronized get() {
            var count = 0
            for (state in (target as HashMap<y1.b_2, x_2>).values) {
                val size = synchronized(state) {
                    if (!X2.a_2.b(state)) {
                        try {
                            state.c.size
                        } catch (t: Throwable) {
                            X2.a_2.a(t, state)
                            0
                        }
                    } else {
                        0
                    }
                }
                count += size
            }
            return count
        }

    /** Runs the animation for a view that appeared in the list. */
    fun onViewAppeared(holder: S_2, preInfo: J2.b_2?, postInfo: J2.b_2) {
        val recyclerView = target as RecyclerView
        holder.n(false)
        val animator = recyclerView.itemAnimator as h_2
        val started: Boolean
        if (preInfo != null && (preInfo.a != postInfo.a || preInfo.b != postInfo.b)) {
            started = animator.g(holder, preInfo.a, preInfo.b, postInfo.a, postInfo.b)
        } else {
            animator.l(holder)
            holder.a.alpha = 0.0f
            animator.i.add(holder)
            started = true
        }
        // The pending animations run only when one was started or queued.
        if (started) {
            recyclerView.postOnAnimation { animator.runPendingAnimations() }
        }
    }

    /** Runs the animation for a view that disappeared from the list. */
    fun onViewDisappeared(holder: S_2, preInfo: J2.b_2, postInfo: J2.b_2?) {
        val recyclerView = target as RecyclerView
        holder.n(false)
        val animator = recyclerView.itemAnimator as h_2
        val oldLeft = preInfo.a
        val oldTop = preInfo.b
        val view = holder.a
        val newLeft = if (postInfo == null) view.left else postInfo.a
        val newTop = if (postInfo == null) view.top else postInfo.b
        val started: Boolean
        if (!holder.h() && (oldLeft != newLeft || oldTop != newTop)) {
            view.layout(newLeft, newTop, view.width + newLeft, view.height + newTop)
            started = animator.g(holder, oldLeft, oldTop, newLeft, newTop)
        } else {
            animator.l(holder)
            animator.h.add(holder)
            started = true
        }
        if (started) {
            recyclerView.postOnAnimation { animator.runPendingAnimations() }
        }
    }

    override fun A(value: Int) {
        repo?.setAttribute(value, "day_of_birth")
    }

    override fun B(): File? {
        return (target as d_2).a.b as File?
    }

    override fun C(index: Int): View? {
        return (target as D_2).u(index)
    }

    override fun D(value: Int) {
        repo?.setAttribute(value, "year_of_birth")
    }

    override fun E(): File? {
        return (target as d_2).c
    }

    /**
     * Returns the right edge of the view plus the right value of its layout params' b and its
     * right margin.
     */
    override fun F(view: View): Int {
        val layoutParams = view.layoutParams as E_2
        return view.right + (view.layoutParams as E_2).b.right + layoutParams.rightMargin
    }

    override fun G(value: String?) {
        repo?.setAttribute(value, "city")
    }

    override fun H(): File? {
        return (target as d_2).b
    }

    override fun I(value: String?) {
        repo?.setAttribute(value, "utmCampaign")
    }

    override fun b(menu: l_2?, allMenusClosing: Boolean) {
        if (menu is m.D_2) {
            menu.z.k().c(false)
        }
        val callback = (target as n.k_2).e
        callback?.b(menu, allMenusClosing)
    }

    override fun c(): File? {
        return (target as d_2).d
    }

    override fun d(): File? {
        return (target as d_2).f
    }

    override fun e() {
        (target as q_2).h()
    }

    override fun f(value: String?) {
        repo?.setAttribute(value, "last_name")
    }

    override fun g(value: String?) {
        repo?.setAttribute(value, "first_name")
    }

    override fun h(value: String?) {
        repo?.setAttribute(value, "email")
    }

    /**
     * Returns the left edge of the view minus the left value of its layout params' b and its left
     * margin, mirroring F.
     */
    override fun i(view: View): Int {
        val layoutParams = view.layoutParams as E_2
        return view.left - (view.layoutParams as E_2).b.left - layoutParams.leftMargin
    }

    override fun j(value: String?) {
        repo?.setAttribute(value, "user_id")
    }

    /**
     * When p() on actionBar.c.a reports true, the panel is closed. Otherwise the menu is opened
     * only if onPreparePanel accepts it.
     */
    override fun k(menu: l_2?) {
        val actionBar = target as C_2
        val showing = actionBar.c.a.p()
        val callback = actionBar.d
        if (showing) {
            callback.onPanelClosed(108, menu)
            return
        }
        if (callback.onPreparePanel(0, null, menu)) {
            callback.onMenuOpened(108, menu)
        }
    }

    override fun l(): File? {
        return (target as d_2).e
    }

    override fun m(value: String?) {
        repo?.setAttribute(value, "utmContent")
    }

    override fun n(): q0_2? {
        val holder = (target as d_2).a
        if (holder != null) {
            return holder.c as W6.D_2
        }
        return null
    }

    override fun o(value: String?) {
        repo?.setAttribute(value, "utmTerm")
    }

    /**
     * Returns false without delegating when menu is the presenter's own c. In the other case, the
     * menu is cast to m.D_2 and its A.a is stored in presenter.D before the callback decides.
     */
    override fun p(menu: l_2?): Boolean {
        val presenter = target as n.k_2
        if (menu === presenter.c) {
            return false
        }
        presenter.D = (menu as m.D_2).A.a
        val callback = presenter.e
        if (callback != null) {
            return callback.p(menu)
        }
        return false
    }

    override fun q(value: String?) {
        repo?.setAttribute(value, "utmMedium")
    }

    override fun r(value: String?) {
        repo?.setAttribute(value, "phoneNo")
    }

    /**
     * The class must match the a field of at least one initializer. If none matches,
     * IllegalArgumentException is thrown. On a match, a new J_2 is returned rather than a value
     * taken from the initializer.
     */
    override fun s(modelClass: Class<*>, extras: k0.d_2): ViewModel {
        val initializers = target as Array<k0.e_2>
        var viewModel: J_2? = null
        for (initializer in initializers) {
            if (initializer.a == modelClass) {
                viewModel = J_2()
            }
        }
        if (viewModel == null) {
            throw IllegalArgumentException("No initializer set for given class " + modelClass.name)
        }
        return viewModel
    }

    override fun t(): Int {
        return (target as D_2).E()
    }

    override fun u(value: Int) {
        repo?.setAttribute(value, "month_of_birth")
    }

    override fun v(value: Any?, key: String) {
        repo?.setAttribute(value, key)
    }

    override fun w(menu: l_2?, item: MenuItem?): Boolean {
        return false
    }

    override fun x(): Int {
        val layoutManager = target as D_2
        // Returns layoutManager.n minus the value from F().
        return layoutManager.n - layoutManager.F()
    }

    override fun y(value: String?) {
        repo?.setAttribute(value, "utmSource")
    }

    override fun z(value: String?) {
        repo?.setAttribute(value, "name")
    }

    companion object {

        @JvmField
        var instance: EventTracker? = null

    }

}
