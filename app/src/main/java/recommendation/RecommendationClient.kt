package recommendation

import android.net.Uri
import app.http.ResultDispatcher
import org.json.JSONObject

/** The recommendation endpoint of one app and user, and the queue its requests go through. */
class RecommendationClient(
    @JvmField val endpoint: String?,
    @JvmField val appId: String?,
    @JvmField val userId: Long,
    @JvmField val restClient: ResultDispatcher,
) {
    companion object {
        /** Appends each key of [input] whose value is not null as a query parameter. */
        @JvmStatic
        fun omitNullParameters(input: JSONObject?, builder: Uri.Builder) {
            if (input == null) return
            for (key in input.keys()) {
                if (!input.isNull(key)) builder.appendQueryParameter(key, input.get(key).toString())
            }
        }
    }
}
