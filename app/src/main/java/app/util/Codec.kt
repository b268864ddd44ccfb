/*
 * Gathers separate helpers in one class: its instance methods implement Clock, FlagDefaults,
 * TextEncoder, SizeCalculator, LibraryLoader and StackTraceTrimmer, and mode selects the flag
 * default that is returned. The largest part is a text encoder that packs three small values into
 * two output characters. encodeChar turns each input character into one or more buffered values,
 * encode keeps filling the buffer until input ends or G_2.D reports a different mode, and finish
 * packs the buffer through emitTriplet and writes the 0xFE codeword. The companion adds static
 * helpers for path parsing, scroll event names, logging entry points and uploading up to five
 * crash reports.
 */
package app.util

import app.callbacks.ReportCallback
import app.common.FileNameFilter
import app.common.ReplacementRegistry
import app.common.SdkGuard
import app.compare.ItemComparator
import app.crash.StackTraceTrimmer
import app.encoding.EncodingContext
import app.encoding.TextEncoder
import app.errors.UnexpectedBranchException
import app.flags.FlagDefaults
import app.io.FilePath
import app.io.TextBuffer
import app.logging.LoggingBehavior
import app.logging.LoggingSettings
import app.memory.SizedEntry
import app.nativelib.LibraryLoader
import app.parsing.ReportParser
import app.pathing.PathParser
import app.reports.ReportStore
import app.sizing.SizeCalculator
import app.time.Clock
import com.facebook.react.uimanager.G_2
import com.facebook.react.views.scroll.ScrollEventType
import com.facebook.soloader.SoLoader
import java.io.File
import kotlin.math.min
import org.json.JSONArray

/**
 * Among the methods shown, mode is read only by getDefaultInstance.
 */
open class Codec(private val mode: Int) : Clock, FlagDefaults, TextEncoder, SizeCalculator, LibraryLoader, StackTraceTrimmer {
  override fun now(): Long {
    return System.currentTimeMillis()
  }

  /**
   * Each branch passes mode itself to FlagDefaults; modes 9 and 11 read a long narrowed to Int,
   * which drops its high 32 bits, and any other mode reads a boolean.
   */
  override fun getDefaultInstance(): Any? {
    run {
      return when (mode) {
        3 -> FlagDefaults.booleanFlag(3)
        4 -> FlagDefaults.booleanFlag(4)
        5 -> FlagDefaults.booleanFlag(5)
        6 -> FlagDefaults.booleanFlag(6)
        7 -> FlagDefaults.booleanFlag(7)
        8 -> FlagDefaults.booleanFlag(8)
        9 -> FlagDefaults.longFlag(9).toInt()
        10 -> FlagDefaults.booleanFlag(10)
        11 -> FlagDefaults.longFlag(11).toInt()
        12 -> FlagDefaults.booleanFlag(12)
        13 -> FlagDefaults.booleanFlag(13)
        14 -> FlagDefaults.booleanFlag(14)
        else -> FlagDefaults.booleanFlag(mode)
      }
    }
  }

  /**
   * Maps the token to a fixed placeholder in ReplacementRegistry.replacements; the inner block
   * locks the same monitor again, which JVM monitors allow.
   */
  open fun removeAccessToken(accessToken: String) {
    synchronized(this) {
      LoggingSettings.isEnabled(LoggingBehavior.INCLUDE_ACCESS_TOKENS)
      synchronized(this) {
        ReplacementRegistry.replacements.put(accessToken, "ACCESS_TOKEN_REMOVED")
      }
    }
  }

  override fun loadLibrary(str: String): Boolean {
    return SoLoader.loadLibrary(str)
  }

  /**
   * Any argument that is not a SizedEntry throws ClassCastException.
   */
  override fun sizeOf(o: Any): Int {
    return (o as SizedEntry).sizeInBytes()
  }

  /**
   * Traces of up to 1024 elements are returned as they are; a 1500-element trace keeps indices 0
   * to 511 and 988 to 1499.
   */
  override fun trimStackTrace(
    stackTraceElementArr: Array<StackTraceElement>
  ): Array<StackTraceElement> {
    val maximumHalfSize = 512
    if (stackTraceElementArr.size <= maximumHalfSize * 2) {
      return stackTraceElementArr
    }
    // Keep the first and the last half of the trace
    val firstHalf = arrayOfNulls<StackTraceElement>(1024)
    // The two copies fill all 1024 slots, so no null remains when the array is cast back below.
    System.arraycopy(stackTraceElementArr, 0, firstHalf, 0, maximumHalfSize)
    System.arraycopy(
      stackTraceElementArr,
      stackTraceElementArr.size - maximumHalfSize,
      firstHalf,
      maximumHalfSize,
      maximumHalfSize
    )
    @Suppress("UNCHECKED_CAST")
    return firstHalf as Array<StackTraceElement>
  }

  /**
   * encode compares G_2.D's result with this value to decide whether to stay in this encoding.
   */
  open fun getFlag(): Int {
    return 1
  }

  /**
   * Appends the values for one character and returns how many it appended: space gives 3, digit
   * '0' gives 4, 'A' gives 14, '!' gives 1 then 0, ':' gives 1 then 15, 'i' gives 2 then 9. Every
   * appended value lies between 0 and 39.
   */
  open fun encodeChar(c: Char, sb: StringBuilder): Int {
    if (c == ' ') {
      sb.append('\u0003')
      return 1
    }
    if (c >= '0' && c <= '9') {
      sb.append(c - 44)
      return 1
    }
    if (c >= 'A' && c <= 'Z') {
      sb.append((c - 'A' + 14).toChar())
      return 1
    }
    if (c < ' ') {
      sb.append('\u0000')
      sb.append(c)
      return 2
    }
    if (c <= '/') {
      sb.append('\u0001')
      sb.append(c - 33)
      return 2
    }
    if (c <= '@') {
      sb.append('\u0001')
      sb.append(c - 58 + 15)
      return 2
    }
    if (c <= '_') {
      sb.append('\u0001')
      sb.append(c - 91 + 22)
      return 2
    }
    if (c <= '\u007F') {
      sb.append('\u0002')
      sb.append(c - 96)
      return 2
    }
    // Characters above 127 get the two-value prefix, then c minus 128 is encoded; for example 233
    // becomes 1, 30, 2, 9 and the method returns 4.
    sb.append("\u0001\u001E")
    return 2 + encodeChar(c - 128, sb)
  }

  /**
   * Advances context.position for each character it consumes and leaves the packed output in
   * context.output, or hands leftovers back by moving the position backwards.
   */
  override fun encode(context: EncodingContext) {
    val buffer = StringBuilder()
    while (context.hasMore()) {
      val c = context.currentChar()
      context.position++
      var newMode = encodeChar(c, buffer)
      // Position counts the output characters after every complete triplet is packed: an output of
      // 10 and a buffer of 7 give 10 + 2·2 = 14.
      val pos = context.output.length + (buffer.length / 3 shl 1)
      context.updateCapacity(pos)
      val available = context.capacityInfo!!.dataCapacity - pos
      // At end of input, trailing values are removed and context.position is stepped back, so the
      // removed characters are read again later; clearing capacityInfo forces finish to recompute
      // it.
      if (!context.hasMore()) {
        // Drop trailing characters that do not fit the remaining capacity
        val removed = StringBuilder()
        if (buffer.length % 3 == 2 && (available < 2 || available > 2)) {
          val length = buffer.length
          buffer.delete(length - newMode, length)
          context.position--
          newMode = encodeChar(context.currentChar(), removed)
          context.capacityInfo = null
        }
        while (buffer.length % 3 == 1 && (newMode <= 3 && available != 1 || newMode > 3)) {
          val length = buffer.length
          buffer.delete(length - newMode, length)
          context.position--
          newMode = encodeChar(context.currentChar(), removed)
          context.capacityInfo = null
        }
        break
      }
      // G_2.D is only asked at triplet boundaries, so a mode switch never splits a packed pair.
      if (buffer.length % 3 != 0) {
        continue
      }
      val position = context.position
      val flag = getFlag()
      if (G_2.D(context.message, position, flag) != getFlag()) {
        context.nextMode = 0
        break
      }
    }
    finish(context, buffer)
  }

  /**
   * Packs every complete triplet, chooses the ending from the leftover count (0, 1 or 2) and
   * always resets nextMode to 0.
   */
  open fun finish(context: EncodingContext, buffer: StringBuilder) {
    var pos: Int = buffer.length / 3 shl 1
    val version: Int = buffer.length % 3
    pos += context.output.length
    context.updateCapacity(pos)
    val available: Int = context.capacityInfo!!.dataCapacity - pos
    when (version) {
      2 -> {
        // A single 0 value completes the last triplet.
        buffer.append('\u0000')
        if (buffer.length >= 3) {
          do {
            emitTriplet(context, buffer)
          } while (buffer.length >= 3)
        }
        if (context.hasMore()) {
          context.writeCodeword('\u00FE')
        }
      }
      1 -> {
        // A leftover single value is only accepted when exactly one output slot remains; it is not
        // packed, and position-- hands its character back.
        if (available != 1) {
          throw IllegalStateException("Unexpected case. Please report!")
        }
        if (buffer.length >= 3) {
          do {
            emitTriplet(context, buffer)
          } while (buffer.length >= 3)
        }
        if (context.hasMore()) {
          context.writeCodeword('\u00FE')
        }
        context.position--
      }
      0 -> {
        if (buffer.length >= 3) {
          do {
            emitTriplet(context, buffer)
          } while (buffer.length >= 3)
        }
        // 0xFE is written when output space remains or input continues, which marks the end of
        // this encoding.
        if (available > 0 || context.hasMore()) {
          context.writeCodeword('\u00FE')
        }
      }
    }
    context.nextMode = 0
  }

  companion object {
    @JvmField
    var instance: Codec? = null

    /**
     * The SDK key strings stay encrypted: no decoder is written, so this yields null and the caller
     * takes its own "invalid key and app ID" branch.
     */
    @JvmStatic
    fun decrypt(data: String, key: ByteArray): String? = null

    /**
     * Wraps the text in a TextBuffer because PathParser reads from that type.
     */
    @JvmStatic
    fun parseUrl(
      path: String,
      allowFragment: Boolean
    ): FilePath {
      val result = TextBuffer()
      result.writeText(path)
      return PathParser.parse(result, allowFragment)
    }

    @JvmStatic
    fun fromFile(file: File): FilePath {
      // The path is the File's string form, and fragments are not allowed.
      val variables = file.toString()
      return parseUrl(variables, false)
    }

    @JvmStatic
    fun scrollEventName(type: ScrollEventType): String = when (type.ordinal) {
      0 -> "topScrollBeginDrag"
      1 -> "topScrollEndDrag"
      2 -> "topScroll"
      3 -> "topMomentumScrollBegin"
      4 -> "topMomentumScrollEnd"
      else -> throw UnexpectedBranchException(0)
    }

    @JvmStatic
    fun logInfo(
      behavior: LoggingBehavior,
      tag: String,
      string: String
    ) {
      logMessage(behavior, tag, string)
    }

    @JvmStatic
    fun logFormat(
      behavior: LoggingBehavior,
      tag: String,
      format: String,
      vararg args: Any?
    ) {
      LoggingSettings.isEnabled(behavior)
    }

    @JvmStatic
    fun logMessage(
      behavior: LoggingBehavior,
      tag: String,
      string: String
    ) {
      LoggingSettings.isEnabled(behavior)
    }

    @JvmStatic
    fun uploadCrashReports() {
      // Nothing is read or sent while SdkGuard reports the SDK disabled; a missing directory or a
      // failed listing leads to an empty list.
      if (SdkGuard.isDisabled()) {
        return
      }
      val directory = ReportStore.getReportsDirectory()
      val files: Array<File> = if (directory == null) {
        emptyArray()
      } else {
        directory.listFiles(FileNameFilter(3)) ?: emptyArray()
      }
      val reports = files.map { ReportParser.parse(it) }
      val validReports = reports.filter { it.isValid() }
      // Only reports that parse as valid are kept, ordered by ItemComparator(4), and the first
      // five go into the array.
      val sortedReports = validReports.sortedWith(ItemComparator(4))
      // At most five reports are sent
      val array = JSONArray()
      for (i in 0 until min(sortedReports.size, 5)) {
        array.put(sortedReports[i])
      }
      // The callback receives the whole sorted list, while the array sent holds at most five
      // reports; an empty array is still sent.
      ReportStore.send("crash_reports", array, ReportCallback(1, sortedReports))
    }

    @JvmStatic
    fun emitTriplet(context: EncodingContext, buffer: StringBuilder) {
      // Packs three buffered values into two output characters
      val n: Int = buffer[1].code * 40 + buffer[0].code * 1600 + buffer[2].code + 1
      // With values 14, 15, 16, n = 22400 + 600 + 16 + 1 = 23017, which gives characters 89 and
      // 233; values of at most 39 keep n at 64000 or less, so the first character stays below 256.
      val firstByte: Char = (n / 256).toChar()
      val secondByte: Char = (n % 256).toChar()
      val pair = String(charArrayOf(firstByte, secondByte))
      context.output.append(pair)
      buffer.delete(0, 3)
    }
  }
}
