package ai.grazie.code.indexing.index.local.storage

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.repository.Repository
import io.github.oshai.kotlinlogging.KotlinLogging
import org.jetbrains.embark.local.server.stubs.Embeddings
import org.jetbrains.embark.local.server.stubs.storageInfo

internal val logger = KotlinLogging.logger {}

/**
 * One `(descriptor, repository)` local index: its metadata [database] and the [location] under
 * which the native server keeps its vectors.
 */
class LocalIndexScope(
    val descriptor: IndexDescriptor,
    val repository: Repository,
    val location: Embeddings.StorageLocation,
    private val database: SqliteDatabase,
) : AutoCloseable {

    val storage = LocalIndexStorage(database, repository)

    override fun close() {
        database.close()
    }
}

fun storageInfo(scope: LocalIndexScope): Embeddings.StorageInfo = storageInfo {
    location = scope.location
}

/**
 * The native server reports cosine distances, whatever the descriptor.
 */
fun usearchDistanceToSimilarity(descriptor: IndexDescriptor, distance: Float): Double = 1.0 - distance
