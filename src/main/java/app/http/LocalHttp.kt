/*
 * Sets up a Ktor application to answer only local requests. install stores the JSON mapper in
 * application attributes and rejects calls whose Host header, or whose Origin header on api/
 * paths, is not listed. It marks responses no-store and turns exceptions and 404/405 statuses into
 * plain-text replies or hands them to a fallback. The request helpers read a size-capped body into
 * a JSON tree or a typed value through the stored mapper, so install must run before them. The
 * response helpers write JSON with optional ETag revalidation, plain text, or a server-sent event
 * stream, and streamFlow adds heartbeat pings.
 */
package app.http

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.decodeURLPart
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.install
import io.ktor.server.http.HttpRequestLifecycle
import io.ktor.server.http.content.HttpStatusCodeContent
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.plugins.statuspages.StatusPagesConfig
import io.ktor.server.request.header
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondOutputStream
import io.ktor.util.AttributeKey
import io.ktor.util.pipeline.Pipeline
import io.ktor.util.pipeline.PipelinePhase
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ConnectionClosedException
import io.ktor.utils.io.readAvailable
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlin.time.Duration.Companion.milliseconds

/**
 * install stores the mapper under this key and mapper() reads it back; Ktor attribute lookup
 * throws if the key was never put.
 */
private val mapperKey = AttributeKey<ObjectMapper>("local-http-json")
/**
 * Default body cap for receiveValue: 500 * 1024 = 512000 bytes.
 */
private const val DEFAULT_BODY_BYTES = 500 * 1024

fun install(
  application: Application,
  port: Int,
  mapper: ObjectMapper,
  extraAllowedOrigins: Set<String>,
  statusPages: StatusPagesConfig.() -> Unit,
  fallback: suspend (ApplicationCall) -> Unit,
) {
  application.attributes.put(mapperKey, mapper)
  // With cancelCallOnClose, a client disconnect cancels the call's coroutine, and the Setup
  // interceptor below swallows that cancellation.
  application.install(HttpRequestLifecycle) { cancelCallOnClose = true }
  // Calls cancelled because the client went away end quietly.
  application.intercept(ApplicationCallPipeline.Setup) {
    try {
      proceed()
    } catch (e: CancellationException) {
      // Only cancellations with a ConnectionClosedException in their cause chain are swallowed;
      // any other cancellation propagates.
      if (!e.isConnectionClosed()) throw e
    }
  }
  val allowedHosts =
    setOf("127.0.0.1:$port", "localhost:$port") +
      extraAllowedOrigins.map { it.substringAfter("://") }
  val allowedOrigins = setOf("http://127.0.0.1:$port", "http://localhost:$port") + extraAllowedOrigins
  // Shared by all calls and threads, it records origins already warned about.
  val rejectedOrigins = ConcurrentHashMap.newKeySet<String>()
  application.install(
    createApplicationPlugin("LocalRequests") {
      onCallRespond { call, result ->
        val statusCode = result as? HttpStatusCode ?: (result as? HttpStatusCodeContent)?.status
        // 404 and 405 are skipped, and a Cache-Control header already set, such as the one from
        // respondEventStream, is kept.
        if (statusCode != HttpStatusCode.NotFound && statusCode != HttpStatusCode.MethodNotAllowed && !call.response.headers.contains(HttpHeaders.CacheControl)) {
          call.response.header(HttpHeaders.CacheControl, "no-store")
        }
      }
      onCall { call ->
        call.response.header("X-Content-Type-Options", "nosniff")
        val host = call.request.header(HttpHeaders.Host)
        // A request with no Host header passes this check.
        if (host != null && host !in allowedHosts) {
          throw HttpStatusException(HttpStatusCode.Forbidden.value, "Host rejected")
        }
        val origin = call.request.header(HttpHeaders.Origin)
        // The path is decoded and leading slashes are trimmed, so "/api/x" and "//api/x" both
        // count; requests without an Origin header pass.
        if (call.getDecodedPath().trimStart('/').startsWith("api/") && origin != null && origin !in allowedOrigins) {
          // Each refused origin is logged only once.
          if (rejectedOrigins.add(origin)) {
            call.application.environment.log.warn("Refused requests from a page at $origin: this server answers only ${allowedOrigins.sorted().joinToString()}")
          }
          throw HttpStatusException(HttpStatusCode.Forbidden.value, "Origin rejected")
        }
      }
    },
  )
  application.install(StatusPages) {
    // The isCommitted guard avoids starting a second response after one has begun.
    exception<HttpStatusException> { call, e ->
      if (!call.response.isCommitted) call.respondText(e.statusCode, e.message)
    }
    // The caller's handlers are added after the HttpStatusException handler and before the
    // catch-all Exception handler.
    statusPages()
    exception<Exception> { call, e ->
      if (e is CancellationException) throw e
      // IOExceptions get neither a log line nor a reply; other errors are logged with the message
      // cut to 300 characters.
      if (e !is IOException) {
        System.err.println(
          "Request failed: ${call.request.httpMethod.value} ${call.getDecodedPath()}: ${e::class.simpleName}: ${e.message?.take(300)}",
        )
        if (!call.response.isCommitted) call.respondText(HttpStatusCode.InternalServerError.value, "Request failed")
      }
    }
    // Under api/ these statuses get a plain-text reply; other paths go to fallback, and an
    // HttpStatusException thrown there becomes a reply with its own code.
    status(HttpStatusCode.NotFound, HttpStatusCode.MethodNotAllowed) { call, code ->
      if (call.getDecodedPath().trimStart('/').startsWith("api/")) {
        val message = if (code == HttpStatusCode.MethodNotAllowed) "Method not allowed" else "Not found"
        call.respondText(code.value, message)
      } else {
        try {
          fallback(call)
        } catch (e: HttpStatusException) {
          call.respondText(e.statusCode, e.message)
        }
      }
    }
  }
}

/**
 * Applies the same closed-connection swallowing to any pipeline, in a new phase placed right after
 * afterPhase so that it wraps the phases that follow.
 */
fun <S : Any, C : Any> installAbandonedCallHandler(pipeline: Pipeline<S, C>, afterPhase: PipelinePhase) {
  val phase = PipelinePhase("AbandonedCalls")
  pipeline.insertPhaseAfter(afterPhase, phase)
  pipeline.intercept(phase) {
    try {
      proceed()
    } catch (e: CancellationException) {
      if (!e.isConnectionClosed()) throw e
    }
  }
}

// Looks at most eight causes deep for a closed connection.
fun CancellationException.isConnectionClosed() =
  generateSequence(nonSelfCause()) { error -> error.nonSelfCause() }.take(8).any { error -> error is ConnectionClosedException }

/**
 * Returns null when a throwable names itself as its cause, which ends the cause sequence instead
 * of looping.
 */
private fun Throwable.nonSelfCause() = cause?.takeUnless { it === this }

private fun ApplicationCall.mapper() = application.attributes[mapperKey]

fun ApplicationCall.getDecodedPath() = request.path().decodeURLPart()

/**
 * A missing parameter comes back as "", so an absent parameter and an empty one look the same.
 */
fun ApplicationCall.getQueryParam(name: String) = request.queryParameters[name] ?: ""

fun ApplicationCall.getHeader(name: String) = request.header(name)

/**
 * Buffers the whole body in memory; a limit of Int.MAX_VALUE disables the cap and avoids the
 * overflow of limit + 1.
 */
suspend fun ApplicationCall.receiveJsonNode(limit: Int): JsonNode {
  val channel = receive<ByteReadChannel>()
  val output = ByteArrayOutputStream()
  // The buffer holds at most limit + 1 bytes, e.g. limit 100 gives a 101-byte buffer.
  val buffer = ByteArray(if (limit == Int.MAX_VALUE) 8192 else minOf(8192, limit + 1))
  while (true) {
    // Reads at most one byte past the limit so an oversized body is detected.
    val count = channel.readAvailable(buffer, 0, if (limit == Int.MAX_VALUE) buffer.size else minOf(buffer.size, limit + 1 - output.size()))
    if (count == -1) break
    output.write(buffer, 0, count)
    // With limit 100, reading stops after 101 bytes at most, and this check then throws 413.
    if (output.size() > limit) throw HttpStatusException(HttpStatusCode.PayloadTooLarge.value, "Request too large")
  }
  return try {
    // An empty body yields null or a missing node and is rejected like malformed JSON.
    mapper().readTree(output.toByteArray()).takeUnless { it == null || it.isMissingNode } ?: throw HttpStatusException(HttpStatusCode.BadRequest.value, "Invalid JSON")
  } catch (_: Exception) {
    throw HttpStatusException(HttpStatusCode.BadRequest.value, "Invalid JSON")
  }
}

/**
 * Binding errors become 400 with the first line of the error message, up to 200 characters; an
 * HttpStatusException passes through unchanged.
 */
suspend fun <T : Any> ApplicationCall.receiveValue(type: Class<T>, limit: Int = DEFAULT_BODY_BYTES): T {
  val node = receiveJsonNode(limit)
  return try {
    mapper().treeToValue(node, type) ?: throw HttpStatusException(HttpStatusCode.BadRequest.value, "Invalid request")
  } catch (e: HttpStatusException) {
    throw e
  } catch (e: Exception) {
    val reason = e.message?.lineSequence()?.firstOrNull()?.take(200)
    throw HttpStatusException(HttpStatusCode.BadRequest.value, "Invalid request: $reason")
  }
}

suspend fun ApplicationCall.respondJson(value: Any?, status: Int = 200) {
  val bytes = mapper().writeValueAsBytes(value)
  // Only 200 responses to GET take part; bodies of 32768 bytes or more always carry an ETag.
  if (status == HttpStatusCode.OK.value && request.httpMethod == HttpMethod.Get) {
    val requestTag = request.header(HttpHeaders.IfNoneMatch)
    // Small bodies get an ETag only when the client asks to revalidate.
    if (requestTag != null || bytes.size >= 32 * 1024) {
      val tag = ETags.makeEtag(bytes)
      response.header(HttpHeaders.ETag, tag)
      // On a match the reply is a 304 with the ETag header and no body, although the bytes were
      // already serialised.
      if (requestTag != null && ETags.matchesIfNoneMatch(requestTag, tag)) {
        respond(HttpStatusCode.NotModified)
        return
      }
    }
  }
  respondBytesWithType(status, "application/json; charset=utf-8", bytes)
}

suspend fun ApplicationCall.respondText(status: Int, text: String) = respondBytesWithType(status, "text/plain; charset=utf-8", text.toByteArray(Charsets.UTF_8))

suspend fun ApplicationCall.respondBytesWithType(status: Int, contentType: String, bytes: ByteArray) = respondBytes(bytes, ContentType.parse(contentType), HttpStatusCode.fromValue(status))

suspend fun ApplicationCall.respondEventStream(block: suspend SseWriter.() -> Unit) {
  // Disables caching and proxy buffering so that events reach the client as they are written.
  response.header(HttpHeaders.CacheControl, "private, no-store")
  response.header("X-Accel-Buffering", "no")
  val responseMapper = mapper()
  respondOutputStream(ContentType.parse("text/event-stream; charset=utf-8")) {
    // The blocking OutputStream writes run on the IO dispatcher; writeOpen runs before the
    // caller's block.
    withContext(Dispatchers.IO) {
      val writer = SseWriter(this@respondOutputStream, responseMapper, kotlin.coroutines.coroutineContext)
      writer.writeOpen()
      writer.block()
    }
  }
}

suspend fun <T> ApplicationCall.streamFlow(flow: Flow<T>, heartbeatMs: Long = 15_000L, block: SseWriter.(T) -> Unit) =
  respondEventStream {
    val lastWriteAt = AtomicLong(System.nanoTime())
    coroutineScope {
      // Writes a ping whenever nothing was sent for heartbeatMs.
      val ping = launch {
        while (true) {
          // With heartbeatMs 15000 and the last write 4000 ms ago, the loop waits 11000 ms and
          // then re-checks, because block may have written during the wait; a negative delay
          // returns at once.
          val idle = (System.nanoTime() - lastWriteAt.get()) / 1_000_000
          delay((heartbeatMs - idle).milliseconds)
          if ((System.nanoTime() - lastWriteAt.get()) / 1_000_000 >= heartbeatMs) {
            writePing()
            lastWriteAt.set(System.nanoTime())
          }
        }
      }
      flow.collect {
        block(it)
        lastWriteAt.set(System.nanoTime())
      }
      // The ping loop never ends by itself, and coroutineScope would wait for it forever without
      // this cancel.
      ping.cancel()
    }
  }
