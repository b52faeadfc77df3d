/*
 * Sets up the local index tests in a temp folder. It builds a registry of index scopes that knows
 * only the CODE descriptor, a vector server that records request sizes, and an embeddings client
 * that records computed texts. LocalIndexingClient and LocalSearchClient share the registry and
 * the NativeServerManager, so what one writes the other reads. index() runs the whole write
 * sequence for one snapshot, giving each test a ready revision.
 */
package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.index.local.client.NativeServerManager
import ai.grazie.code.indexing.index.local.storage.LocalIndexScopeRegistry
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.client.EmbeddingsClient
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.index.ChunkPosition
import ai.grazie.code.indexing.model.index.ChunkType
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.provider.LLMExecutor
import ai.grazie.code.indexing.types.utils.HashUtils
import org.jetbrains.embark.local.server.stubs.Embeddings
import standin.HashingEmbeddingsClient
import standin.StandInVectorServer
import java.nio.file.Path

/**
 * Vectors have 256 dimensions, and the model id is "hashing"; the registry below is given only
 * this descriptor.
 */
val CODE = IndexDescriptor("code-v1", IndexScope.CODE_BLOCKS, 1, 256, "hashing")

val FILES = mapOf(
    "src/Parser.kt" to "parse json tokens into a syntax tree",
    "src/Http.kt" to "send http request with retry and timeout",
    "docs/notes.md" to "release notes for the http client",
)

/**
 * The cluster id is the path and its content hash is the SHA-256 of the text. Two paths with the
 * same text therefore share a hash, which the reuse-by-content test depends on.
 */
fun cluster(path: String, text: String) = FileClusterDTO(path, HashUtils.stringHash(text), 1, text.length.toLong(), 1)

fun chunk(path: String, text: String, type: ChunkType = ChunkType.CODE_BLOCK) = ItemToIndex(text, ChunkPosition(path, 1, 1), type)

/** The stand-in server, recording the size of every vectors request. */
class RecordingServer(root: Path) : StandInVectorServer(root) {
    // Holds one entry per ensureVectorsPresent call: the number of entities it carried, in call
    // order.
    val batchSizes = mutableListOf<Int>()

    override suspend fun ensureVectorsPresent(request: Embeddings.VectorsPresentRequest): Embeddings.VectorsPresentReply {
        batchSizes += request.entitiesCount
        return super.ensureVectorsPresent(request)
    }
}

/** The stand-in embeddings service, recording every batch of texts it computes. */
class RecordingEmbeddings(private val delegate: EmbeddingsClient = HashingEmbeddingsClient()) : EmbeddingsClient by delegate {
    /**
     * Holds one entry per compute call, in call order; retrieve is delegated without being
     * recorded, so query embeddings never show up here.
     */
    val computed = mutableListOf<List<String>>()

    override suspend fun compute(input: List<String>, dimensions: Int) = delegate.compute(input, dimensions).also { computed += input }
}

/** A registry, the native server and both clients joined as a caller joins them. */
class Fixture(val root: Path, llmExecutor: LLMExecutor? = null) : AutoCloseable {
    val server = RecordingServer(root)
    val native = NativeServerManager(server.target)
    val embeddings = RecordingEmbeddings()
    val registry = LocalIndexScopeRegistry(root, setOf(CODE))
    /**
     * The indexing client gets the recording client wrapped in RetryingEmbeddingsClient, while the
     * search client gets it directly.
     */
    val indexing = LocalIndexingClient(registry, native, RetryingEmbeddingsClient(embeddings))
    /**
     * Without an executor, the search client keeps its own default for llmExecutorProvider.
     */
    val search = if (llmExecutor == null) LocalSearchClient(registry, native, embeddings)
    else LocalSearchClient(registry, native, embeddings, llmExecutorProvider = { llmExecutor })

    /** Indexes [files] as one snapshot, a cluster and a chunk per file. */
    suspend fun index(repo: String, rev: String, files: Map<String, String> = FILES, branches: List<String> = listOf("main"), complete: Boolean = true): Snapshot {
        // SnapshotMatching.resolve picks the largest createdAt, so equal times would leave the
        // newest snapshot ambiguous.
        Thread.sleep(2) // snapshots made one after another get distinct createdAt
        val snapshot = SnapshotExtended(repo, rev, branches)
        val clusters = files.map { (path, text) -> cluster(path, text) }.toSet()
        // Both the cluster count and the new-cluster count equal the file count, and the size is 3
        // KB whatever the files hold.
        indexing.storeSnapshot(CODE, snapshot, clusters.size.toLong(), SnapshotSizeInfo(files.size.toLong(), 3), clusters.size.toLong())
        indexing.storeClusters(CODE, snapshot.asSnapshot(), clusters)
        // Each file's single chunk goes to the cluster named by its path, with one call per
        // cluster.
        files.forEach { (path, text) -> indexing.indexChunks(CODE, snapshot.asSnapshot(), path, listOf(chunk(path, text))) }
        indexing.finalizeClusters(CODE, snapshot.asSnapshot(), clusters)
        // With complete = false the snapshot stays open: it is listed, but not among the completed
        // snapshots.
        if (complete) indexing.finalizeSnapshot(CODE, snapshot.asSnapshot())
        return snapshot.asSnapshot()
    }

    /**
     * Closes in the reverse order of creation: the registry first, then the native manager, then
     * the server it targets.
     */
    override fun close() {
        registry.close()
        native.close()
        server.close()
    }
}
