package app.io

import files.BufferedOutput
import files.ClearRunnable
import files.ConfigRepository
import files.OutputBuffers
import files.SoundFileUtils

import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean

import serialization.DataSerializer

/**
 * Write scope that serializes a value into the file of a [ScopedFileReader],
 * closing the sink before the file handle.
 */
internal class ScopedFileWriter(
  scope: SoundFileUtils, file: ClearRunnable
) : ScopedFileReader(scope, file) {
  /** Writes [value] to the file with [DataSerializer] and flushes the file handle. */
  suspend fun writeData(value: Any?) {
    // Fail if this scope has already been closed.
    check(!(closed.delegate as AtomicBoolean).get()) { "This scope has already been closed." }

    // Open the file for writing; the sink is closed before the file handle.
    val scope = ConfigRepository(true, RandomAccessFile(file.toFile(), "rw"))

    // The first failure is the one thrown; failures from closing afterwards are attached to it as
    // suppressed, so a close error never hides a write error.
    var sink: BufferedOutput? = null
    var exception: Throwable? = null
    try {
      sink = OutputBuffers.buffer(ConfigRepository.sink(scope))
      DataSerializer.writeTo(value, sink)
      scope.flush()
    } catch (e: Throwable) {
      exception = e
    } finally {
      try {
        sink?.close()
      } catch (e: Throwable) {
        if (exception == null) {
          exception = e
        } else {
          exception.addSuppressed(e)
        }
      } finally {
        try {
          // This sits in its own finally, so the file handle is closed even when closing the sink
          // failed.
          scope.close()
        } catch (e: Throwable) {
          if (exception == null) {
            exception = e
          } else {
            exception.addSuppressed(e)
          }
        } finally {
          // Thrown only after both the sink and the handle have had a chance to close.
          if (exception != null) {
            throw exception
          }
        }
      }
    }
  }
}
