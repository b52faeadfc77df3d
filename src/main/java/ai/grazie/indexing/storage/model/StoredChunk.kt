package ai.grazie.indexing.storage.model

import ai.grazie.code.indexing.model.index.ChunkPosition
import ai.grazie.code.indexing.model.index.ChunkType
import ai.grazie.code.indexing.model.search.SearchFilter
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata

data class StoredChunk(val pos: ChunkPosition, val type: ChunkType)

/**
 * The id of a vector in the native vector storage.
 */
@JvmInline
value class VectorId(private val value: Long) {
    fun asLong(): Long = value
}

fun Long.toVectorId(): VectorId = VectorId(this)

object SnapshotMatching {
    /**
     * The newest of the [completed] snapshots whose revision and branch match [filter]; the newest
     * of all when there is no filter; null when none matches.
     */
    fun resolve(completed: List<SnapshotMetadata>, filter: SearchFilter?): SnapshotMetadata? =
        completed
            .filter { filter?.revision == null || it.snapshot.rev == filter.revision }
            .filter { filter?.branch == null || filter.branch in it.snapshot.branches }
            .maxByOrNull { it.createdAt }
}
