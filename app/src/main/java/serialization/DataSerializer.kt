package serialization

import files.BufferedOutput

object DataSerializer {
    /** Writes the value as UTF-8 text; null writes nothing. */
    fun writeTo(value: Any?, sink: BufferedOutput) {
        if (value != null) sink.writeUtf8(value.toString())
    }
}
