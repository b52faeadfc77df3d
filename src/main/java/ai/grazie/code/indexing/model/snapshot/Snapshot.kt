/*
 * A snapshot is keyed by repository and revision. SnapshotExtended adds the snapshot's branches
 * for storing, and asSnapshot drops them for calls that only need the key.
 */
package ai.grazie.code.indexing.model.snapshot

data class Snapshot(val repo: String, val rev: String)

data class SnapshotExtended(val repo: String, val rev: String, val branches: List<String>) {
    fun asSnapshot(): Snapshot = Snapshot(repo, rev)
}

data class SnapshotSizeInfo(val filesCount: Long, val filesSizeKB: Long)

data class SnapshotMetadata(
    val snapshot: SnapshotExtended,
    val clusters: Long,
    val sizeMetadata: SnapshotSizeInfo,
    /** Epoch milliseconds. */
    val createdAt: Long,
    val completed: Boolean,
    val permanent: Boolean,
)

data class RemoveRepositoryIndexResult(val scopesRemoved: Int, val degradedIndexFiles: Boolean)
