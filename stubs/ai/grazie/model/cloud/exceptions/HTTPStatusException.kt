// Stand-in for the HTTP status exception of the cloud model library, which can't be had here.
package ai.grazie.model.cloud.exceptions

class HTTPStatusException(val status: Int, message: String) : Exception(message) {
    val isServerError: Boolean get() = status in 500..599
}
