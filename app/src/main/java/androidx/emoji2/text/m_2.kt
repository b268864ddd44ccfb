package androidx.emoji2.text

import app.cymenia.Visibility
import org.json.JSONArray
import org.json.JSONObject

/**
 * A CymeNia behaviour record. Built with (queue, socket) it is the behaviour logger: [c] is the
 * queue of behaviours, [b] the socket that sends them. Built with (id, event, data, kind 5) it is
 * one emit from a page: [b] the page's id, [c] the event, [d] its data.
 */
class m_2 {
    @JvmField var b: Any?
    @JvmField var c: Any?
    @JvmField var d: Any? = null

    constructor(queue: Any?, socket: Any?) {
        c = queue
        b = socket
    }

    constructor(id: String?, event: String, data: Any?, kind: Int) {
        b = id
        c = event
        d = data
    }

    /** Queues a visibility change. */
    fun a(v: Visibility) {
        (c as JSONArray).put(JSONObject().put("type", "visibility").put("value", v.toString()).put("ts", System.currentTimeMillis()))
    }
}
