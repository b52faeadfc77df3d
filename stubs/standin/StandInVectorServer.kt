// Stand-in for the native vector server, a separate program that can't be had here. It serves the
// gRPC API of stubs/proto on a localhost port and keeps each storage location's vectors in a file
// `vectors.bin` in the location's folder under its root folder.
package standin

import io.grpc.Server
import io.grpc.Status
import io.grpc.StatusException
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import org.jetbrains.embark.local.server.stubs.Embeddings
import org.jetbrains.embark.local.server.stubs.VectorServerGrpcKt
import org.jetbrains.embark.local.server.stubs.scoredEntry
import org.jetbrains.embark.local.server.stubs.searchByVectorReply
import org.jetbrains.embark.local.server.stubs.statsReply
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.math.sqrt

/**
 * Started on [port] of the loopback address (0 picks a free one); [root] is the registry's root.
 */
open class StandInVectorServer(private val root: Path, port: Int = 0) :
    VectorServerGrpcKt.VectorServerCoroutineImplBase(), AutoCloseable {

    private val server: Server =
        NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            .addService(this).build().start()

    /** The address a NativeServerManager connects to. */
    val target: String get() = "localhost:${server.port}"

    private class Session(val removeUnseenKeys: Boolean) {
        val vectors = ConcurrentHashMap<Long, DoubleArray>()
    }

    private val sessions = ConcurrentHashMap<List<String>, Session>()

    private fun vectorsFile(storage: Embeddings.StorageInfo): Path =
        storage.location.pathList.fold(root) { dir, part -> dir.resolve(part) }.resolve("vectors.bin")

    private fun session(storage: Embeddings.StorageInfo): Session = sessions[storage.location.pathList]
        ?: throw StatusException(Status.FAILED_PRECONDITION.withDescription("No indexing session on ${storage.location.pathList}"))

    override suspend fun startIndexingSession(request: Embeddings.StartRequest): Embeddings.StartReply {
        sessions.computeIfAbsent(request.storage.location.pathList) { Session(request.removeUnseenKeys) }
        return Embeddings.StartReply.getDefaultInstance()
    }

    override suspend fun ensureVectorsPresent(request: Embeddings.VectorsPresentRequest): Embeddings.VectorsPresentReply {
        val session = session(request.storage)
        request.entitiesList.forEach { session.vectors[it.id] = it.vectorList.toDoubleArray() }
        return Embeddings.VectorsPresentReply.getDefaultInstance()
    }

    override suspend fun finishIndexingSession(request: Embeddings.FinishRequest): Embeddings.FinishReply {
        val session = session(request.storage)
        sessions.remove(request.storage.location.pathList)
        val file = vectorsFile(request.storage)
        val kept = if (session.removeUnseenKeys) emptyMap() else read(file)
        write(file, kept + session.vectors)
        return Embeddings.FinishReply.getDefaultInstance()
    }

    override suspend fun getStorageStats(request: Embeddings.StatsRequest): Embeddings.StatsReply {
        val file = vectorsFile(request.storage)
        return statsReply { bytes = if (file.exists()) file.fileSize() else 0L }
    }

    override suspend fun searchByVector(request: Embeddings.SearchByVectorRequest): Embeddings.SearchByVectorReply {
        val query = request.vectorList.toDoubleArray()
        val nearest = read(vectorsFile(request.storage)).entries
            .map { (id, vector) -> id to cosineDistance(query, vector) }
            .sortedBy { it.second }
            .take(request.top)
        return searchByVectorReply {
            results += nearest.map { (id, distance) ->
                scoredEntry {
                    this.id = id
                    this.distance = distance.toFloat()
                }
            }
        }
    }

    override fun close() {
        server.shutdownNow().awaitTermination()
    }

    private fun cosineDistance(a: DoubleArray, b: DoubleArray): Double {
        val dot = a.indices.sumOf { a[it] * b.getOrElse(it) { 0.0 } }
        val norms = sqrt(a.sumOf { it * it }) * sqrt(b.sumOf { it * it })
        return if (norms == 0.0) 1.0 else 1.0 - dot / norms
    }

    private fun read(file: Path): Map<Long, DoubleArray> {
        if (!file.exists()) return emptyMap()
        return DataInputStream(Files.newInputStream(file).buffered()).use { input ->
            buildMap {
                while (true) {
                    val id = try { input.readLong() } catch (e: EOFException) { break }
                    put(id, DoubleArray(input.readInt()) { input.readDouble() })
                }
            }
        }
    }

    private fun write(file: Path, vectors: Map<Long, DoubleArray>) {
        Files.createDirectories(file.parent)
        DataOutputStream(Files.newOutputStream(file).buffered()).use { output ->
            for ((id, vector) in vectors) {
                output.writeLong(id)
                output.writeInt(vector.size)
                vector.forEach(output::writeDouble)
            }
        }
    }
}
