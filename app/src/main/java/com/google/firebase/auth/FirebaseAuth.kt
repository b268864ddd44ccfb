package com.google.firebase.auth

import app.authflow.LinkSettings
import app.core.AppInstance
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Stand-in for Firebase Authentication's entry class (com.google.firebase:firebase-auth is not
 * served): one instance per Firebase app, with the tenant id and custom auth domain it is given.
 * It signs no one in: [e], the auth backend, fails every request.
 */
class FirebaseAuth(@JvmField val a: AppInstance) {
    private var tenantId: String? = null

    @JvmField
    var B: String? = null

    @JvmField
    var i_2: String? = null

    @JvmField
    val e = Backend()

    fun b(): String? = tenantId

    /** The auth server; sign-in services are not rebuilt, so each request fails. */
    class Backend {
        fun zza(app: AppInstance, settings: LinkSettings?, token: String?): Task<Any?> =
            Tasks.forException(UnsupportedOperationException("No auth backend for app ${app.name}"))
    }

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: AppInstance): FirebaseAuth = synchronized(instances) {
            instances.getOrPut(app.name) { FirebaseAuth(app) }
        }
    }
}
