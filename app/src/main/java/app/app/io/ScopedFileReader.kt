package app.io

import files.ClearRunnable
import files.SoundFileUtils
import java.util.concurrent.atomic.AtomicBoolean

/** A scope over one [file] of a file system; once closed it refuses further use. */
open class ScopedFileReader(protected val fileSystem: SoundFileUtils, protected val file: ClearRunnable) {
    protected val closed = ClosedFlag()

    fun close() {
        closed.delegate.set(true)
    }

    protected class ClosedFlag {
        val delegate = AtomicBoolean(false)
    }
}
