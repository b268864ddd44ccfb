package app.events

import java.io.File

/** The files of one crash session: [a] holds the native minidump ([Entry.b]) and its exit info ([Entry.c]). */
class d_2(
    @JvmField val a: Entry,
    @JvmField val b: File?,
    @JvmField val c: File?,
    @JvmField val d: File?,
    @JvmField val e: File?,
    @JvmField val f: File?,
) {
    class Entry(@JvmField val b: File?, @JvmField val c: W6.D_2?)
}
