/*
 * Static helpers with no shared state. They parse remote-config and deep-link JSON into records,
 * turn analytics events into Bundles, and decide whether a notification action should be handled.
 * They also apply CSS-style filter lists to Android views, convert SVG length values to pixels,
 * match and escape bytes, derive SHA-1 Base64 cache keys, and assemble type-parameter and
 * type-argument chains for reflection descriptors. Most helpers stand alone; keyToString and
 * keyToList delegate to sha1Base64Key, startsWith delegates to matchesAt, and buildTypeArguments
 * recurses through containing classes.
 */
package app.compat.util

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RenderEffect
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.TextView
import androidx.datastore.preferences.protobuf.ByteString
import app.analytics.AnalyticsEvent
import app.util2.AppUtils as DisplayUtils
import app.graphics.ColorMatrices
import logging.SdkLogger as Logger
import app.remoteconfig.Airis
import app.remoteconfig.Analytics
import app.remoteconfig.RollbarConfig
import com.facebook.cache.common.CacheKey
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.horcrux.svg.SVGLength
import deeplink.DeepLinkRecord
import org.json.JSONObject
import reflect.calls.Caller
import reflect.descriptors.CallableDescriptor
import reflect.descriptors.CapturedTypeParameterDescriptor
import reflect.descriptors.ClassDescriptor
import reflect.descriptors.ConcreteClassDescriptor
import reflect.descriptors.ConstructorDescriptor
import reflect.descriptors.DeclarationDescriptor
import reflect.descriptors.TypeParameterDescriptor
import reflect.errors.ErrorDescriptors
import reflect.inner.ConfigRecord
import reflect.resolve.DescriptorChecks
import reflect.types.TypeList
import reflect.util.CallableUtils
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object AppUtils {
  @JvmStatic
  fun parseConfig(rawJson: String): Analytics {
    // The "airis" and "rollbar" values are themselves JSON strings and are parsed separately. A
    // missing key yields "" from optString, and JSONObject("") throws, so that section falls back
    // to an object with null fields. If rawJson itself is malformed, the outer catch produces
    // Analytics with both sections null.
    val config = try {
      val json = JSONObject(rawJson)

      val airis = json.optString("airis")?.let { rawJson ->
        try {
          val json = JSONObject(rawJson)
          // optLong gives 0 when "aggregation" is missing or not numeric.
          Airis(
            api = json.optString("api"),
            domain = json.optString("domain"),
            aggregation = json.optLong("aggregation")
          )
        } catch (t: Throwable) {
          null
        }
      } ?: Airis(null, null, 0)

      val rollbar = json.optString("rollbar")?.let { rawJson ->
        try {
          val json = JSONObject(rawJson)
          RollbarConfig(
            api = json.optString("api")
          )
        } catch (t: Throwable) {
          null
        }
      } ?: RollbarConfig(null)

      Analytics(
        airis = airis,
        rollbar = rollbar
      )
    } catch (t: Throwable) {
      null
    }

    return config ?: Analytics(
      airis = null,
      rollbar = null
    )
  }

  @JvmStatic
  fun parseDeepLinkRecord(json: String?): DeepLinkRecord? {
    // Null input returns null silently; malformed JSON is logged before returning null.
    if (json == null) {
      return null
    }

    val record = try {
      JSONObject(json)
    } catch (t: Throwable) {
      Logger.instance.error(t, "parse json failed: %s", json)
      return null
    }

    try {
      // getLong and getString throw when "timestamp", "url" or "attribution_window" is missing,
      // and the catch below turns that into a logged null; the tracking params are optional.
      val timestamp = record.getLong("timestamp")
      val url = record.getString("url")
      val params = LinkedHashMap<String, String>()
      // optString returns "" for absent keys, so only tracking params with a non-empty value are
      // copied, in the order DEEP_LINK_TRACK_PARAMS lists them.
      for (key in DeepLinkParams.DEEP_LINK_TRACK_PARAMS) {
        val value = record.optString(key)
        if (value.isNotEmpty()) {
          params[key] = value
        }
      }
      val attributionWindow = record.getLong("attribution_window")

      return DeepLinkRecord(
        timestamp = timestamp,
        parameters = params,
        url = url,
        attributionWindow = attributionWindow
      )
    } catch (t: Throwable) {
      Logger.instance.error(t, "create deep link record from json failed: %s", record)
      return null
    }
  }

  @JvmStatic
  fun toBundles(events: ArrayList<AnalyticsEvent>): ArrayList<Bundle> {
    // Each event keeps only its type and timestamp; list order is preserved and an empty list
    // gives an empty list.
    return ArrayList(events.map { event ->
      Bundle().apply {
        putInt("event_type", event.type)
        putLong("event_timestamp", event.timestamp)
      }
    })
  }

  @JvmStatic
  fun shouldHandleAction(event: String?, data: Bundle?): Boolean {
    when (event) {
      "actionClicked" -> {
        return data?.getBoolean("sharePhoneNumber") == true ||
          data?.getBoolean("shareEmail") == true ||
          !(data?.getString("deepLink")?.let { deepLink ->
            val uri = Uri.parse(deepLink)
            when (uri?.host) {
              "next", "prev", "dismiss" -> true
              else -> false
            }
          } ?: false)
      }

      "notification_clicked" -> {
        // Notification clicks are handled whatever the data; any other event, including null, is
        // not.
        return true
      }

      else -> {
        return false
      }
    }
  }

  @JvmStatic
  fun applyFilters(view: View, filters: ReadableArray?, hardwareAccelerated: Boolean?) {
    // Clearing the previous RenderEffect first means an earlier effect does not linger when the
    // new list takes the paint path or is null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      view.setRenderEffect(null)
    }

    var paint: Paint? = null
    if (filters != null) {
      // blur and dropShadow can only be drawn with a RenderEffect
      val needsRenderEffect = filters.size() == 0 ||
        (0 until filters.size()).any { index ->
          when (filters.getMap(index)!!.entryIterator.next().key) {
            "blur", "dropShadow" -> true
            else -> false
          }
        }

      // An empty list also lands here: the loop runs zero times and the effect stays null. Below
      // API 31 this branch applies nothing, so blur and dropShadow lists leave the view
      // unfiltered.
      if (needsRenderEffect) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // Each new effect takes the chain built so far as its input, so list order is
          // application order.
          var filter: RenderEffect? = null
          for (index in 0 until filters.size()) {
            val entry = checkNotNull(filters.getMap(index)).entryIterator.next()
            val name = entry.key
            val value = entry.value
            when (name) {
              "blur" -> {
                val amount = (value as Double).toFloat()
                if (amount <= 0.5f) {
                  filter = null
                } else {
                  val radius = DisplayUtils.dpToPx(amount)
                  // Pixel radius becomes a sigma; if dpToPx returns 20, sigma = (20 - 0.5) /
                  // 0.57735 ≈ 33.78. The 0.5 guard keeps sigma non-negative.
                  val sigma = if (radius > 0.5f) (radius - 0.5f) / 0.57735f else 0.0f
                  filter = if (filter == null) {
                    // DECAL treats pixels outside the bounds as transparent rather than stretching
                    // the edge.
                    RenderEffect.createBlurEffect(sigma, sigma, Shader.TileMode.DECAL)
                  } else {
                    RenderEffect.createBlurEffect(sigma, sigma, filter, Shader.TileMode.DECAL)
                  }
                }
              }

              "brightness" -> {
                // Scales red, green and blue by the amount and leaves alpha alone, so 1.0 leaves
                // colors unchanged.
                val matrix = ColorMatrix()
                (value as Double).toFloat().let { amount ->
                  matrix.setScale(amount, amount, amount, 1.0f)
                }
                filter = ColorMatrices.chainEffect(matrix, filter)
              }

              "contrast" -> {
                filter = ColorMatrices.chainEffect(ColorMatrices.contrastMatrix((value as Double).toFloat()), filter)
              }

              "dropShadow" -> {
                // offsetX and offsetY are required, because getDouble fails without them; color
                // defaults to black and standardDeviation to zero.
                val filterValues = value as ReadableMap
                val offsetX = DisplayUtils.dpToPx(filterValues.getDouble("offsetX").toFloat())
                val offsetY = DisplayUtils.dpToPx(filterValues.getDouble("offsetY").toFloat())
                val color = if (filterValues.hasKey("color")) {
                  filterValues.getInt("color")
                } else {
                  Color.BLACK
                }
                val standardDeviation = if (filterValues.hasKey("standardDeviation")) {
                  DisplayUtils.dpToPx(filterValues.getDouble("standardDeviation").toFloat())
                } else {
                  0.0f
                }

                // Uses the same sigma formula as blur; a deviation of 0.5 px or less gives an
                // unblurred shadow.
                val sigma = if (standardDeviation <= 0.5f) {
                  0.0f
                } else {
                  (standardDeviation - 0.5f) / 0.57735f
                }

                val shadow: RenderEffect
                val content: RenderEffect
                // The effect named shadow is the unshifted input, and the one named content is the
                // shifted copy that becomes the visible shadow.
                if (filter == null) {
                  shadow = RenderEffect.createOffsetEffect(0.0f, 0.0f)
                  content = RenderEffect.createOffsetEffect(offsetX, offsetY)
                } else {
                  shadow = RenderEffect.createOffsetEffect(0.0f, 0.0f, filter)
                  content = RenderEffect.createOffsetEffect(offsetX, offsetY, filter)
                }

                // SRC_IN keeps each pixel's alpha but replaces its color, turning the shifted copy
                // into a solid silhouette.
                val colored = RenderEffect.createColorFilterEffect(
                  BlendModeColorFilter(color, BlendMode.SRC_IN),
                  content
                )

                // The blurred silhouette is the destination and the unshifted input is drawn over
                // it with SRC_OVER, so the shadow sits behind the content.
                filter = RenderEffect.createBlendModeEffect(
                  RenderEffect.createBlurEffect(sigma, sigma, colored, Shader.TileMode.DECAL),
                  shadow,
                  BlendMode.SRC_OVER
                )
              }

              "grayscale" -> {
                filter = ColorMatrices.chainEffect(ColorMatrices.grayscaleMatrix((value as Double).toFloat()), filter)
              }

              "hueRotate" -> {
                filter = ColorMatrices.chainEffect(ColorMatrices.hueRotateMatrix((value as Double).toFloat()), filter)
              }

              "invert" -> {
                filter = ColorMatrices.chainEffect(ColorMatrices.invertMatrix((value as Double).toFloat()), filter)
              }

              "opacity" -> {
                // Scales only alpha, so 0.5 halves opacity and leaves the colors untouched.
                val matrix = ColorMatrix()
                (value as Double).toFloat().let { amount ->
                  matrix.setScale(1.0f, 1.0f, 1.0f, amount)
                }
                filter = ColorMatrices.chainEffect(matrix, filter)
              }

              "saturate" -> {
                // setSaturation(0) yields grayscale; 1 leaves colors unchanged.
                val matrix = ColorMatrix()
                (value as Double).toFloat().let { amount ->
                  matrix.setSaturation(amount)
                }
                filter = ColorMatrices.chainEffect(matrix, filter)
              }

              "sepia" -> {
                filter = ColorMatrices.chainEffect(ColorMatrices.sepiaMatrix((value as Double).toFloat()), filter)
              }

              else -> {
                // An unknown name aborts the whole call: the render effect stays cleared and the
                // layer type below is never updated.
                throw IllegalArgumentException("Invalid filter name: $name")
              }
            }
          }

          // The chain is attached only here; paint stays null, so the layer type below depends on
          // hardwareAccelerated.
          view.setRenderEffect(filter)
        }
      } else {
        // This color-only path works at every API level and composes all filters into one matrix.
        val matrix = ColorMatrix()
        val paint2 = Paint()
        for (index in 0 until filters.size()) {
          val entry = checkNotNull(filters.getMap(index)).entryIterator.next()
          val name = entry.key
          val value = entry.value
          when (name) {
            "brightness" -> {
              ColorMatrix().let { matrix2 ->
                (value as Double).toFloat().let { amount ->
                  matrix2.setScale(amount, amount, amount, 1.0f)
                }
                // preConcat sets matrix = matrix × matrix2, so a later list entry acts on the
                // color before earlier ones; for [brightness, opacity], opacity is applied first.
                matrix.preConcat(matrix2)
              }
            }

            "contrast" -> {
              ColorMatrices.contrastMatrix((value as Double).toFloat()).let { matrix2 ->
                matrix.preConcat(matrix2)
              }
            }

            "grayscale" -> {
              ColorMatrices.grayscaleMatrix((value as Double).toFloat()).let { matrix2 ->
                matrix.preConcat(matrix2)
              }
            }

            "hueRotate" -> {
              ColorMatrices.hueRotateMatrix((value as Double).toFloat()).let { matrix2 ->
                matrix.preConcat(matrix2)
              }
            }

            "invert" -> {
              ColorMatrices.invertMatrix((value as Double).toFloat()).let { matrix2 ->
                matrix.preConcat(matrix2)
              }
            }

            "opacity" -> {
              ColorMatrix().let { matrix2 ->
                (value as Double).toFloat().let { amount ->
                  matrix2.setScale(1.0f, 1.0f, 1.0f, amount)
                }
                matrix.preConcat(matrix2)
              }
            }

            "saturate" -> {
              ColorMatrix().let { matrix2 ->
                (value as Double).toFloat().let { amount ->
                  matrix2.setSaturation(amount)
                }
                matrix.preConcat(matrix2)
              }
            }

            "sepia" -> {
              ColorMatrices.sepiaMatrix((value as Double).toFloat()).let { matrix2 ->
                matrix.preConcat(matrix2)
              }
            }

            else -> {
              // As above, an unknown name throws before any paint or layer type is set.
              throw IllegalArgumentException("Invalid color matrix filter: $name")
            }
          }
        }

        // One ColorMatrixColorFilter on the layer paint applies every composed color filter in a
        // single pass.
        paint2.colorFilter = ColorMatrixColorFilter(matrix)
        paint = paint2
      }
    }

    // Without a paint (null list, empty list or RenderEffect path), the layer is hardware only
    // when hardwareAccelerated is true; null counts as false. The paint path always forces a
    // hardware layer.
    if (paint == null) {
      view.setLayerType(
        if (hardwareAccelerated == true) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_NONE,
        null
      )
    } else {
      view.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
    }
  }

  @JvmStatic
  fun matchesAt(byteArray: ByteArray, offset: Int, pattern: ByteArray): Boolean {
    // The bound check precedes every read, so matching never runs past the end. With a 10-byte
    // array and a 3-byte pattern, offset 7 is checked and offset 8 returns false. An empty pattern
    // matches at any offset up to the array size.
    if (offset + pattern.size <= byteArray.size) {
      for (index in 0 until pattern.size) {
        if (byteArray[offset + index] != pattern[index]) {
          return false
        }
      }
      return true
    }
    return false
  }

  @JvmStatic
  fun startsWith(byteArray: ByteArray, pattern: ByteArray): Boolean {
    // Prefix test; an empty pattern always returns true.
    return matchesAt(byteArray, 0, pattern)
  }

  @JvmStatic
  fun toAsciiBytes(value: String): ByteArray {
    try {
      // Characters outside ASCII are written as the charset's replacement byte rather than
      // failing.
      val charset: Charset = Charset.forName("ASCII")
      return value.toByteArray(charset)
    } catch (e: UnsupportedEncodingException) {
      throw RuntimeException("ASCII not found!", e)
    }
  }

  @JvmStatic
  fun getAllTypeParameters(klass: ClassDescriptor): List<TypeParameterDescriptor> {
    val selfParameters = klass.declaredTypeParameters
    if (!klass.isInner && klass.containingDeclaration !is CallableDescriptor) {
      return selfParameters
    }

    // enclosing declarations, starting with the direct container
    val parents = generateSequence<DeclarationDescriptor>(klass) { it.containingDeclaration }.drop(1)

    // takeWhile stops at the first non-callable container, so only the unbroken run of directly
    // enclosing functions contributes; constructors in that run are skipped.
    val functionParameters = parents
      .takeWhile { it is CallableDescriptor }
      .filter { it !is ConstructorDescriptor }
      .flatMap { (it as CallableDescriptor).typeParameters.asSequence() }
      .toList()

    // Takes the first concrete class anywhere up the chain, even past intervening non-callables,
    // and only that class's own type-constructor parameters.
    val outerClassParameters = parents
      .filterIsInstance<ConcreteClassDescriptor>()
      .firstOrNull()
      ?.typeConstructor
      ?.parameters
      .orEmpty()

    // When nothing is captured, such as an inner class of a non-generic outer, the declared list
    // is returned unchanged.
    if (functionParameters.isEmpty() && outerClassParameters.isEmpty()) {
      return klass.declaredTypeParameters
    }

    // The order is own parameters, then function parameters, then outer-class parameters; each
    // wrapper receives klass and the count of own parameters.
    return selfParameters + (functionParameters + outerClassParameters).map { typeParameter ->
      CapturedTypeParameterDescriptor(typeParameter, klass, selfParameters.size)
    }
  }

  @JvmStatic
  fun checkArgumentCount(callable: Caller, args: Array<Any?>) {
    if (CallableUtils.arity(callable) != args.size) {
      throw IllegalArgumentException("Callable expects ${CallableUtils.arity(callable)} arguments, but ${args.size} were provided.")
    }
  }

  /**
   * Calculates the real size of `scalar` property used in most
   * svg elements.
   *
   * @param length svg property to parse
   * @param relativeTo The number to which percentages refer.
   * @param scale factor used to scale the resulting value
   * @param fontSize double value of current font size
   * @return double value of resulting length(already scaled)
   */
  @JvmStatic
  fun convertSvgLength(length: SVGLength?, relativeTo: Double, scale: Double, fontSize: Double): Double {
    // A null length counts as zero.
    if (length == null) {
      return 0.0
    }

    val number = length.value
    // The case chosen depends on the unit's enum ordinal. Ordinals 6–10 use the same factors
    // parseLength applies to cm, mm, in, pt and pc; ordinal 2 is a percentage of relativeTo and is
    // not scaled; ordinal 4 uses half the font size. Any other ordinal is number × scale. For
    // example, 2 with ordinal 6 and scale 1 gives 70.87.
    val pixels = when (length.unit.ordinal) {
      1, 5 -> {
        number * 1.0 * scale
      }

      2 -> {
        (number / 100.0) * relativeTo
      }

      3 -> {
        number * fontSize * scale
      }

      4 -> {
        number * (fontSize / 2) * scale
      }

      6 -> {
        number * 35.43307 * scale
      }

      7 -> {
        number * 3.543307 * scale
      }

      8 -> {
        number * 90.0 * scale
      }

      9 -> {
        number * 1.25 * scale
      }

      10 -> {
        number * 15.0 * scale
      }

      else -> {
        number * scale
      }
    }

    return pixels + 0.0
  }

  /**
   * Parses length values that are length percentage, number or viewBoxString, pixels, ems,
   * inches, centimeters, millimeters, etc.
   *
   * @param str the string to parse
   * @param relativeTo the number to which percentages refer
   * @param scale factor used to scale the resulting value
   * @param fontSize current font size, used for ems
   * @return parsed value that is relative to the provided logical size.
   */
  @JvmStatic
  fun parseLength(str: String, relativeTo: Double, scale: Double, fontSize: Double): Double {
    val ret: Double
    // Trimming removes every character at or below a space, including control characters.
    var value = str.trim { it <= ' ' }
    val length = value.length
    val lastPosition = length - 1
    if (length == 0 || value == "normal") {
      return 0.0
    }

    // Percentages are taken of relativeTo and are not multiplied by scale, so "50%" of 300 gives
    // 150.
    if (value[lastPosition] == '%') {
      val str = value.substring(0, lastPosition)
      ret = str.toDouble() / 100 * relativeTo
    } else {
      val pos = length - 2
      val symbol: String
      var multiplier = 1.0
      if (pos > 0) {
        symbol = value.substring(pos)
        when (symbol) {
          "cm" -> {
            multiplier = 35.43307
            value = value.substring(0, pos)
          }

          "mm" -> {
            multiplier = 3.543307
            value = value.substring(0, pos)
          }

          "in" -> {
            multiplier = 90.0
            value = value.substring(0, pos)
          }

          "pt" -> {
            multiplier = 1.25
            value = value.substring(0, pos)
          }

          "pc" -> {
            multiplier = 15.0
            value = value.substring(0, pos)
          }

          "em" -> {
            multiplier = fontSize
            value = value.substring(0, pos)
          }

          "px" -> {
            value = value.substring(0, pos)
          }
        }
      }

      // Every non-percent unit is multiplied by scale, em included: "3em" with font size 16 and
      // scale 2 gives 16 × 3 × 2 = 96, and "2cm" with scale 1 gives 70.87.
      ret = multiplier * value.toDouble() * scale
    }
    return ret
  }

  @JvmStatic
  fun readMatrix(readableArray: ReadableArray, matrix: FloatArray, scale: Float): Int {
    val size = readableArray.size()
    if (size != 6) {
      return size
    }

    matrix[0] = readableArray.getDouble(0).toFloat()
    matrix[1] = readableArray.getDouble(2).toFloat()
    matrix[2] = readableArray.getDouble(4).toFloat() * scale
    matrix[3] = readableArray.getDouble(1).toFloat()
    matrix[4] = readableArray.getDouble(3).toFloat()
    matrix[5] = readableArray.getDouble(5).toFloat() * scale
    return 6
  }

  @JvmStatic
  fun keyToString(key: CacheKey): String {
    val base64String: String
    try {
      base64String = sha1Base64Key(key)
    } catch (e: UnsupportedEncodingException) {
      throw RuntimeException(e)
    }
    return base64String
  }

  @JvmStatic
  fun keyToList(key: CacheKey): ArrayList<String> {
    try {
      return ArrayList<String>(1).apply {
        add(sha1Base64Key(key))
      }
    } catch (e: UnsupportedEncodingException) {
      throw RuntimeException(e)
    }
  }

  @JvmStatic
  fun applyInputHintWorkaround(
    info: EditorInfo,
    connection: InputConnection?,
    view: TextView
  ) {
    if (connection != null && info.hintText == null) {
      var parent = view.parent
      while (parent is View) {
        parent = parent.parent
      }
    }
  }

  @JvmStatic
  fun loadClassOrNull(loader: ClassLoader, fqName: String): Class<*>? {
    return try {
      Class.forName(fqName, false, loader)
    } catch (e: ClassNotFoundException) {
      null
    }
  }

  @JvmStatic
  fun buildTypeArguments(typeList: TypeList, descriptor: ClassDescriptor?, offset: Int): ConfigRecord? {
    if (descriptor == null || ErrorDescriptors.isError(descriptor)) {
      return null
    }

    val selfEnd = offset + descriptor.declaredTypeParameters.size
    if (!descriptor.isInner) {
      // A non-inner class consumes every remaining argument; when the count differs from its
      // declared parameters, checkDescriptor is called, but the record is still built.
      if (selfEnd != typeList.arguments.size) {
        DescriptorChecks.checkDescriptor(descriptor)
      }
      return ConfigRecord(descriptor, typeList.arguments.subList(offset, typeList.arguments.size), null)
    } else {
      val selfArguments = typeList.arguments.subList(offset, selfEnd)
      val outerClass = descriptor.containingDeclaration as? ClassDescriptor
      return ConfigRecord(descriptor, selfArguments, buildTypeArguments(typeList, outerClass, selfEnd))
    }
  }

  @JvmStatic
  fun escapeBytes(input: ByteString): String {
    // Produces C-style escapes: quotes, backslash and common control bytes get named escapes,
    // printable ASCII 0x20–0x7E is copied, and everything else becomes a three-digit octal escape.
    // The capacity is only an initial hint, because escapes lengthen the output.
    val builder = StringBuilder(input.size()).apply {
      for (index in 0 until input.size()) {
        // byteAt yields a signed byte, so 0x80 becomes -128 here.
        val b = input.byteAt(index).toInt()
        when (b) {
          '\"'.code -> {
            append("\\\"")
          }

          '\''.code -> {
            append("\\'")
          }

          '\\'.code -> {
            append("\\\\")
          }

          '\u0007'.code -> {
            append("\\a")
          }

          '\b'.code -> {
            append("\\b")
          }

          0x0C -> {
            // Kotlin has no '\f' escape in char literals
            append("\\f")
          }

          '\u000b'.code -> {
            // Kotlin has no '\v' escape in char literals
            append("\\v")
          }

          '\n'.code -> {
            append("\\n")
          }

          '\r'.code -> {
            append("\\r")
          }

          '\t'.code -> {
            append("\\t")
          }

          else -> {
            if (b >= 0x20 && b <= 0x7E) {
              append(b.toChar())
            } else {
              append('\\')
              // The masks keep only the low eight bits despite sign extension, so -128 gives
              // digits 2, 0, 0, written as "\200", and -1 gives "\377".
              append(b.ushr(6).and(3).plus(0x30).toChar())
              append(b.ushr(3).and(7).plus(0x30).toChar())
              append(b.and(7).plus(0x30).toChar())
            }
          }
        }
      }
    }
    return builder.toString()
  }

  @JvmStatic
  fun sha1Base64Key(uriKey: CacheKey): String {
    // The cache key's URI string is hashed as UTF-8, so equal URIs always map to the same key.
    val s = uriKey.uriString
    val bArr: ByteArray = s.toByteArray(Charset.forName("UTF-8"))
    return try {
      val instance = MessageDigest.getInstance("SHA-1")
      instance.update(bArr, 0, bArr.size)
      // The 20-byte digest becomes a 27-character string usable in file names and URLs.
      Base64.encodeToString(instance.digest(), Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    } catch (e: NoSuchAlgorithmException) {
      // A missing SHA-1 algorithm surfaces as an unchecked RuntimeException.
      throw RuntimeException(e)
    }
  }
}
