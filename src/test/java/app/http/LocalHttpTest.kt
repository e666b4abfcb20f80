/*
 * Runs the example module on a free local port, adding one extra allowed origin and an extra route
 * that never ends. Real HTTP/1.1 requests then check how the server guards hosts and origins,
 * turns errors into plain text, limits and parses JSON bodies, tags large answers, streams events
 * and saves uploads. Standard error is redirected into a buffer at start so tests can assert on
 * what was logged. Because one instance and one server serve every test, each test that reads that
 * buffer resets it first. The hanging route reports through leftStream how its flow ended.
 */
package app.http

import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.util.pipeline.Pipeline
import io.ktor.util.pipeline.PipelinePhase
import io.ktor.utils.io.ConnectionClosedException
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandlers
import java.nio.file.Files
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LocalHttpTest {
  /**
   * Binding port 0 and closing the socket at once yields a free port number, though another
   * process could take it before the server binds.
   */
  private val port = ServerSocket(0).use { it.localPort }
  private val uploads = Files.createTempDirectory("uploads-test")
  private val stderr = ByteArrayOutputStream()
  /**
   * Completed by the /api/hang flow with the cause it ended with, or null if it finished normally.
   */
  private val leftStream = CompletableDeferred<Throwable?>()
  /**
   * HTTP/1.1 is fixed so requests go out as plain HTTP/1.1 instead of attempting an HTTP/2
   * upgrade.
   */
  private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
  private lateinit var server: EmbeddedServer<*, *>

  @BeforeAll
  fun start() {
    // Autoflush makes each write to standard error reach the buffer at once.
    System.setErr(PrintStream(stderr, true))
    server = embeddedServer(Netty, port = port, host = "127.0.0.1") {
      exampleModule(port, uploads, setOf("http://app.test:9000"))
      routing {
        get("/api/hang") {
          // Emits one value, then suspends until cancelled, recording the end cause in leftStream.
          val endless = flow { emit(1); awaitCancellation() }.onCompletion { leftStream.complete(it) }
          call.streamFlow(endless) { send("n", it) }
        }
      }
    }.start()
  }

  @AfterAll
  fun stop() = server.stop(100, 1000)

  /**
   * headers is a flat list of name, value, name, value pairs, as HttpRequest.Builder.headers
   * expects, and the answer is awaited for at most 10 seconds.
   */
  private fun call(path: String, vararg headers: String, method: String = "GET", body: String = ""): HttpResponse<String> {
    val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).method(method, BodyPublishers.ofString(body))
    if (headers.isNotEmpty()) request.headers(*headers)
    return client.sendAsync(request.build(), BodyHandlers.ofString()).get(10, TimeUnit.SECONDS)
  }

  private fun assertAnswer(status: Int, body: String, answer: HttpResponse<String>) {
    // Comparing a pair makes a single failure message show both the status and the body.
    assertEquals(status to body, answer.statusCode() to answer.body())
  }

  private fun HttpResponse<String>.header(name: String) = headers().firstValue(name).orElse(null)

  @Test
  fun `the guard refuses foreign hosts and api origins and sets default headers`() {
    // A Host other than the server's own is refused on both API and page paths.
    for (path in listOf("/api/items", "/page")) assertAnswer(403, "Host rejected", call(path, "Host", "evil.test:$port"))
    // The extra origin is accepted both as Host and as Origin.
    assertEquals(200, call("/api/items", "Host", "app.test:9000", "Origin", "http://app.test:9000").statusCode())
    stderr.reset()
    repeat(2) { assertAnswer(403, "Origin rejected", call("/api/items", "Origin", "http://evil.test")) }
    // Splitting on the log message counts its occurrences, so two refused requests must log it
    // exactly once.
    assertEquals(1, stderr.toString().split("Refused requests from a page at http://evil.test").size - 1)
    // Origin is checked only on API paths, so the page answers 200 and still carries the default
    // nosniff and no-store headers.
    val page = call("/page", "Origin", "http://evil.test")
    assertEquals(200, page.statusCode())
    assertEquals(listOf("nosniff"), page.headers().allValues("X-Content-Type-Options"))
    assertEquals(listOf("no-store"), page.headers().allValues("Cache-Control"))
  }

  @Test
  fun `errors become plain text answers`() {
    stderr.reset()
    assertAnswer(418, "I'm a teapot", call("/api/teapot"))
    assertAnswer(500, "Request failed", call("/api/fail"))
    // An unexpected exception logs method, path, exception class and message, while the client
    // sees only "Request failed".
    assertEquals("Request failed: GET /api/fail: IllegalStateException: boom\n", stderr.toString())
    assertAnswer(400, "Not a number: For input string: \"x\"", call("/api/items?n=x"))
    assertAnswer(404, "Not found", call("/api/nope"))
    assertAnswer(405, "Method not allowed", call("/api/items", method = "DELETE"))
    // The fallback receives the decoded path, so %20 arrives as a space.
    assertAnswer(200, "This is the page at /a page", call("/a%20page"))
    assertAnswer(405, "Pages are read-only", call("/a", method = "POST"))
  }

  /**
   * The returned cancellation's cause chain has depth links ending in ConnectionClosedException;
   * for example, depth 3 gives Cancellation, Runtime, Runtime, ConnectionClosed.
   */
  private fun cancelledByClosedConnection(depth: Int): CancellationException {
    var cause: Throwable = ConnectionClosedException()
    repeat(depth - 1) { cause = RuntimeException(cause) }
    return CancellationException().apply { initCause(cause) }
  }

  @Test
  fun `only a closed connection ends a cancelled call quietly`() {
    // The closed connection is found eight causes deep but not nine, so isConnectionClosed
    // searches only a bounded chain.
    assertTrue(cancelledByClosedConnection(8).isConnectionClosed())
    assertFalse(cancelledByClosedConnection(9).isConnectionClosed())
    val before = PipelinePhase("Before")
    val work = PipelinePhase("Work")
    // A bare two-phase pipeline reproduces the server setup, with the handler in the earlier phase
    // and the failure thrown in the later one.
    fun runCancelled(error: CancellationException) = runBlocking {
      val pipeline = Pipeline<Unit, Unit>(before, work)
      installAbandonedCallHandler(pipeline, before)
      pipeline.intercept(work) { throw error }
      pipeline.execute(Unit, Unit)
    }
    // Returns normally, because a cancellation caused by a closed connection is swallowed.
    runCancelled(cancelledByClosedConnection(1))
    // Any other cancellation still propagates.
    assertThrows(CancellationException::class.java) { runCancelled(CancellationException("other")) }
  }

  @Test
  fun `a client that leaves a stream ends the call quietly`() {
    stderr.reset()
    // A raw socket lets the test drop the connection in the middle of the stream.
    Socket("127.0.0.1", port).use { socket ->
      socket.getOutputStream().write("GET /api/hang HTTP/1.1\r\nHost: 127.0.0.1:$port\r\n\r\n".toByteArray())
      val lines = socket.getInputStream().bufferedReader()
      // Reading up to the first data line guarantees the flow is running before the socket closes.
      while (lines.readLine() != "data: 1") continue
    }
    // The flow must end by cancellation within five seconds.
    assertTrue(runBlocking { withTimeout(5000) { leftStream.await() } } is CancellationException)
    // The short pause lets any late log from the abandoned call land before standard error is
    // checked.
    Thread.sleep(300)
    assertEquals("", stderr.toString())
  }

  @Test
  fun `json bodies are read under the limit`() {
    // Exactly 64 bytes: 6 for the opening, 56 x characters and 2 for the close. The extra space
    // below makes 65 bytes, which is answered with 413.
    val body = "{\"a\":\"${"x".repeat(56)}\"}"
    assertAnswer(200, body, call("/api/echo", method = "POST", body = body))
    assertAnswer(413, "Request too large", call("/api/echo", method = "POST", body = "$body "))
    for (bad in listOf("", "{")) assertAnswer(400, "Invalid JSON", call("/api/echo", method = "POST", body = bad))
    val wrongType = call("/api/notes", method = "POST", body = """{"count":"many"}""").body()
    // The mapping error's message is passed on, but the answer must stay on a single line.
    assertTrue(wrongType.startsWith("Invalid request: Cannot deserialize") && '\n' !in wrongType, wrongType)
    // A JSON null is well-formed but yields no Note, so it is refused with no detail.
    assertAnswer(400, "Invalid request", call("/api/notes", method = "POST", body = "null"))
  }

  @Test
  fun `json answers revalidate with etags`() {
    val small = call("/api/items")
    assertAnswer(200, """[{"id":0,"name":"item 0"},{"id":1,"name":"item 1"},{"id":2,"name":"item 2"}]""", small)
    // Three items get no ETag, whereas 2000 items do.
    assertEquals(null, small.header("ETag"))
    val large = call("/api/items?n=2000")
    val tag = large.header("ETag")
    assertTrue(tag.matches(Regex("\"[0-9a-f]{32}\"")), tag)
    // Exact, weak, listed and wildcard forms of If-None-Match all produce 304.
    for (asked in listOf(tag, "W/$tag", "\"other\", $tag", "*")) assertEquals(304, call("/api/items?n=2000", "If-None-Match", asked).statusCode())
    val changed = call("/api/items?n=2000", "If-None-Match", "\"other\"")
    assertAnswer(200, large.body(), changed)
    assertEquals(tag, changed.header("ETag"))
    val created = call("/api/notes", method = "POST", body = """{"text":"hi","count":2}""")
    assertAnswer(201, """{"count":2,"text":"hi"}""", created)
    // The created note comes back with 201 and no ETag.
    assertEquals(null, created.header("ETag"))
  }

  @Test
  fun `plain answers carry their status type and bytes`() {
    val answer = call("/api/header", "X-Greeting", "hello")
    assertAnswer(200, "X-Greeting: hello", answer)
    assertEquals("text/plain; charset=utf-8", answer.header("Content-Type"))
  }

  @Test
  fun `events are written as a text event stream`() {
    val events = call("/api/events")
    // The stream starts with an open comment, writes an id line only when an id is given, and ends
    // each event with a blank line.
    assertAnswer(200, ": open\n\nid: 1\nevent: greeting\ndata: {\"text\":\"hello\"}\n\nevent: done\ndata: {\"count\":2}\n\n", events)
    assertEquals(listOf("text/event-stream; charset=utf-8", "private, no-store", "no"), listOf("Content-Type", "Cache-Control", "X-Accel-Buffering").map { events.header(it) })
  }

  @Test
  fun `a slow flow streams with pings and ends with the flow`() {
    val tick = { n: Int -> Regex.escape("event: tick\ndata: {\"n\":$n}\n\n") }
    // Matching the whole body requires at least one ping between ticks and no output after the
    // third tick.
    val pings = "(: ping\n\n)+"
    val body = call("/api/ticks").body()
    assertTrue(Regex(": open\n\n${tick(0)}$pings${tick(1)}$pings${tick(2)}").matches(body), body)
  }

  @Test
  fun `uploads replace the target and leave no temp file`() {
    // The second upload replaces the first, and the bytes field reports the size of the body
    // written.
    assertAnswer(200, "{\"bytes\":5}", call("/api/uploads/a.txt", method = "PUT", body = "first"))
    assertAnswer(200, "{\"bytes\":3}", call("/api/uploads/a.txt", method = "PUT", body = "new"))
    assertEquals("new", Files.readString(uploads.resolve("a.txt")))
    // 4097 bytes is one more than the route's 4096-byte limit.
    assertAnswer(413, "Request too large", call("/api/uploads/b.txt", method = "PUT", body = "x".repeat(4097)))
    assertAnswer(400, "The request has no body.", call("/api/uploads/c.txt", method = "PUT"))
    // Only a.txt remains, so neither the oversized nor the empty upload left a target or a
    // temporary file.
    assertEquals(listOf("a.txt"), Files.list(uploads).use { files -> files.map { it.fileName.toString() }.toList() })
  }
}
