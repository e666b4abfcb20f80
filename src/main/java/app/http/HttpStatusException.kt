/*
 * Unchecked exception that pairs an HTTP status code with a message.
 */
package app.http

class HttpStatusException(val statusCode: Int, override val message: String) : RuntimeException(message)
