/*
 * Handles a session-reset broadcast: when the intent's action matches, it reads the "timer" extra,
 * which is 0 when absent, and stores the cached cymeNiaUsid and cymeNiaSid values again through
 * setWithExpiry with that delay, so each keeps its value but gains an expiry. Nothing happens
 * without a module whose instance is a CymeNiaController.
 */
package app.cymenia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import core.CoreManager

import logging.SdkLogger as Logs

class CymeNiaResetReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null && "com.minevel.cymenia.RESET_SESSION" == intent.action) {
            val delay = intent.getIntExtra("timer", 0)
            Logs.logger.log("Resetting CymeNia session in ".plus(delay).plus(" seconds"))
            val module = CoreManager.holder.get().module ?: return
            val cymeNia = module.instance as CymeNiaController? ?: return
            val cymeNiaCacheStorage = cymeNia.cymeNiaCacheStorage
            // A key with no cached string is left untouched.
            cymeNiaCacheStorage.getString("cymeNiaUsid")?.let { isKey ->
                cymeNiaCacheStorage.setWithExpiry(delay, "cymeNiaUsid", isKey)
            }
            cymeNiaCacheStorage.getString("cymeNiaSid")?.let { isKey ->
                cymeNiaCacheStorage.setWithExpiry(delay, "cymeNiaSid", isKey)
            }
        }
    }
}
