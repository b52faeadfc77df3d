/*
 * Tests RetryingEmbeddingsClient against Flaky, a fake that throws its queued failures one per
 * call and then answers with empty embeddings, counting every call. runTest uses virtual time, so
 * the retry delays pass instantly and currentTime reports their total.
 */
package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.model.client.EmbeddingsClient
import ai.grazie.code.indexing.model.embedding.Embeddings
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test
import java.io.IOException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class RetryingEmbeddingsClientTest {
    /** Fails with each of [failures] in turn, then answers. */
    private class Flaky(vararg failures: Exception) : EmbeddingsClient {
        val pending = ArrayDeque(failures.toList())
        var calls = 0

        override suspend fun compute(input: List<String>, dimensions: Int): Embeddings {
            calls++
            pending.removeFirstOrNull()?.let { throw it }
            return Embeddings(emptyList())
        }

        /**
         * retrieve delegates to compute, so both methods share the failure queue and the call
         * count.
         */
        override suspend fun retrieve(input: List<String>, dimensions: Int) = compute(input, dimensions)
    }

    @Test
    fun `retries I-O and server errors with doubling waits`() = runTest {
        val flaky = Flaky(IOException("reset"), HTTPStatusException(503, "unavailable"))
        RetryingEmbeddingsClient(flaky).retrieve(listOf("q"), 4)
        assertEquals(3, flaky.calls)
        // Two retries after doubling waits add up to 15,000 ms, that is 5,000 + 10,000, so the
        // first wait is 5 s.
        assertEquals(15_000, currentTime)
    }

    @Test
    fun `gives up after the last retry`() = runTest {
        val flaky = Flaky(IOException("1"), IOException("2"), IOException("3"))
        // With maxRetries = 2 there are 1 + 2 = 3 attempts, and the third IOException reaches the
        // caller.
        assertFailsWith<IOException> { RetryingEmbeddingsClient(flaky, maxRetries = 2).compute(listOf("t"), 4) }
        assertEquals(3, flaky.calls)
    }

    @Test
    fun `passes other failures on at once`() = runTest {
        // A 400 client error and a non-I/O exception are each rethrown unchanged after a single
        // call.
        for (failure in listOf(HTTPStatusException(400, "bad request"), IllegalStateException("bug"))) {
            val flaky = Flaky(failure)
            assertEquals(failure, assertFailsWith<Exception> { RetryingEmbeddingsClient(flaky).compute(listOf("t"), 4) })
            assertEquals(1, flaky.calls)
        }
        // No wait happened in any of these cases.
        assertEquals(0, currentTime)
    }
}
