/*
 * Text helpers for UI strings: styling spans over argument substrings, resource lookup by name
 * with fallbacks, wrapping `{placeholder}` tokens in caller-supplied HTML tags, and formatting
 * counts and distances for display. `tagAllPlaceholders` and `tagFirstPlaceholder` share the same
 * brace-scanning loop and differ only in how many of the collected names they replace. Each
 * function is independent and keeps no state between calls.
 */
@file:JvmName("TextDecorator")

package com.talrato.placey.util

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import com.talrato.app.log.Logger
import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.ln
import kotlin.math.pow

private val magnitudeSuffixes = charArrayOf('K', 'M', 'B')
private val distanceUnits = arrayOf("m", "km")

fun <T> formatWithTypeface(expr: String, typeface: Int, args: List<T>): CharSequence {
    return applySpans(expr, { listOf(StyleSpan(typeface)) }, args)
}

/**
 * Spans go on the first match of each argument's text at or after the end of the previous match.
 * Arguments are therefore expected in the order they appear in `expr`. `styles` is called once per
 * found argument, so each range gets its own span objects.
 */
fun <T> applySpans(expr: String, styles: () -> List<Any>, args: List<T>): CharSequence {
    val text = SpannableString(expr)
    var offset = 0
    for (arg in args) {
        val value = arg.toString()
        val pos = expr.indexOf(value, offset)
        offset = pos + value.length
        if (pos >= 0) {
            for (style in styles()) {
                text.setSpan(style, pos, offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
    return text
}

fun getMapFilterString(context: Context, name: String): String {
    return try {
        // `getIdentifier` returns 0 for an unknown name, and `getString(0)` then throws; the catch
        // turns that into the raw `name`.
        val resId = context.resources.getIdentifier(
            "map_filter_$name", "string", context.packageName
        )
        context.getString(resId)
    } catch (e: Exception) {
        name
    }
}

fun getFormattedString(context: Context, resName: String, vararg args: Any): String {
    try {
        val resId = context.resources.getIdentifier(resName, "string", context.packageName)
        // A missing resource becomes an exception here. It is logged below and the function
        // returns an empty string, not the name.
        require(resId != 0) { "Can't find resource identifier for $resName" }
        return context.getString(resId, *args)
    } catch (e: Exception) {
        Logger.error("TextDecorator", "Failed to getString($resName) with " + args.contentToString())
        e.printStackTrace()
    }
    return ""
}

/**
 * Returns an HTML string with the placeholders in input text tagged and line breaks
 * turned into `<br>`.
 *
 * @param text  Input text.
 * @param startTag  The tag placed before each placeholder.
 * @param endTag The closing HTML tag.
 * @return The decorated string.
 */
fun tagAllPlaceholders(
    text: String,
    startTag: String,
    endTag: String
): String {
    var string = text
    val placeholders: MutableList<String> = ArrayList()

    // Collects every `{...}` body in order. An unmatched `{` is skipped and scanning continues
    // after it, so "a {b" yields nothing.
    var i = string.indexOf("{")
    while (i != -1) {
        string = string.substring(i + 1)
        val j = string.indexOf("}")
        if (j >= 0) {
            placeholders.add(string.substring(0, j))
            string = string.substring(j + 1)
        }
        i = string.indexOf("{")
    }

    // Each `{name}` becomes `startTag name endTag`, with single spaces around the name, and every
    // occurrence of the same token is replaced.
    return if (placeholders.isEmpty()) {
        text
    } else text
        .replace("{" + placeholders[0] + "}", "$startTag ${placeholders[0]} $endTag")
        .let { s ->
            var tagged = s
            for (index in 0 until placeholders.size) {
                tagged = tagged.replace("{" + placeholders[index] + "}", "$startTag ${placeholders[index]} $endTag")
            }
            tagged
        }
        .replace("\n", "<br>")
}

fun getTaggedString(
    context: Context, resId: Int,
    startTag: String, endTag: String
): String {
    return tagFirstPlaceholder(context.getString(resId), startTag, endTag)
}

/**
 * Returns an HTML string with the first placeholder in input text tagged.
 *
 * @param text  Input text.
 * @param startTag  The tag for the first placeholder.
 * @param endTag The closing HTML to end the tag.
 * @return The decorated string.
 */
fun tagFirstPlaceholder(
    text: String,
    startTag: String,
    endTag: String
): String {
    var string = text
    val placeholders: MutableList<String> = ArrayList()

    // "Hi {name}, {n} left" collects [name, n], but only `{name}` is tagged; `{n}` stays as
    // written.
    var i = string.indexOf("{")
    while (i != -1) {
        string = string.substring(i + 1)
        val j = string.indexOf("}")
        if (j >= 0) {
            placeholders.add(string.substring(0, j))
            string = string.substring(j + 1)
        }
        i = string.indexOf("{")
    }

    return if (placeholders.isEmpty()) {
        text
    } else text.replace("{" + placeholders[0] + "}", "$startTag ${placeholders[0]} $endTag")
}

fun formatThousands(value: Int): String {
    // `%,d` uses the default locale's grouping separator, so 1234567 may print as "1,234,567" or
    // "1.234.567".
    return String.format("%,d", value)
}

fun formatDistance(meters: Double): String {
    var unit = distanceUnits[0]
    val value = when {
        // Anything under one metre, including zero and negatives, shows as "1 m". 42.37 gives
        // "42.4 m", and 1234 gives "1.2 km". DecimalFormat follows the default locale here.
        meters < 1 -> "1"
        meters < 100 -> DecimalFormat("#.#").format(meters)
        else -> {
            unit = distanceUnits[1]
            DecimalFormat("#,##0.#").format(meters / 1000)
        }
    }
    return String.format("%s %s", value, unit)
}

fun formatCompactNumber(value: Int): String {
    // Values below 1000, including negatives, are printed unchanged.
    if (value < 1000) return "$value"

    // The exponent picks the suffix: 1500 gives exp 1 and "1.5K", and 2,500,000 gives exp 2 and
    // "2.5M". Locale.ENGLISH keeps the decimal point a dot.
    val exp = (ln(value.toDouble()) / ln(1000.0)).toInt()
    return String.format(
        Locale.ENGLISH, "%.1f%s", value / 1000.0.pow(exp.toDouble()),
        magnitudeSuffixes[exp - 1]
    )
}
