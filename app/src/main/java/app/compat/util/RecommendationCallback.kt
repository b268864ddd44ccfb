/*
 * Adapts async results in one of two modes chosen by the constructor. Kind 0 holds an
 * SdkCoordinator and, on success, sends a recommendation_impression event built from the result
 * before passing the result to the base class; its errors also go to the base class. Kind 1 holds
 * a ResultCallback and turns a success into onResult(result) and any error into onResult(null).
 */
package app.compat.util

import bridge.BridgeError
import callbacks.AsyncResultCallback
import logging.SdkLogger as Logger
import org.json.JSONException
import org.json.JSONObject
import callbacks.ResultCallback

// kind 0 tracks recommendation impressions before delegating; kind 1 forwards results to a ResultCallback.
class RecommendationCallback : AsyncResultCallback {
    /**
     * Kind 1 is the ResultCallback mode and kind 0 the coordinator mode; every override branches
     * on it.
     */
    val kind: Int
    /**
     * Holds the ResultCallback or the SdkCoordinator, cast back according to kind.
     */
    val target: Any?

    constructor(other: ResultCallback) {
        kind = 1
        target = other
    }

    constructor(repository: SdkCoordinator, delegate: AsyncResultCallback) : super(delegate) {
        kind = 0
        target = repository
    }

    override fun onError(error: BridgeError, reason: String?, throwable: Throwable?) {
        when (kind) {
            1 -> (target as ResultCallback).onResult(null)
            else -> super.onError(error, reason, throwable)
        }
    }

    override fun onSuccess(result: Any?) {
        when (kind) {
            0 -> {
                val data = result as JSONObject?
                if (data != null) {
                    val repository = target as SdkCoordinator
                    try {
                        val parameters = JSONObject()
                            .put("scenario_id", data.optString("scenarioId"))
                            .put("model_id", data.optString("modelId"))
                            .put("recommendation_id", data.optString("recId"))

                        val items = data.optJSONArray("items")
                        val experimentType = data.optString("expType")
                        // The impression is sent when items is non-empty, or when expType is
                        // no_rec and an items array is present even if empty; a result with no
                        // items array sends nothing.
                        if (items != null && (items.length() >= 1 || "no_rec" == experimentType)) {
                            repository.sendEvent("recommendation_impression", parameters, null, null, false)
                        }
                    } catch (failure: JSONException) {
                        Logger.warn(failure, "Error getting recommendation parameters")
                    }
                }

                // The base class gets the result after tracking, even when data is null or
                // building the parameters failed.
                super.onSuccess(result)
            }

            else -> (target as ResultCallback).onResult(result as JSONObject?)
        }
    }
}
