/*
 * Writes Server-Sent Events frames to an output stream: named events carrying JSON data and an
 * optional id, plus comment frames for opening and pinging. Each method is synchronized so that
 * frames from concurrent callers never interleave, and each flushes immediately. send and
 * writePing throw IOException once the coroutine context is inactive.
 */
package app.http

import kotlinx.coroutines.isActive
import tools.jackson.databind.ObjectMapper
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import kotlin.coroutines.CoroutineContext

class SseWriter(
    private val out: OutputStream,
    private val mapper: ObjectMapper,
    private val context: CoroutineContext,
) {
    @Synchronized
    fun send(event: String, data: Any, id: String? = null) {
        if (!context.isActive) {
            throw IOException("Client disconnected")
        }
        val sb = StringBuilder()
        if (id != null) {
            sb.append("id: ").append(id).append('\n')
        }
        sb.append("event: ").append(event).append('\n')
        // The whole JSON goes on one data line, so it relies on the mapper emitting no raw
        // newlines.
        sb.append("data: ").append(mapper.writeValueAsString(data)).append('\n')
        // The blank line ends the event, so the client dispatches it.
        sb.append('\n')
        out.write(sb.toString().toByteArray(StandardCharsets.UTF_8))
        out.flush()
    }

    @Synchronized
    fun writeOpen() {
        // Lines starting with a colon are SSE comments, which clients ignore.
        out.write(": open\n\n".toByteArray(StandardCharsets.UTF_8))
        out.flush()
    }

    @Synchronized
    fun writePing() {
        if (!context.isActive) {
            throw IOException("Client disconnected")
        }
        out.write(": ping\n\n".toByteArray(StandardCharsets.UTF_8))
        out.flush()
    }
}
