/*
 * Wraps another embeddings client so that compute and retrieve are retried after timeouts, I/O
 * errors and server-side HTTP errors, waiting longer before each retry. Both calls share
 * withRetry, which makes up to maxRetries guarded attempts and then one final unguarded attempt
 * whose failure propagates to the caller.
 */
package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.model.client.EmbeddingsClient
import ai.grazie.code.indexing.model.embedding.Embeddings
import ai.grazie.model.cloud.exceptions.HTTPStatusException

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException

import java.io.IOException

import kotlinx.coroutines.delay

import kotlin.time.Duration.Companion.milliseconds

/**
 * Decorator [EmbeddingsClient] that retries [compute] and [retrieve] calls on timeout, I/O and server-error failures
 * using exponential backoff.
 */
class RetryingEmbeddingsClient(
  private val delegate: EmbeddingsClient,
  private val maxRetries: Int = 3,
  private val initialDelayMs: Long = 5_000,
  private val maxDelayMs: Long = 60_000,
) : EmbeddingsClient {

  companion object {
    private val logger = KotlinLogging.logger {}
  }

  override suspend fun compute(input: List<String>, dimensions: Int): Embeddings =
    withRetry("compute") { delegate.compute(input, dimensions) }

  override suspend fun retrieve(input: List<String>, dimensions: Int): Embeddings =
    withRetry("retrieve") { delegate.retrieve(input, dimensions) }

  /**
   * With the defaults there are four attempts, with waits of 5, 10 and 20 seconds between them.
   * The delay doubles each time but never exceeds maxDelayMs. A non-retryable failure is rethrown
   * at once, and maxRetries 0 means a single attempt.
   */
  private suspend fun <T> withRetry(operation: String, block: suspend () -> T): T {
    var currentDelayMs = initialDelayMs
    repeat(maxRetries) { attempt ->
      try {
        return block()
      } catch (e: Exception) {
        if (!isRetryable(e)) throw e
        logger.warn {
          "Embedding $operation request failed (attempt ${attempt + 1}/$maxRetries): " +
            "${e::class.simpleName}: ${e.message}. Retrying in ${currentDelayMs}ms…"
        }
        delay(currentDelayMs.milliseconds)
        currentDelayMs = (currentDelayMs * 2).coerceAtMost(maxDelayMs)
      }
    }
    // Final attempt; let the exception propagate.
    return block()
  }

  /**
   * Coroutine cancellation is an IllegalStateException, not an IOException, so it is never
   * retried. HTTP errors are retried only when isServerError is true.
   */
  private fun isRetryable(e: Exception): Boolean = when (e) {
    is HttpRequestTimeoutException -> true
    is ConnectTimeoutException -> true
    is IOException -> true
    is HTTPStatusException -> e.isServerError
    else -> false
  }
}
