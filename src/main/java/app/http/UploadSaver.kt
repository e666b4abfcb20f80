/*
 * Copies a request body into a part file beside the target while counting bytes, and renames it
 * over the target only if the body is non-empty and within the limit.
 */
package app.http

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Streams the request body to disk while checking the limit: never holds the whole file
 * in memory and does not trust Content-Length. Writes to a temp file in the same
 * directory, then renames it atomically.
 */
suspend fun saveRequestBody(call: ApplicationCall, targetPath: Path, maxBytes: Long): Long {
    require(maxBytes > 0) { "The limit must be positive." }

    val channel = call.receive<ByteReadChannel>()
    // The part file is created in the target's directory so that the rename below stays on one
    // file system.
    val temp = withContext(Dispatchers.IO) { Files.createTempFile(targetPath.parent, ".upload-", ".part") }

    try {
        var total = 0L
        withContext(Dispatchers.IO) {
            Files.newOutputStream(temp, StandardOpenOption.TRUNCATE_EXISTING).use { out ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val read = channel.readAvailable(buffer, 0, buffer.size)
                    if (read == -1) break
                    total += read
                    // The limit is checked before each write, so at most maxBytes reach disk; with
                    // a limit of 100000, two full 65536-byte reads fail on the second at 131072.
                    if (total > maxBytes) {
                        throw HttpStatusException(HttpStatusCode.PayloadTooLarge.value, "Request too large")
                    }
                    out.write(buffer, 0, read)
                }
            }
        }

        // An empty body is rejected after reading, so the target is left untouched.
        if (total == 0L) {
            throw HttpStatusException(HttpStatusCode.BadRequest.value, "The request has no body.")
        }

        withContext(Dispatchers.IO) {
            // REPLACE_EXISTING overwrites any earlier file at targetPath.
            Files.move(temp, targetPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        }
        return total
    } finally {
        // NonCancellable lets the cleanup run even if the call was cancelled; after a successful
        // move, the temp path is already gone.
        withContext(Dispatchers.IO + NonCancellable) {
            Files.deleteIfExists(temp)
        }
    }
}
