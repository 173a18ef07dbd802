package com.talrato.placey.util

import android.content.Intent
import android.os.Bundle
import com.talrato.app.util.LocalityUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Debug text of objects, bundles and intents; fragment tags; small checks (user ids, e-mail,
 * version numbers) and the saved place file.
 */
object Dumps {
    private val UID = Regex("^[A-Za-z0-9._]+$")
    private val EMAIL = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

    /** Class name and identity hash, e.g. "PostPage@1a2b3c". */
    @JvmStatic
    fun shortName(o: Any?): String =
        if (o == null) "null" else o.javaClass.simpleName + "@" + Integer.toHexString(System.identityHashCode(o))

    /** The fragment tag and back stack name of an instance: the same for the same instance. */
    @JvmStatic
    fun tagOf(o: Any?): String? = if (o == null) null else shortName(o)

    @JvmStatic
    fun nameOf(o: Any?): String? = tagOf(o)

    @JvmStatic
    fun dumpBundle(b: Bundle?): String {
        if (b == null) return "null"
        return b.keySet().joinToString(", ", "{ ", " }") { "$it: ${format(b.get(it))}" }
    }

    @JvmStatic
    fun bundle(b: Bundle?): String = dumpBundle(b)

    @JvmStatic
    fun dumpIntent(i: Intent?): String {
        if (i == null) return "null"
        return "Intent { action: ${i.action}, data: ${i.data}, flags: 0x${Integer.toHexString(i.flags)}, extras: ${dumpBundle(i.extras)} }"
    }

    @JvmStatic
    fun intent(i: Intent?): String = dumpIntent(i)

    @JvmStatic
    fun toDebugString(i: Intent?): String = dumpIntent(i)

    @JvmStatic
    fun dump(o: Any?): String = format(o)

    @JvmStatic
    fun dumpMap(m: Map<*, *>?): String = format(m)

    @JvmStatic
    fun dumpList(l: Collection<*>?): String = format(l)

    @JvmStatic
    fun format(o: Any?): String = when (o) {
        null -> "null"
        is Bundle -> dumpBundle(o)
        is Intent -> dumpIntent(o)
        is Map<*, *> -> o.entries.joinToString(", ", "{ ", " }") { "${it.key}: ${format(it.value)}" }
        is Collection<*> -> o.joinToString(", ", "[", "]") { format(it) }
        is Array<*> -> o.joinToString(", ", "[", "]") { format(it) }
        else -> o.toString()
    }

    @JvmStatic
    fun <T> indexOf(list: List<T>?, predicate: (T) -> Boolean): Int = list?.indexOfFirst(predicate) ?: -1

    @JvmStatic
    fun getLang(): String = LocalityUtils.getLocaleLanguage()

    /**
     * Compares the first [parts] numbers of two dotted versions ("8.1.18"); a missing or
     * non-numeric part counts as 0. Positive when [a] is newer.
     */
    @JvmStatic
    fun compareVersions(a: String?, b: String?, parts: Int): Int {
        val x = (a ?: "").split('.')
        val y = (b ?: "").split('.')
        for (i in 0 until parts) {
            val p = x.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            val q = y.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            if (p != q) return p.compareTo(q)
        }
        return 0
    }

    /** Letters, digits, '.' and '_' only (checked one character at a time while typing). */
    @JvmStatic
    fun isValidUid(uid: String?): Boolean = uid != null && UID.matches(uid)

    @JvmStatic
    fun isValidUserId(uid: String?): Boolean = isValidUid(uid)

    @JvmStatic
    fun isValidEmail(email: String?): Boolean = email != null && EMAIL.matches(email)

    @JvmStatic
    fun writeGeoInfo(file: File, geoInfo: java.io.Serializable?) {
        file.parentFile?.mkdirs()
        ObjectOutputStream(FileOutputStream(file)).use { it.writeObject(geoInfo) }
    }

    /** The object serialized in [file], or null when it can't be read. */
    @JvmStatic
    fun readObject(file: File): Any? = try {
        FileInputStream(file).use { fis -> ObjectInputStream(fis).use { it.readObject() } }
    } catch (e: Exception) {
        null
    }
}
