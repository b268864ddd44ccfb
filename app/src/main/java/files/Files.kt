package files

import okio.Buffer
import okio.Sink
import okio.Timeout
import okio.buffer
import java.io.File
import java.io.RandomAccessFile

/** The file system that scopes read and write through: the device's own. */
class SoundFileUtils

/** A path on the file system. */
class ClearRunnable(private val file: File) {
    fun toFile(): File = file
}

/** An open file; [sink] writes it anew from the start. */
class ConfigRepository(val readWrite: Boolean, private val file: RandomAccessFile) {
    fun flush() {
        file.fd.sync()
    }

    fun close() {
        file.close()
    }

    companion object {
        fun sink(handle: ConfigRepository): Sink {
            check(handle.readWrite) { "file not opened for writing" }
            handle.file.setLength(0)
            // Writes go straight to the file, so there is nothing to flush; the handle closes it.
            return object : Sink {
                override fun write(source: Buffer, byteCount: Long) {
                    handle.file.write(source.readByteArray(byteCount))
                }

                override fun flush() {}

                override fun timeout(): Timeout = Timeout.NONE

                override fun close() {}
            }
        }
    }
}

typealias BufferedOutput = okio.BufferedSink

object OutputBuffers {
    fun buffer(sink: Sink): BufferedOutput = sink.buffer()
}
