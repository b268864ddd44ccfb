package model

enum class ModelType { MTML_APP_EVENT_PREDICTION }

/** Runs the model registered for a type over rows of dense features and their texts. */
object ModelInference {
    val models = HashMap<ModelType, (FloatArray, String) -> String?>()

    /** One prediction per row; null when no model of that type is registered. */
    @JvmStatic
    fun predict(type: ModelType, dense: Array<FloatArray>, texts: Array<String>): Array<String?>? {
        val model = models[type] ?: return null
        return Array(dense.size) { model(dense[it], texts[it]) }
    }
}
