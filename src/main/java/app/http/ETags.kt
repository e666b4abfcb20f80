/*
 * Derives quoted ETags from content hashes and matches them against If-None-Match lists.
 */
package app.http

import java.security.MessageDigest
import java.util.HexFormat

object ETags {

    fun makeEtag(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // The first 16 digest bytes become 32 hex characters, which are then wrapped in double
        // quotes.
        return "\"" + HexFormat.of().formatHex(digest, 0, 16) + "\""
    }

    fun matchesIfNoneMatch(header: String, etag: String): Boolean {
        return header
            .split(',')
            .map { it.trim() }
            .any { candidate ->
                candidate == "*" || candidate.removePrefix("W/") == etag
            }
    }
}
