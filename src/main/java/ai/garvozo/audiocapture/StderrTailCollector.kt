package ai.garvozo.audiocapture

import java.io.InputStream

/**
 * Drains a stderr stream on a daemon thread, echoing each line and keeping a bounded tail for error reports.
 */
class StderrTailCollector(stream: InputStream, label: String) {
    private val lines = ArrayDeque<String>()
    private val thread = Thread({
        try {
            stream.bufferedReader(Charsets.UTF_8).forEachLine { keepLine(label, it) }
        } catch (_: Exception) {
            // Reading stops silently once the stream fails.
        }
    }, "stderr-tail-$label").apply {
        // Daemon, so a stderr that never closes cannot keep the JVM alive.
        isDaemon = true
        start()
    }

    fun tail(): String? {
        // Waits at most 500 ms so late lines can land without blocking indefinitely.
        runCatching { thread.join(500) }
        val snapshot = synchronized(lines) { lines.joinToString("\n") }
        // Holds the last 20 lines, then cut to the last 600 chars; blank yields null.
        return snapshot.takeIf { it.isNotBlank() }?.takeLast(MAX_CHARS)
    }

    private fun keepLine(label: String, line: String) {
        println("[$label] $line")
        synchronized(lines) {
            lines.addLast(line)
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    private companion object {
        const val MAX_LINES = 20
        const val MAX_CHARS = 600
    }
}
