/*
 * Each call opens an editor and writes with commit(), so the change is on disk before the reply,
 * and the boolean from commit() goes back to Dart. getAll turns the encoded strings back into
 * doubles and lists. Because every write commits at once, the "commit" method only answers true.
 */
package com.talrato.placey

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray

/**
 * Handler of the shared-preferences channel: Flutter's preference values, kept in the
 * "FlutterSharedPreferences" file under the keys Flutter gives (Flutter prefixes them "flutter.").
 * Doubles and string lists have no SharedPreferences type, so they are kept as prefixed strings.
 */
class MethodCallHandlerImpl(context: Context) : MethodChannel.MethodCallHandler {
    private val preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Null for calls without a key, such as getAll and clear.
        val key: String? = call.argument("key")
        val editor = preferences.edit()
        when (call.method) {
            "setBool" -> result.success(editor.putBoolean(key, call.argument<Boolean>("value")!!).commit())
            "setInt" -> {
                // Dart ints arrive as Integer or Long, depending on their size.
                val value: Number = call.argument("value")!!
                // Ints are always stored as longs, so getAll returns them as Long whatever size
                // they had.
                result.success(editor.putLong(key, value.toLong()).commit())
            }
            "setDouble" -> result.success(
                editor.putString(key, DOUBLE_PREFIX + call.argument<Number>("value")!!.toDouble()).commit())
            "setString" -> {
                val value: String = call.argument("value")!!
                // A raw string with a reserved prefix would come back from getAll as a double or a
                // list, so it is refused.
                if (value.startsWith(DOUBLE_PREFIX) || value.startsWith(LIST_PREFIX)) {
                    result.error("StorageError", "The string can't start with a reserved prefix", null)
                } else {
                    result.success(editor.putString(key, value).commit())
                }
            }
            "setStringList" -> result.success(
                editor.putString(key, LIST_PREFIX + JSONArray(call.argument<List<String>>("value")!!)).commit())
            "commit" -> result.success(true)
            "getAll" -> result.success(getAll())
            "remove" -> result.success(editor.remove(key).commit())
            "clear" -> {
                // Removes only the "flutter."-prefixed keys; other entries in the file stay.
                getAll().keys.forEach { editor.remove(it) }
                result.success(editor.commit())
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Keys keep their "flutter." prefix. Values are decoded by prefix: "double:1.5" gives 1.5, and
     * list:["a","b"] gives the list a, b. Other values pass through unchanged.
     */
    private fun getAll(): Map<String, Any?> = preferences.all
        .filterKeys { it.startsWith(FLUTTER_PREFIX) }
        .mapValues { (_, value) ->
            when {
                value is String && value.startsWith(DOUBLE_PREFIX) -> value.substring(DOUBLE_PREFIX.length).toDouble()
                value is String && value.startsWith(LIST_PREFIX) -> JSONArray(value.substring(LIST_PREFIX.length))
                    .let { list -> List(list.length()) { list.getString(it) } }
                else -> value
            }
        }

    companion object {
        private const val FLUTTER_PREFIX = "flutter."
        private const val DOUBLE_PREFIX = "double:"
        private const val LIST_PREFIX = "list:"
    }
}
