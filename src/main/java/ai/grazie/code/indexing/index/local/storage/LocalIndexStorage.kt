/*
 * Keeps the SQLite metadata of one local index scope: snapshots keyed by revision, clusters keyed
 * by revision and id, chunk rows pointing at vector ids, and a hash-to-vector-id table shared by
 * all revisions. storeSnapshot and storeClusters insert rows with completed and finalized at 0,
 * and finalizeClusters and finalizeSnapshot set those flags to 1. storeSnapshot leaves a completed
 * revision unchanged, and storeClusters reports whether any given cluster is still unfinalized.
 * The two reuse methods copy finalized clusters and their chunks from an older revision into a new
 * one. Readers page through clusters and snapshots in id or revision order and map vector ids back
 * to chunk positions; every call runs through SqliteDatabase, and multi-row writes run in one
 * transaction.
 */
package ai.grazie.code.indexing.index.local.storage

import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.index.ChunkPosition
import ai.grazie.code.indexing.model.index.ChunkType
import ai.grazie.code.indexing.model.repository.Repository
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.indexing.storage.model.StoredChunk
import ai.grazie.indexing.storage.model.VectorId
import ai.grazie.indexing.storage.model.toVectorId
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.ResultSet
import kotlin.streams.asSequence

/**
 * One chunk row to insert; the vector id ties it to a row of the vectors table.
 */
data class StoredLocalChunk(val position: ChunkPosition, val type: ChunkType, val vectorId: VectorId)

/**
 * One row of snapshotMetrics; the processed counts sum only finalized clusters.
 */
data class LocalSnapshotMetrics(
    val vectorCount: Long,
    val clusterCount: Long,
    val filesCount: Long,
    val filesSizeKB: Long,
    val filesProcessed: Long,
    val kBytesProcessed: Long,
    val locProcessed: Long,
)

/**
 * Built by repositoryStats, which fills indexSizeBytes after the query.
 */
data class LocalRepositoryStats(
    val totalFileSizeKb: Long,
    val indexSizeBytes: Long,
    val totalSnapshotCount: Long,
    val completedSnapshotCount: Long,
    val lastSnapshotAtEpochMillis: Long,
)

/**
 * Snapshots, clusters, chunks and vector ids of one local index scope. The scope is one
 * `(descriptor, repository)`, so snapshots are identified by their revision alone.
 */
class LocalIndexStorage(
    private val database: SqliteDatabase,
    private val repository: Repository,
) {

    /**
     * True when the snapshot is new or not yet completed (its fields are then updated), false when
     * it is already completed.
     */
    fun storeSnapshot(
        snapshot: SnapshotExtended,
        user: String,
        clusters: Long,
        filesCount: Long,
        filesSizeKB: Long,
    ): Boolean = database.withConnection {
        // Upsert: the WHERE completed = 0 clause turns the update into a no-op on a completed row,
        // so the count is 0 and the result false. A new row or an open one counts 1, refreshing
        // created_at but keeping its completed and permanent flags. Branches ["main", "dev"] are
        // stored as "main\ndev", which toSnapshotMetadata splits back.
        it.update(
            """
            INSERT INTO snapshots (rev, branches, clusters, files_count, files_size_kb, created_by, created_at, completed, permanent)
            VALUES (?, ?, ?, ?, ?, ?, ?, 0, 0)
            ON CONFLICT (rev) DO UPDATE SET
                branches = excluded.branches,
                clusters = excluded.clusters,
                files_count = excluded.files_count,
                files_size_kb = excluded.files_size_kb,
                created_by = excluded.created_by,
                created_at = excluded.created_at
            WHERE completed = 0
            """,
            snapshot.rev, snapshot.branches.joinToString("\n"), clusters, filesCount, filesSizeKB, user,
            System.currentTimeMillis(),
        ) > 0
    }

    fun finalizeSnapshot(snapshot: Snapshot) {
        // A revision with no row changes nothing, and nothing reports it.
        database.withConnection { it.update("UPDATE snapshots SET completed = 1 WHERE rev = ?", snapshot.rev) }
    }

    fun updateSnapshotPermanentFlag(snapshot: Snapshot, permanent: Boolean) {
        database.withConnection {
            // Flags are stored as the integers 0 and 1, matching the reads in toSnapshotMetadata.
            it.update("UPDATE snapshots SET permanent = ? WHERE rev = ?", if (permanent) 1 else 0, snapshot.rev)
        }
    }

    /**
     * Deletes the snapshot with its clusters and chunks; its vector ids stay allocated.
     */
    fun markSnapshotAsDeleted(snapshot: Snapshot) {
        // One transaction, so chunks, clusters and the snapshot row go together or not at all; the
        // vectors table is left alone until releaseUnreferencedVectorIds.
        database.transaction {
            it.update("DELETE FROM chunks WHERE rev = ?", snapshot.rev)
            it.update("DELETE FROM clusters WHERE rev = ?", snapshot.rev)
            it.update("DELETE FROM snapshots WHERE rev = ?", snapshot.rev)
        }
    }

    /**
     * Adds the clusters the snapshot doesn't have yet; true when any of [clusters] is not finalized.
     */
    fun storeClusters(snapshot: Snapshot, clusters: Set<FileClusterDTO>, user: String): Boolean =
        database.transaction { connection ->
            clusters.fold(false) { toProceed, cluster ->
                connection.update(
                    """
                    INSERT OR IGNORE INTO clusters (rev, id, content_hash, files, bytes, lines, created_by, finalized)
                    VALUES (?, ?, ?, ?, ?, ?, ?, 0)
                    """,
                    snapshot.rev, cluster.id, cluster.contentHash, cluster.files, cluster.bytes, cluster.lines, user,
                )
                // INSERT OR IGNORE guarantees the row exists, so single holds; a cluster already
                // stored keeps its old values, finalized flag included.
                val finalized = connection.query(
                    "SELECT finalized FROM clusters WHERE rev = ? AND id = ?", snapshot.rev, cluster.id,
                ) { it.getInt(1) == 1 }.single()
                // An empty set folds to false.
                toProceed || !finalized
            }
        }

    fun finalizeClusters(snapshot: Snapshot, clusters: Set<FileClusterDTO>) {
        database.transaction { connection ->
            for (cluster in clusters) {
                // Ids without a row in this revision are skipped silently.
                connection.update("UPDATE clusters SET finalized = 1 WHERE rev = ? AND id = ?", snapshot.rev, cluster.id)
            }
        }
    }

    /**
     * Each hash is looked up on its own; hashes without a row are absent from the map, and an
     * empty set gives an empty map.
     */
    fun getEmbeddingsByHash(hashes: Set<String>): Map<String, VectorId> = database.withConnection { connection ->
        hashes.mapNotNull { hash ->
            connection.query("SELECT id FROM vectors WHERE hash = ?", hash) { it.getLong(1).toVectorId() }
                .singleOrNull()
                ?.let { hash to it }
        }.toMap()
    }

    /**
     * A new vector id for each of [hashes]; a hash that already has one keeps it.
     */
    fun allocateVectorIds(hashes: Set<String>): Map<String, VectorId> = database.transaction { connection ->
        hashes.associateWith { hash ->
            connection.update("INSERT OR IGNORE INTO vectors (hash) VALUES (?)", hash)
            // The UNIQUE hash makes the insert a no-op for a known hash, so the select returns its
            // existing id; AUTOINCREMENT keeps ids of deleted rows from being handed out again.
            connection.query("SELECT id FROM vectors WHERE hash = ?", hash) { it.getLong(1).toVectorId() }.single()
        }
    }

    /**
     * Drops the vector ids of those [hashes] that no stored chunk uses.
     */
    fun releaseUnreferencedVectorIds(hashes: Set<String>) {
        database.transaction { connection ->
            for (hash in hashes) {
                // NOT EXISTS looks at chunks of every revision, so an id any snapshot still uses
                // stays; the chunks_vector_id index serves this lookup.
                connection.update(
                    "DELETE FROM vectors WHERE hash = ? AND NOT EXISTS (SELECT 1 FROM chunks WHERE chunks.vector_id = vectors.id)",
                    hash,
                )
            }
        }
    }

    fun storeChunks(snapshot: Snapshot, clusterId: String, chunks: List<StoredLocalChunk>) {
        // One prepared statement batched inside one transaction; chunks has no unique key, so
        // storing the same chunks twice stores their rows twice.
        database.transaction { connection ->
            connection.prepareStatement(
                """
                INSERT INTO chunks (rev, cluster_id, path, start_line, end_line, type, vector_id)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """
            ).use { statement ->
                for (chunk in chunks) {
                    // Parameter order follows the column list; the type is stored by enum name,
                    // which findChunksByVectorIds reads back with valueOf.
                    statement.bind(
                        snapshot.rev, clusterId, chunk.position.path, chunk.position.start, chunk.position.end,
                        chunk.type.name, chunk.vectorId.asLong(),
                    ).addBatch()
                }
                statement.executeBatch()
            }
        }
    }

    /**
     * Copies each of [clusterIds] that is a finalized cluster of [oldRevision] into [snapshot],
     * with its chunks; returns the ids copied. Ids the snapshot already has are skipped.
     */
    fun reuseClustersById(snapshot: Snapshot, oldRevision: String, clusterIds: Set<String>): Set<String> =
        database.transaction { connection ->
            clusterIds.filterTo(mutableSetOf()) { id ->
                val copied = connection.update(
                    """
                    INSERT OR IGNORE INTO clusters (rev, id, content_hash, files, bytes, lines, created_by, finalized)
                    SELECT ?, id, content_hash, files, bytes, lines, created_by, 1
                    FROM clusters WHERE rev = ? AND id = ? AND finalized = 1
                    """,
                    snapshot.rev, oldRevision, id,
                ) > 0
                // The insert counts 0 when the snapshot already has this id or the old revision
                // has no finalized cluster with it, and then no chunks are copied.
                if (copied) connection.copyChunks(oldRevision, id, snapshot.rev, id)
                copied
            }
        }

    /**
     * Stores each of [clusters] for which [oldRevision] has a finalized cluster with the same
     * content hash into [snapshot], finalized and with the old cluster's chunks; returns the ids
     * stored. Ids the snapshot already has are skipped.
     */
    fun tryReuseClustersByContent(
        snapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileClusterDTO>,
    ): Set<String> = database.transaction { connection ->
        clusters.mapNotNullTo(mutableSetOf()) { cluster ->
            val old = connection.query(
                "SELECT id, created_by FROM clusters WHERE rev = ? AND content_hash = ? AND finalized = 1 ORDER BY id LIMIT 1",
                oldRevision, cluster.contentHash,
            ) { it.getString(1) to it.getString(2) }.singleOrNull() ?: return@mapNotNullTo null
            // When several old clusters share the content hash, ORDER BY id LIMIT 1 picks the
            // lowest id, and its created_by carries over.
            val (oldId, user) = old
            // The new row takes the new cluster's id and sizes and is finalized at once.
            val stored = connection.update(
                """
                INSERT OR IGNORE INTO clusters (rev, id, content_hash, files, bytes, lines, created_by, finalized)
                VALUES (?, ?, ?, ?, ?, ?, ?, 1)
                """,
                snapshot.rev, cluster.id, cluster.contentHash, cluster.files, cluster.bytes, cluster.lines, user,
            ) > 0
            // An id the snapshot already has is neither returned nor given copied chunks.
            if (!stored) return@mapNotNullTo null
            // The chunk rows keep the old cluster's paths and lines, now under the new cluster id.
            connection.copyChunks(oldRevision, oldId, snapshot.rev, cluster.id)
            cluster.id
        }
    }

    fun getClusters(snapshot: Snapshot, startExclusive: String?, size: Int): List<FileClusterDTO> = database.withConnection {
        // Keyset paging: pass the last id of the previous page as startExclusive, or null to
        // start. With ids a, b, c and size 2 the pages are a, b and then c. The value is bound
        // twice because each ? takes its own parameter.
        it.query(
            """
            SELECT id, content_hash, files, bytes, lines FROM clusters
            WHERE rev = ? AND (? IS NULL OR id > ?)
            ORDER BY id LIMIT ?
            """,
            snapshot.rev, startExclusive, startExclusive, size,
        ) { row ->
            FileClusterDTO(row.getString(1), row.getString(2), row.getLong(3), row.getLong(4), row.getLong(5))
        }
    }

    /**
     * Snapshots ordered by revision after [startExclusive], at most [size] of them; a non-blank
     * [query] keeps those whose revision or a branch name contains it.
     */
    fun listSnapshots(
        query: String? = null,
        startExclusive: String? = null,
        size: Int? = null,
    ): List<SnapshotMetadata> {
        // A blank query counts as no filter.
        val filter = query?.takeIf { it.isNotBlank() }
        // instr is a case-sensitive substring match on the newline-joined branches, so "main" also
        // matches a branch "maintenance".
        return database.withConnection {
            // A negative limit means no limit in SQLite.
            it.query(
                """
                SELECT $SNAPSHOT_COLUMNS FROM snapshots
                WHERE (? IS NULL OR rev > ?)
                    AND (? IS NULL OR instr(rev, ?) > 0 OR instr(branches, ?) > 0)
                ORDER BY rev LIMIT ?
                """,
                startExclusive, startExclusive, filter, filter, filter, size ?: -1,
            ) { row -> row.toSnapshotMetadata() }
        }
    }

    fun listCompletedSnapshots(): List<SnapshotMetadata> = database.withConnection {
        // Only completed revisions, in text order of the revision.
        it.query("SELECT $SNAPSHOT_COLUMNS FROM snapshots WHERE completed = 1 ORDER BY rev") { row ->
            row.toSnapshotMetadata()
        }
    }

    fun getSnapshot(snapshot: Snapshot): SnapshotMetadata? = database.withConnection {
        // rev is the primary key, so there is at most one row.
        it.query("SELECT $SNAPSHOT_COLUMNS FROM snapshots WHERE rev = ?", snapshot.rev) { row ->
            row.toSnapshotMetadata()
        }.singleOrNull()
    }

    fun snapshotMetrics(snapshot: Snapshot): LocalSnapshotMetrics? = database.withConnection {
        // vectorCount counts distinct vector ids, so chunks sharing a vector count once;
        // clusterCount includes unfinalized clusters. Bytes become KB by integer division, so 5000
        // gives 4. A missing revision yields no row and so null.
        it.query(
            """
            SELECT
                (SELECT COUNT(DISTINCT vector_id) FROM chunks WHERE rev = s.rev),
                (SELECT COUNT(*) FROM clusters WHERE rev = s.rev),
                s.files_count,
                s.files_size_kb,
                (SELECT COALESCE(SUM(files), 0) FROM clusters WHERE rev = s.rev AND finalized = 1),
                (SELECT COALESCE(SUM(bytes), 0) FROM clusters WHERE rev = s.rev AND finalized = 1),
                (SELECT COALESCE(SUM(lines), 0) FROM clusters WHERE rev = s.rev AND finalized = 1)
            FROM snapshots s WHERE s.rev = ?
            """,
            snapshot.rev,
        ) { row ->
            LocalSnapshotMetrics(
                vectorCount = row.getLong(1),
                clusterCount = row.getLong(2),
                filesCount = row.getLong(3),
                filesSizeKB = row.getLong(4),
                filesProcessed = row.getLong(5),
                kBytesProcessed = row.getLong(6) / 1024,
                locProcessed = row.getLong(7),
            )
        }.singleOrNull()
    }

    /**
     * Null when the scope has no snapshots. The index size covers every file in the scope's folder,
     * the native server's vectors included.
     */
    fun repositoryStats(): LocalRepositoryStats? {
        val stats = database.withConnection {
            // An aggregate without GROUP BY always returns one row, so single holds even when the
            // table is empty; MAX(created_at) is then NULL and getLong reads it as 0.
            it.query(
                """
                SELECT
                    COALESCE(SUM(CASE WHEN completed = 1 THEN files_size_kb ELSE 0 END), 0),
                    COUNT(*),
                    COALESCE(SUM(completed), 0),
                    MAX(created_at)
                FROM snapshots
                """
            ) { row ->
                LocalRepositoryStats(
                    totalFileSizeKb = row.getLong(1),
                    indexSizeBytes = 0,
                    totalSnapshotCount = row.getLong(2),
                    completedSnapshotCount = row.getLong(3),
                    lastSnapshotAtEpochMillis = row.getLong(4),
                )
            }.single()
        }
        // Checked after the query because an empty table still produces a row.
        if (stats.totalSnapshotCount == 0L) return null
        // Walks the folder holding the database file, so the database itself is counted.
        return stats.copy(indexSizeBytes = folderSize(database.file.toAbsolutePath().parent))
    }

    /**
     * Chunks of [snapshot] with the given vector ids, and whose path is `LIKE` [pathFilter] when
     * it is given.
     */
    fun findChunksByVectorIds(
        snapshot: Snapshot,
        vectorIds: List<VectorId>,
        pathFilter: String?,
    ): Map<VectorId, List<StoredChunk>> = database.withConnection { connection ->
        vectorIds.map { it.asLong() }.distinct().chunked(ID_BATCH_SIZE).flatMap { batch ->
            val placeholders = batch.joinToString(", ") { "?" }
            // Ids are made distinct and sent in groups of ID_BATCH_SIZE to bound each statement's
            // parameter count. pathFilter goes to LIKE, so the caller supplies any wildcards.
            // groupBy keeps row order, so each list is sorted by path and lines, and ids with no
            // matching chunk are absent.
            connection.query(
                """
                SELECT vector_id, path, start_line, end_line, type FROM chunks
                WHERE rev = ? AND vector_id IN ($placeholders) AND (? IS NULL OR path LIKE ?)
                ORDER BY path, start_line, end_line
                """,
                snapshot.rev, *batch.toTypedArray(), pathFilter, pathFilter,
            ) { row ->
                row.getLong(1).toVectorId() to StoredChunk(
                    ChunkPosition(row.getString(2), row.getInt(3), row.getInt(4)),
                    ChunkType.valueOf(row.getString(5)),
                )
            }
        }.groupBy({ it.first }, { it.second })
    }

    /**
     * Column indexes follow SNAPSHOT_COLUMNS; changing one needs the other changed too.
     */
    private fun ResultSet.toSnapshotMetadata(): SnapshotMetadata {
        // An empty string must map to an empty list, since splitting it would give one empty
        // branch.
        val branches = getString(2)
        return SnapshotMetadata(
            snapshot = SnapshotExtended(
                repo = repository.id,
                rev = getString(1),
                branches = if (branches.isEmpty()) emptyList() else branches.split('\n'),
            ),
            clusters = getLong(3),
            sizeMetadata = SnapshotSizeInfo(filesCount = getLong(4), filesSizeKB = getLong(5)),
            createdAt = getLong(6),
            completed = getInt(7) == 1,
            permanent = getInt(8) == 1,
        )
    }

    private companion object {
        const val SNAPSHOT_COLUMNS = "rev, branches, clusters, files_count, files_size_kb, created_at, completed, permanent"
        const val ID_BATCH_SIZE = 500
    }
}

/**
 * Copies chunk rows to another revision and cluster id, keeping path, lines, type and vector id,
 * so both revisions share the same vector ids.
 */
private fun Connection.copyChunks(fromRev: String, fromClusterId: String, toRev: String, toClusterId: String) {
    update(
        """
        INSERT INTO chunks (rev, cluster_id, path, start_line, end_line, type, vector_id)
        SELECT ?, ?, path, start_line, end_line, type, vector_id FROM chunks WHERE rev = ? AND cluster_id = ?
        """,
        toRev, toClusterId, fromRev, fromClusterId,
    )
}

/**
 * Total size of the regular files under [dir]; files that vanish meanwhile count as empty.
 */
private fun folderSize(dir: Path): Long = runCatching {
    // A failure to walk the folder gives 0 overall, and a file that fails to size counts as 0.
    Files.walk(dir).use { paths ->
        paths.asSequence()
            .filter { Files.isRegularFile(it) }
            .sumOf { runCatching { Files.size(it) }.getOrDefault(0L) }
    }
}.getOrDefault(0L)
