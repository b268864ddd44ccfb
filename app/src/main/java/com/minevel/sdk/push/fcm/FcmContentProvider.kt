/*
 * Runs SDK setup when Android creates this content provider at app start, using the application
 * context. It installs the log writer and preference recoverer, registers a token provider as the
 * Firebase push service, binds the geofence service and loads the inbox. The provider stores no
 * data. The shared handler instance, its weak context and its token callback set here are what
 * FcmPushReceiver checks before it forwards messages or tokens.
 */
package com.minevel.sdk.push.fcm

import app.recovery.PreferenceRecoverer

import logging.SdkLogger as Logger
import logging.SdkLogger as LoggerHolder

import pushservice.PushRegistry
import pushservice.PushService

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.util.Log

import prefs.PrefsFactory

import java.lang.ref.WeakReference

import app.minevel.token.MinevelTokenProvider as FirebasePushHandler

import condition.ConditionEvaluator

import geofence.GeofenceServiceHelper

import app.inbox.InboxMessage

import config.ConfigHolder

class FcmContentProvider: ContentProvider() {
    override fun onCreate(): Boolean {
        // Without a context nothing can be set up, so returning false reports the provider as not
        // created and skips every later step.
        val context = context?.applicationContext ?: return false

        Log.d("Minevel", "Create FCM push handler")
        val logger = LoggerHolder.logger
        logger.setWriter(Logger.createWriter(context))
        PrefsFactory.recoverer = PreferenceRecoverer(27)

        // Register the Firebase push handler
        val handler = FirebasePushHandler()
        logger.log("initialize")
        // The shared instance is published before its context and callback are filled in;
        // FcmPushReceiver treats a handler with a null context or callback as not ready and only
        // logs.
        FirebasePushHandler.instance = handler
        handler.contextRef = WeakReference(context)
        handler.tokenCallback = ConditionEvaluator(26)
        PushRegistry.services[PushService.Firebase] = handler

        // Bind to the geofence service
        val geofenceHelper = synchronized(GeofenceServiceHelper.lock) {
            GeofenceServiceHelper.instance
        }
        geofenceHelper.context = context.applicationContext
        logger.log("initialize, start binding geofence service")
        try {
            val intent = Intent("com.minevel.sdk.geofence.GeofenceService_BIND")
            intent.setPackage(context.packageName)
            // A false result from bindService is only logged and setup goes on without the
            // geofence binding; anything thrown is caught below, so onCreate still completes.
            if (context.bindService(intent, geofenceHelper.connection, Context.BIND_AUTO_CREATE)) {
                logger.log("bind geofence service success")
            } else {
                logger.log("bind geofence service failed")
            }
        } catch (e: Throwable) {
            LoggerHolder.logger.error(e, "bind geofence service failed")
        }

        // The context holder is set before loadInbox runs with the same context.
        InboxMessage.contextHolder = ConfigHolder(context)
        InboxMessage.loadInbox(context)
        return true
    }

    /**
     * All content operations are inert: query and getType return null, and delete and update
     * report zero rows.
     */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? {
        return null
    }
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<out String>?
    ) = 0
    override fun getType(uri: Uri): String? = null
}
