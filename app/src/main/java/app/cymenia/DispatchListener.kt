/*
 * Handles socket acknowledgements, choosing the work by kind. Kind 0 processes the server reply:
 * it stores the session ids, notifies and clears the controller's pending listener, emits a
 * minevel_id message and flushes any queued conversion. Any other kind sends the first ack
 * argument back to the web view through WebBridge.dispatchToWeb. The owner and payload are cast
 * per kind, so each caller must pair the kind with the matching types or the cast throws
 * ClassCastException.
 */
package app.cymenia

import androidx.emoji2.text.m_2
import io.socket.client.Ack as Callback
import app.compat.util.SdkCoordinator
import config.ConfigHolder
import logging.SdkLogger
import app.sdk.SdkManager as SdkCore
import org.json.JSONObject

class DispatchListener(private val kind: Int, private val owner: Any?, private val payload: Any?) : Callback {
    override fun call(vararg args: Any?) {
        when (kind) {
            // Socket reply: store the session ids, notify the pending listener and flush a queued conversion
            0 -> {
                val ownerSocket = owner as SocketClient
                val config = payload as ConfigHolder
                // This is set before parsing, so the queued conversion below is still flushed when
                // the reply lacks the ids.
                ownerSocket.replied = true
                val reply = args[0] as JSONObject
                val c = config.controller as CymeNiaController
                // getString throws when a key is missing. That skips storing, notifying and the
                // minevel_id emit, and the catch only logs.
                try {
                    val uuid = reply.getString("uuid")
                    val usid = reply.getString("usid")
                    val sid = reply.getString("sid")
                    SdkLogger.info("onReply: uuid=%s, usid=%s, sid=%s, %s", uuid, usid, sid, reply)
                    // The first argument of save is 365*24*60*60 = 31,536,000 for the uuid,
                    // against 2*60*60 = 7,200 for usid and sid.
                    c.cymeNiaCacheStorage.save(365 * 24 * 60 * 60, "cymeNiaUuid", uuid)
                    c.cymeNiaCacheStorage.save(2 * 60 * 60, "cymeNiaUsid", usid)
                    c.cymeNiaCacheStorage.save(2 * 60 * 60, "cymeNiaSid", sid)
                    val pendingReply = c.pendingListener
                    if (pendingReply != null) {
                        pendingReply.call(reply)
                    }
                    // Clearing both fields after the call keeps a later reply from notifying the
                    // same listener again.
                    c.pendingListener = null
                    c.pendingReply = null

                    val context = SdkCore.holder.instance().getContext()
                    // When there is no context, minevel_id is sent as JSON null.
                    c.socket.emit("minevel_id", JSONObject().put("minevel_id", if (context == null) null else SdkCoordinator.getInstance(context).minevelId), null)
                } catch (ignore: Throwable) {
                    SdkLogger.info("onReply (invalid): %s", reply)
                }
                if (ownerSocket.replied) {
                    val pendingConversion = ownerSocket.pendingConversion
                    if (pendingConversion != null) {
                        ownerSocket.emit("conversion", pendingConversion, null)
                        ownerSocket.pendingConversion = null
                    }
                }
            }
            // Page init result: dispatch it back to the web view under the page's id
            1 -> {
                val ownerBridge = owner as WebBridge
                val pendingPage = payload as JSONObject
                // args must hold at least one element, or indexing throws. A null result is passed
                // through unchanged.
                val result = args[0] as JSONObject?
                val i = pendingPage.optString("id")
                ownerBridge.dispatchToWeb(i, result)
            }
            // Emit acknowledgement: dispatch it back to the web view under the event's id
            else -> {
                val ownerBridge = owner as WebBridge
                val pendingPage = payload as m_2
                val result = args[0] as JSONObject?
                ownerBridge.dispatchToWeb(pendingPage.b as String?, result)
            }
        }
    }
}
