/*
 * Implements several callback interfaces in one class, and the integer type fixed at construction
 * picks which behaviour each one gives. As a failure listener it logs the error. As a provider it
 * returns a gesture-handler root view manager for type 2 and a button view manager otherwise. As a
 * component factory it builds the Firebase installations component for type 4 and a user-agent
 * publisher otherwise. The a(Boolean) callback acts only when passed true, and then, by type,
 * turns on a feature by setting static flags, loading sets from settings, scheduling work or
 * sending a settings request.
 */
package app.minevel.token

import A1.c_2
import I1.r_2
import J1.d_2
import J1.g_2
import J1.h_2
import J1.i
import K1.j
import S2.E_2
import S2.Q_2
import S2.u_2
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.installations.FirebaseInstallationsRegistrar
import com.google.firebase.platforminfo.DefaultUserAgentPublisher
import com.swmansion.gesturehandler.react.RNGestureHandlerButtonViewManager
import com.swmansion.gesturehandler.react.RNGestureHandlerRootViewManager
import javax.inject.Provider
import logging.SdkLogger as LogWriter
import org.json.JSONException
import x1.C_2
import x1.H_2
import x1.I_2
import x1.N_2
import x1.v_2

/**
 * type is public and fixed for the instance's life, and every interface method switches on it, so
 * two instances with different types answer the same call differently.
 */
internal class ActionHandler(
    @JvmField val type: Int
) : OnFailureListener, Provider<Any>, ComponentFactory<Any?>, u_2 {

    /**
     * Only two type values have names here; a(Boolean) matches the literal values 10 to 28 and
     * create matches 4.
     */
    companion object {
        /**
         * MinevelTokenProvider passes this for the token task's failure listener; in get, create
         * and a(Boolean) it falls to the else branches.
         */
        const val IMPLEMENTATION = 0
        const val DELEGATE = 2
    }

    /**
     * Only logs with a fixed message and does not rethrow, so the failure reaches the caller only
     * through the task's other listeners.
     */
    override fun onFailure(error: Exception) {
        LogWriter.logger.error(error, "failed to get token")
    }

    /**
     * DELEGATE (2) gives a root view manager, and every other type, including IMPLEMENTATION (0),
     * gives a button view manager; each call builds a new instance.
     */
    override fun get(): Any = when (type) {
        DELEGATE -> RNGestureHandlerRootViewManager()
        else -> RNGestureHandlerButtonViewManager()
    }

    /**
     * Called with a feature's enabled state, and every branch does nothing when enabled is false.
     * Most branches first ask X2.a_2.b with a class or object key and skip the work when it
     * returns true. They also pass any Throwable to X2.a_2.a with that same key instead of letting
     * it leave the method.
     */
    override fun a(enabled: Boolean) {
        when (type) {
            10 -> {
                // Acts only when N_2.c() is also true. It then makes three S2.x_2.a calls, pairing
                // A0.n_2 with 19, 20 and 21 and with the crash, error and ANR report kinds in that
                // order.
                if (enabled && N_2.c()) {
                    S2.x_2.a(A0.n_2(19), S2.v_2.CrashReport)
                    S2.x_2.a(A0.n_2(20), S2.v_2.ErrorReport)
                    S2.x_2.a(A0.n_2(21), S2.v_2.AnrReport)
                }
            }
            11 -> {
                if (enabled && !X2.a_2.b(k6.a_2::class.java)) {
                    try {
                        val callback = y1.q_2()
                        // The callback is added to E_2.e before E_2.d() runs, so it is already in
                        // the collection when d is called.
                        E_2.e.add(callback)
                        E_2.d()
                    } catch (th: Throwable) {
                        X2.a_2.a(th, k6.a_2::class.java)
                    }
                }
            }
            12 -> {
                if (enabled) {
                    // Types 12, 13 and 14 each only set one flag on v_2 to true and never clear
                    // it, so a later call with false leaves an earlier true in place.
                    v_2.l = true
                }
            }
            13 -> {
                if (enabled) {
                    v_2.m = true
                }
            }
            14 -> {
                if (enabled) {
                    v_2.n = true
                }
            }
            16 -> {
                if (enabled && !X2.a_2.b(z1.a_2::class.java)) {
                    try {
                        // The inner catch absorbs any Exception from getting the executor or
                        // submitting the task, so only non-Exception Throwables reach the outer
                        // handler.
                        try {
                            v_2.d().execute(E8.f_2(21))
                        } catch (e: Exception) {
                            // executor unavailable, nothing is scheduled
                        }
                    } catch (th: Throwable) {
                        X2.a_2.a(th, z1.a_2::class.java)
                    }
                }
            }
            17 -> {
                if (enabled) {
                    if (!X2.a_2.b(J1.a_2::class.java)) {
                        try {
                            // Loading repeats on each call until it leaves a non-empty J1.a_2.c.
                            // After that, b stays true and this block is skipped.
                            if (!J1.a_2.b) {
                                val manager = J1.a_2.a
                                if (!X2.a_2.b(manager)) {
                                    try {
                                        // E_2.k reads the settings for the id from v_2.b(); a null
                                        // result leaves J1.a_2.c as it was.
                                        val settings = E_2.k(v_2.b(), false)
                                        if (settings != null) {
                                            val array = settings.v
                                            var set: HashSet<String>? = null
                                            if (!X2.a_2.b(manager)) {
                                                try {
                                                    set = try {
                                                        // A null result or a parse exception from Q_2.h
                                                        // gives an empty set, which makes b false below, so
                                                        // the next call tries again.
                                                        Q_2.h(array) ?: HashSet()
                                                    } catch (e: Exception) {
                                                        HashSet()
                                                    }
                                                } catch (th: Throwable) {
                                                    X2.a_2.a(th, manager)
                                                }
                                            }
                                            J1.a_2.c = set
                                        }
                                    } catch (th: Throwable) {
                                        X2.a_2.a(th, manager)
                                    }
                                }
                                J1.a_2.b = !J1.a_2.c.isEmpty()
                            }
                        } catch (th: Throwable) {
                            X2.a_2.a(th, J1.a_2::class.java)
                        }
                    }
                }
            }
            18 -> {
                if (enabled) {
                    if (!X2.a_2.b(r_2::class.java)) {
                        try {
                            // When j.c() is false, only I1.q_2.l() runs and r_2.e keeps its value.
                            if (!j.c()) {
                                I1.q_2.l()
                            } else {
                                // The flag is set before r_2.d() is called, so it is already true
                                // during that call.
                                r_2.e.set(true)
                                r_2.d()
                            }
                        } catch (th: Throwable) {
                            X2.a_2.a(th, r_2::class.java)
                        }
                    }
                }
            }
            19 -> {
                if (enabled) {
                    if (!X2.a_2.b(i::class.java)) {
                        try {
                            // This follows the same pattern as type 17, except that the feature
                            // counts as on when either i.c or i.d has entries after manager.a has
                            // taken settings.u.
                            if (!i.b) {
                                val manager = i.a
                                if (!X2.a_2.b(manager)) {
                                    try {
                                        val settings = E_2.k(v_2.b(), false)
                                        if (settings != null) {
                                            manager.a(settings.u)
                                        }
                                    } catch (th: Throwable) {
                                        X2.a_2.a(th, manager)
                                    }
                                }
                                i.b = !i.c.isEmpty() || !i.d.isEmpty()
                            }
                        } catch (th: Throwable) {
                            X2.a_2.a(th, i::class.java)
                        }
                    }
                }
            }
            20 -> {
                if (enabled) {
                    if (!X2.a_2.b(J1.f_2::class.java)) {
                        try {
                            // The flag is set before J1.f_2.a.a() runs, so it stays true even if
                            // that call throws.
                            J1.f_2.b = true
                            J1.f_2.a.a()
                        } catch (th: Throwable) {
                            X2.a_2.a(th, J1.f_2::class.java)
                        }
                    }
                }
            }
            21 -> {
                if (enabled && !X2.a_2.b(d_2::class.java)) {
                    try {
                        val manager = d_2.a
                        if (!X2.a_2.b(manager)) {
                            try {
                                val settings = E_2.k(v_2.b(), false)
                                if (settings != null) {
                                    d_2.c = settings.q
                                }
                            } catch (th: Throwable) {
                                X2.a_2.a(th, manager)
                            }
                        }
                        // d_2.b is only ever set to true here. A null settings.q keeps any earlier
                        // d_2.c, so an earlier load can still turn the feature on.
                        if (d_2.c != null) {
                            d_2.b = true
                        }
                    } catch (th: Throwable) {
                        X2.a_2.a(th, d_2::class.java)
                    }
                }
            }
            22 -> {
                if (enabled) {
                    if (!X2.a_2.b(J1.b_2::class.java)) {
                        try {
                            val manager = J1.b_2.a
                            if (!X2.a_2.b(manager)) {
                                try {
                                    val settings = E_2.k(v_2.b(), false)
                                    if (settings != null) {
                                        // A null parse result keeps the previous J1.b_2.c, so the
                                        // emptiness check below may see an earlier set.
                                        val set = Q_2.h(settings.r)
                                        if (set != null) {
                                            J1.b_2.c = set
                                        }
                                    }
                                } catch (th: Throwable) {
                                    X2.a_2.a(th, manager)
                                }
                            }
                            val current = J1.b_2.c
                            if (current != null && !current.isEmpty()) {
                                J1.b_2.b = true
                            }
                        } catch (th: Throwable) {
                            X2.a_2.a(th, J1.b_2::class.java)
                        }
                    }
                }
            }
            23 -> {
                if (enabled) {
                    if (!X2.a_2.b(g_2::class.java)) {
                        try {
                            g_2.a.a()
                            // g_2.b only goes to true here; an empty g_2.c leaves it as it was.
                            if (!g_2.c.isEmpty()) {
                                g_2.b = true
                            }
                        } catch (th: Throwable) {
                            X2.a_2.a(th, g_2::class.java)
                        }
                    }
                }
            }
            24 -> {
                if (enabled) {
                    if (!X2.a_2.b(h_2::class.java)) {
                        try {
                            h_2.a.a()
                            // Unlike type 23, this branch can also turn h_2.b off, which happens
                            // when both h_2.c and h_2.d are empty after h_2.a.a().
                            if (h_2.c.isEmpty() && h_2.d.isEmpty()) {
                                h_2.b = false
                            } else {
                                h_2.b = true
                            }
                        } catch (th: Throwable) {
                            X2.a_2.a(th, h_2::class.java)
                        }
                    }
                }
            }
            25 -> {
                if (enabled) {
                    val behavior = I_2.APP_EVENTS
                    try {
                        // Builds a GET request for the cloudbridge_settings path under the id from
                        // v_2.b(), logs it with the request filling %s, then runs it with d().
                        // Only a JSONException is caught and logged; any other exception leaves
                        // the method.
                        val request = C_2(null, v_2.b() + "/cloudbridge_settings", null, H_2.GET, c_2(0), 32)
                        R1.d_2.l(behavior, "A1.d", " \n\nCreating Graph Request: \n=============\n%s\n\n ", request)
                        request.d()
                    } catch (e: JSONException) {
                        R1.d_2.l(behavior, "A1.d", " \n\nGraph Request Exception: \n=============\n%s\n\n ", Y8.a_2.b(e))
                    }
                }
            }
            26 -> {
                if (enabled) {
                    if (!X2.a_2.b(F1.c_2::class.java)) {
                        try {
                            // c is set first, so if E1.a_2 or the URL step throws, c stays true
                            // while d and e keep their earlier values.
                            F1.c_2.c = true
                            F1.c_2.d = E1.a_2(v_2.a())
                            F1.c_2.e = "https://www." + v_2.q + "/privacy_sandbox/mobile/register/trigger"
                        } catch (th: Throwable) {
                            X2.a_2.a(th, F1.c_2::class.java)
                        }
                    }
                }
            }
            27 -> {
                if (enabled) {
                    // This branch has no X2.a_2 check and no catch, so a throw from G1.b_2.a()
                    // leaves a(Boolean).
                    G1.b_2.a()
                }
            }
            28 -> {
                if (enabled) {
                    if (!X2.a_2.b(H1.b_2::class.java)) {
                        try {
                            // Sets the atomic flag to true; nothing in this method resets it.
                            H1.b_2.a.set(true)
                        } catch (th: Throwable) {
                            X2.a_2.a(th, H1.b_2::class.java)
                        }
                    }
                }
            }
            else -> {
                // Any type not listed above lands here, including 0, 2 and 4.
                if (enabled) {
                    if (!X2.a_2.b(N1.b_2::class.java)) {
                        try {
                            N1.b_2.b = true
                            N1.b_2.a.b()
                        } catch (th: Throwable) {
                            X2.a_2.a(th, N1.b_2::class.java)
                        }
                    }
                }
            }
        }
    }

    /**
     * Type 4 creates the Firebase installations component. Every other type creates the user-agent
     * publisher from the library versions in the container and the shared version registrar.
     */
    override fun create(container: ComponentContainer): Any? {
        return when (type) {
            // Takes the first component the registrar lists and uses its factory to build the
            // value from the container.
            4 -> FirebaseInstallationsRegistrar().components[0].factory.create(container)
            else -> DefaultUserAgentPublisher.component().factory.create(container)
        }
    }
}
