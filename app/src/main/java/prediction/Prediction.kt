package prediction

import android.util.Log
import org.json.JSONObject

/** Predicts app events from the views of [activityName]. */
class EventPredictor(@JvmField val activityName: String)

object PredictionLogger {
    /** The last event predicted for each view path. */
    val predictions = HashMap<String, String?>()

    @JvmStatic
    fun log(pathId: String, predictedEvent: String?) {
        predictions[pathId] = predictedEvent
        Log.d("PredictionLogger", "$pathId: $predictedEvent")
    }
}

object PredictionUtils {
    /** Events predicted for each button text, with the features they came from. */
    val processed = HashMap<String, Pair<String?, FloatArray>>()

    /** The numbers among the view's fields, in key order; null when it has none. */
    @JvmStatic
    fun denseFeatures(screenName: String, viewData: JSONObject): FloatArray? {
        val values = ArrayList<Float>()
        for (key in viewData.keys()) {
            (viewData.opt(key) as? Number)?.let { values.add(it.toFloat()) }
        }
        return if (values.isEmpty()) null else values.toFloatArray()
    }

    /** The button text with where it was seen, as one lower-case line. */
    @JvmStatic
    fun textFeature(buttonText: String, activityName: String, screenName: String): String =
        "$screenName | $activityName, $buttonText".lowercase()

    @JvmStatic
    fun processPredictedEvent(predictedEvent: String?, buttonText: String, features: FloatArray) {
        processed[buttonText] = Pair(predictedEvent, features)
    }
}
