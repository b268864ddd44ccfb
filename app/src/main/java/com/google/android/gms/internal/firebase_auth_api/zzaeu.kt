package com.google.android.gms.internal.firebase_auth_api

/** Stand-in for the auth client's version holder (firebase-auth is not served). */
class zzaeu private constructor() {
    /** The client version sent with auth requests. */
    fun zzb(): String = "Android/Fallback/stand-in"

    companion object {
        private val instance = zzaeu()

        @JvmStatic
        fun zza(): zzaeu = instance
    }
}
