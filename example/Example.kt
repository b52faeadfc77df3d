/*
 * Reads every regular file under the folder named by the first argument, makes each file one
 * cluster keyed by its relative path, splits its text into chunks of CHUNK_LINES lines and indexes
 * them as one snapshot in a temporary local index, then searches with the remaining arguments as
 * the query and prints the hits. The indexing calls run in the order storeSnapshot, storeClusters,
 * indexChunks per file, finalizeClusters, finalizeSnapshot, and the search only follows them. The
 * server, the gRPC client and the registry sit in nested use blocks, so they close in reverse
 * order before the temporary folder is deleted.
 */
package example

import ai.grazie.code.indexing.index.local.LocalIndexingClient
import ai.grazie.code.indexing.index.local.LocalSearchClient
import ai.grazie.code.indexing.index.local.RetryingEmbeddingsClient
import ai.grazie.code.indexing.index.local.client.NativeServerManager
import ai.grazie.code.indexing.index.local.storage.LocalIndexScopeRegistry
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.index.ChunkPosition
import ai.grazie.code.indexing.model.index.ChunkType
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.types.utils.HashUtils
import kotlinx.coroutines.runBlocking
import standin.HashingEmbeddingsClient
import standin.StandInVectorServer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.deleteRecursively
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

private const val CHUNK_LINES = 5

/**
 * Indexes every text file under a folder as one snapshot (a cluster per file, chunks of a few
 * lines), then searches it: `Example <folder> <query>`.
 */
fun main(args: Array<String>) = runBlocking {
    // A missing first argument throws here, before anything is created.
    val folder = Path.of(args[0])
    // With no further arguments the query is the empty string.
    val query = args.drop(1).joinToString(" ")
    // Sorting gives a stable order, and files that fail to read as text are dropped by runCatching
    // and mapNotNull instead of stopping the run.
    val texts = Files.walk(folder).use { paths -> paths.filter { it.isRegularFile() }.sorted().toList() }
        .mapNotNull { file -> runCatching { folder.relativize(file).toString() to Files.readString(file) }.getOrNull() }
    val descriptor = IndexDescriptor("code-blocks-example", IndexScope.CODE_BLOCKS, 1, 256, "hashing-words")
    // The server and the registry share this folder, which is deleted at the end.
    val root = Files.createTempDirectory("local-index")
    StandInVectorServer(root).use { server ->
        NativeServerManager(server.target).use { nativeServer ->
            LocalIndexScopeRegistry(root, setOf(descriptor)).use { registry ->
                val embeddings = RetryingEmbeddingsClient(HashingEmbeddingsClient())
                val indexing = LocalIndexingClient(registry, nativeServer, embeddings)
                val search = LocalSearchClient(registry, nativeServer, embeddings)

                // The folder's last path component is the repository id, and the search below
                // passes the same id.
                val repository = folder.toAbsolutePath().normalize().name
                val snapshot = SnapshotExtended(repository, "HEAD", listOf("main"))
                // Each cluster id is the file's relative path, which indexChunks later receives as
                // its cluster id; the line count comes from lines(), so "a\nb\n" counts 3 lines.
                val clusters = texts.map { (path, text) ->
                    FileClusterDTO(path, HashUtils.stringHash(text), 1, text.length.toLong(), text.lines().size.toLong())
                }.toSet()
                // Integer division: clusters totalling 3000 give 2 KB.
                val sizeInfo = SnapshotSizeInfo(texts.size.toLong(), clusters.sumOf { it.bytes } / 1024)
                indexing.storeSnapshot(descriptor, snapshot, clusters.size.toLong(), sizeInfo, clusters.size.toLong())
                indexing.storeClusters(descriptor, snapshot.asSnapshot(), clusters)
                for ((path, text) in texts) {
                    val chunks = text.lines().chunked(CHUNK_LINES).mapIndexed { i, lines ->
                        val start = i * CHUNK_LINES + 1
                        ItemToIndex(lines.joinToString("\n"), ChunkPosition(path, start, start + lines.size - 1), ChunkType.CODE_BLOCK)
                    }
                    indexing.indexChunks(descriptor, snapshot.asSnapshot(), path, chunks)
                }
                indexing.finalizeClusters(descriptor, snapshot.asSnapshot(), clusters)
                indexing.finalizeSnapshot(descriptor, snapshot.asSnapshot())

                // Only the five best hits come back.
                val response = search.search(ProductionIndices.CodeBlocks, query, repository, maxResults = 5)
                for (hit in response.results) {
                    println("${hit.pos.path}:${hit.pos.start}-${hit.pos.end}  similarity ${"%.3f".format(hit.scoredText.similarity)}")
                }
            }
        }
    }
    // Runs after every use block has closed, so nothing still holds files under root.
    root.deleteRecursively()
}
