package com.talrato.placey.util

/**
 * Shows SRT-style subtitles by playback position: setLines takes the file's lines (index,
 * "hh:mm:ss,mmm --> hh:mm:ss,mmm", text lines, blank), update(positionMs) picks the line whose
 * span holds the position ("" between lines) and tells the listener when the shown text changes.
 */
class SubtitleController {

    fun interface OnTextChangeListener {
        fun onTextChanged(text: String)
    }

    private class Cue(val start: Long, val end: Long, val text: String)

    private var cues: List<Cue> = emptyList()
    private var shown: String? = null
    private var listener: OnTextChangeListener? = null

    fun setOnTextChangeListener(listener: OnTextChangeListener?) {
        this.listener = listener
    }

    fun setLines(lines: List<String>) {
        val result = ArrayList<Cue>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i].trim()
            val arrow = line.indexOf("-->")
            if (arrow < 0) { i++; continue }
            val start = parseTime(line.substring(0, arrow))
            val end = parseTime(line.substring(arrow + 3))
            val text = StringBuilder()
            i++
            while (i < lines.size && lines[i].isNotBlank()) {
                if (text.isNotEmpty()) text.append('\n')
                text.append(lines[i].trim())
                i++
            }
            if (start != null && end != null) result.add(Cue(start, end, text.toString()))
        }
        cues = result
    }

    fun update(positionMs: Long) {
        val text = cues.firstOrNull { positionMs >= it.start && positionMs < it.end }?.text ?: ""
        if (text != shown) {
            shown = text
            listener?.onTextChanged(text)
        }
    }

    fun clear() {
        cues = emptyList()
        update(0)
    }

    /** "hh:mm:ss,mmm" (or with '.') in ms, null if it is not a time. */
    private fun parseTime(value: String): Long? {
        val parts = value.trim().replace('.', ',').split(':', ',')
        if (parts.size != 4) return null
        val n = parts.map { it.trim().toLongOrNull() ?: return null }
        return ((n[0] * 60 + n[1]) * 60 + n[2]) * 1000 + n[3]
    }
}
