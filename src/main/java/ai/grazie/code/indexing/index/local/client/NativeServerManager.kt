/*
 * Holds one plaintext gRPC channel to the native vector server at the given host:port and forwards
 * each suspend call unchanged to the coroutine stub over it, so callers deal only in the generated
 * request and reply messages. The channel lives as long as this object and is shut down by close.
 */
package ai.grazie.code.indexing.index.local.client

import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import org.jetbrains.embark.local.server.stubs.Embeddings
import org.jetbrains.embark.local.server.stubs.VectorServerGrpcKt
import java.util.concurrent.TimeUnit

/**
 * gRPC client of the native vector server, reached at [target] (`host:port`).
 */
class NativeServerManager(target: String) : AutoCloseable {
    private val channel: ManagedChannel = ManagedChannelBuilder.forTarget(target).usePlaintext().build()
    private val stub = VectorServerGrpcKt.VectorServerCoroutineStub(channel)

    suspend fun startIndexingSession(request: Embeddings.StartRequest): Embeddings.StartReply =
        stub.startIndexingSession(request)

    suspend fun finishIndexingSession(request: Embeddings.FinishRequest): Embeddings.FinishReply =
        stub.finishIndexingSession(request)

    suspend fun ensureVectorsPresent(request: Embeddings.VectorsPresentRequest): Embeddings.VectorsPresentReply =
        stub.ensureVectorsPresent(request)

    suspend fun getStorageStats(request: Embeddings.StatsRequest): Embeddings.StatsReply =
        stub.getStorageStats(request)

    suspend fun searchByVector(request: Embeddings.SearchByVectorRequest): Embeddings.SearchByVectorReply =
        stub.searchByVector(request)

    override fun close() {
        // Lets calls in flight finish, waiting at most five seconds; the wait's result is ignored.
        channel.shutdown().awaitTermination(5, TimeUnit.SECONDS)
    }
}
