/*
 * Starts a local Netty server that combines the shared install step, an abandoned-call handler and
 * a set of /api routes covering JSON bodies, plain and error answers, event streams, a ticking
 * flow and file uploads. main reads the port, uploads folder and extra origins from its arguments
 * and passes them to exampleModule.
 */
package app.http

import io.ktor.http.HttpMethod
import io.ktor.server.application.Application
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.httpMethod
import io.ktor.server.response.ApplicationSendPipeline
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import tools.jackson.databind.json.JsonMapper

/** An example caller: starts the server with `[port] [uploads folder] [extra allowed origins...]`. */
fun main(args: Array<String>) {
  // A missing port argument falls back to 8080, and a non-numeric one throws NumberFormatException
  // before the server starts.
  val port = args.getOrNull(0)?.toInt() ?: 8080
  // Without a second argument, uploads go to a fresh temporary folder, which is printed so the
  // saved files can be found.
  val uploads = args.getOrNull(1)?.let { Path.of(it) } ?: Files.createTempDirectory("uploads-")
  println("Uploads go to $uploads")
  embeddedServer(Netty, port = port, host = "127.0.0.1") { exampleModule(port, uploads, args.drop(2).toSet()) }.start(wait = true)
}

/**
 * Defaults give Note a no-argument constructor, and the var properties let the JSON mapper set
 * whichever fields the body contains.
 */
class Note(var text: String = "", var count: Int = 0)

fun Application.exampleModule(port: Int, uploads: Path, extraAllowedOrigins: Set<String>) {
  install(
    this, port, JsonMapper(), extraAllowedOrigins,
    statusPages = {
      exception<NumberFormatException> { call, e -> call.respondText(400, "Not a number: ${e.message}") }
    },
    fallback = { call ->
      if (call.request.httpMethod != HttpMethod.Get) throw HttpStatusException(405, "Pages are read-only")
      call.respondText(200, "This is the page at ${call.getDecodedPath()}")
    },
  )
  /**
   * Placing the handler in the send pipeline's Before phase lets a call cancelled by a closed
   * connection end without an error log.
   */
  installAbandonedCallHandler(sendPipeline, ApplicationSendPipeline.Before)
  routing {
    route("/api") {
      // The 64-byte cap admits the test's 64-byte body, and one more byte is answered with 413.
      post("/echo") { call.respondJson(call.receiveJsonNode(64)) }
      post("/notes") { call.respondJson(call.receiveValue(Note::class.java, 1024), 201) }
      get("/items") {
        // An absent or empty n means three items, while a non-number throws NumberFormatException,
        // which the status page turns into a 400 answer.
        val count = call.getQueryParam("n").ifEmpty { "3" }.toInt()
        call.respondJson(List(count) { mapOf("id" to it, "name" to "item $it") })
      }
      get("/header") { call.respondText(200, "X-Greeting: ${call.getHeader("X-Greeting")}") }
      get("/teapot") { throw HttpStatusException(418, "I'm a teapot") }
      get("/fail") { error("boom") }
      get("/events") {
        call.respondEventStream {
          send("greeting", mapOf("text" to "hello"), id = "1")
          send("done", mapOf("count" to 2))
        }
      }
      get("/ticks") {
        val ticks = flow {
          repeat(3) {
            if (it > 0) delay(250)
            emit(it)
          }
        }
        // Ticks come 250 ms apart, so the 100 ms heartbeat writes pings between them, and the
        // stream closes when the flow completes.
        call.streamFlow(ticks, heartbeatMs = 100) { send("tick", mapOf("n" to it)) }
      }
      put("/uploads/{name}") {
        // The body is limited to 4096 bytes, and the returned count is the number of bytes
        // written.
        val bytes = saveRequestBody(call, uploads.resolve(call.parameters["name"]!!), 4096)
        call.respondJson(mapOf("bytes" to bytes))
      }
    }
  }
}
