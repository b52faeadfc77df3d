/*
 * Implements an indexing client that keeps snapshot, cluster and chunk metadata in local scopes
 * keyed by index descriptor and repository, and sends vectors to a native server. Most operations
 * open a scope from the registry using the descriptor and the repository parsed from the
 * snapshot's repo string, then delegate to that scope's storage. A snapshot typically goes through
 * storeSnapshot, which may start a native indexing session, then clusters and indexChunks, then
 * finalizeSnapshot, which finishes the session. Chunks are deduplicated by content hash, so
 * identical texts share one embedding and one vector id. The registry is closed on close() only
 * when this client built it.
 */
package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.index.local.client.NativeServerManager
import ai.grazie.code.indexing.index.local.storage.LocalIndexScopeRegistry
import ai.grazie.code.indexing.index.local.storage.StoredLocalChunk
import ai.grazie.code.indexing.index.local.storage.storageInfo
import ai.grazie.code.indexing.index.local.storage.toLocalRepository
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.getIndexTypes
import ai.grazie.code.indexing.model.client.EmbeddingsClient
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.cluster.StoreClustersResult
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.index.StoredIndex
import ai.grazie.code.indexing.model.metrics.SnapshotIndexMetricsData
import ai.grazie.code.indexing.model.repository.Repository
import ai.grazie.code.indexing.model.repository.RepositoryUsage
import ai.grazie.code.indexing.model.snapshot.RemoveRepositoryIndexResult
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.types.utils.HashUtils
import ai.grazie.indexing.storage.model.VectorId
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import kotlin.time.measureTime
import org.jetbrains.embark.local.server.stubs.finishRequest
import org.jetbrains.embark.local.server.stubs.startRequest
import org.jetbrains.embark.local.server.stubs.statsRequest
import org.jetbrains.embark.local.server.stubs.vectorEntity
import org.jetbrains.embark.local.server.stubs.vectorsPresentRequest

/**
 * Every method that resolves a scope goes through this helper, so the same repo string always maps
 * to the same Repository via toLocalRepository.
 */
private fun String.toRepository(): Repository = toLocalRepository(this)

/**
 * A local implementation of [IndexingClient]:
 * - Metadata is persisted per repository and index descriptor in local index scopes managed by
 *   a [LocalIndexScopeRegistry].
 * - Texts are embedded with [EmbeddingsClient] using the descriptor's embedding dimension.
 * - Newly allocated [VectorId]s and their vectors are sent to the native server.
 *
 * Some of the [IndexingClient] parts are not meaningful for a local backend:
 * - [addRepositoryAlias]/[removeRepositoryAlias] throw [UnsupportedOperationException].
 * - [awaitSnapshotCompleteness] is a no-op.
 */
class LocalIndexingClient private constructor(
    private val registry: LocalIndexScopeRegistry,
    private val ownsRegistry: Boolean,
    private val nativeServer: NativeServerManager,
    private val embeddingsClient: EmbeddingsClient,
    private val user: String = "local",
) : IndexingClient, AutoCloseable {
    // Uses a registry supplied by the caller; ownsRegistry is false, so close() leaves the
    // registry open for whoever created it.
    constructor(
        registry: LocalIndexScopeRegistry,
        nativeServer: NativeServerManager,
        embeddingsClient: EmbeddingsClient,
        user: String = "local",
    ) : this(
        registry = registry,
        ownsRegistry = false,
        nativeServer = nativeServer,
        embeddingsClient = embeddingsClient,
        user = user,
    )

    // Builds its own registry from the scopes root and the supported descriptors; ownsRegistry is
    // true, so close() also closes that registry.
    constructor(
        scopesRoot: Path,
        supportedDescriptors: Set<IndexDescriptor>,
        nativeServer: NativeServerManager,
        embeddingsClient: EmbeddingsClient,
        user: String = "local",
    ) : this(
        registry = LocalIndexScopeRegistry(scopesRoot, supportedDescriptors),
        ownsRegistry = true,
        nativeServer = nativeServer,
        embeddingsClient = embeddingsClient,
        user = user,
    )

    // The scope's storage decides whether the snapshot should be processed; a native indexing
    // session is started only when it returns true, and that decision is returned unchanged.
    override suspend fun storeSnapshot(
        indexDescriptor: IndexDescriptor,
        snapshot: SnapshotExtended,
        clusters: Long,
        snapshotSizeInfo: SnapshotSizeInfo,
        newClusters: Long,
    ): Boolean {
        val scope = registry.open(indexDescriptor, snapshot.repo.toRepository())
        val proceed = scope.storage.storeSnapshot(
            snapshot = snapshot,
            user = user,
            clusters = clusters,
            filesCount = snapshotSizeInfo.filesCount,
            filesSizeKB = snapshotSizeInfo.filesSizeKB,
        )
        if (proceed) {
            nativeServer.startIndexingSession(
                startRequest {
                    this.storage = storageInfo(scope)
                    removeUnseenKeys = false
                }
            )
        }
        return proceed
    }

    // Storage is finalized before the native session is finished, mirroring the session start in
    // storeSnapshot.
    override suspend fun finalizeSnapshot(indexDescriptor: IndexDescriptor, snapshot: Snapshot) {
        val scope = registry.open(indexDescriptor, snapshot.repo.toRepository())
        scope.storage.finalizeSnapshot(snapshot)
        nativeServer.finishIndexingSession(
            finishRequest {
                this.storage = storageInfo(scope)
            }
        )
    }

    override suspend fun awaitSnapshotCompleteness(indexDescriptor: IndexDescriptor, snapshot: Snapshot) {
        // Nothing to wait for in the local backend.
    }

    // Only the stored permanent flag changes; the native server is not contacted.
    override suspend fun markSnapshotPermanent(indexDescriptor: IndexDescriptor, snapshot: Snapshot, permanent: Boolean) {
        val scope = registry.open(indexDescriptor, snapshot.repo.toRepository())
        scope.storage.updateSnapshotPermanentFlag(snapshot, permanent)
    }

    // The storage result is wrapped as is; cluster storage is recorded under the client's user.
    override suspend fun storeClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileClusterDTO>
    ): StoreClustersResult {
        val scope = registry.open(indexDescriptor, snapshot.repo.toRepository())
        return StoreClustersResult(scope.storage.storeClusters(snapshot, clusters, user))
    }

    override suspend fun finalizeClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileClusterDTO>,
    ) {
        val scope = registry.open(indexDescriptor, snapshot.repo.toRepository())
        scope.storage.finalizeClusters(snapshot, clusters)
    }

    // Validates item types, groups items by content hash, embeds only hashes with no stored vector
    // id, allocates ids for them, pushes their vectors to the native server, and then stores one
    // chunk record per item pointing at the shared id.
    override suspend fun indexChunks(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusterId: String,
        data: List<ItemToIndex>,
    ): StoredIndex {
        val scope = registry.open(indexDescriptor, snapshot.repo.toRepository())
        // Every item is checked before any storage or embedding work. The first item whose type
        // the descriptor scope does not support fails the call through require, naming that type.
        val invalidItem = data.firstOrNull { it.type !in indexDescriptor.scope.getIndexTypes() }
        require(invalidItem == null) { "Index descriptor $indexDescriptor doesn't support chunks of type ${invalidItem?.type}" }

        // Items with identical data share a key. For example, three items where two have the same
        // text give two hashes, and the duplicated pair later gets one embedding and one vector
        // id.
        val byHash = data.groupBy { HashUtils.stringHash(it.data) }
        // Empty input returns a zero duration and no samples without querying storage or the
        // embeddings client.
        if (byHash.isEmpty()) return StoredIndex(0L, emptyList())

        val storage = scope.storage
        // The lookup returns already known vector ids per hash. Only the remaining hashes need new
        // embeddings and ids.
        val existingEmbeddings = storage.getEmbeddingsByHash(byHash.keys)
        val missingHashes = byHash.keys - existingEmbeddings.keys

        val embeddingsByHash = mutableMapOf<String, DoubleArray>()
        // Only the embedding call is timed, and this duration is what StoredIndex reports. When
        // every hash is already stored, the block exits at once.
        val embedDuration = measureTime {
            if (missingHashes.isEmpty()) return@measureTime
            // One text per missing hash is sent, taken from the first item of its group. The list
            // follows missingHashes' iteration order, which the zip below relies on to pair
            // results back.
            val textsBatch = missingHashes.map { byHash.getValue(it).first().data }
            val embeddings = embeddingsClient.compute(textsBatch, indexDescriptor.dimensions).embeddings
            // zip pairs hashes and embeddings by position and stops at the shorter list.
            for ((hash, embedding) in missingHashes.zip(embeddings)) {
                embeddingsByHash[hash] = embedding.values
            }
        }

        // Roll back the vector ids allocated for the missing hashes if anything below fails.
        var pendingHashes = emptySet<String>()
        try {
            // Allocate vector ids for the missing hashes before sending their vectors to the native server.
            val newHashes: Map<String, VectorId> = if (missingHashes.isEmpty()) emptyMap()
            else {
                // pendingHashes is set before allocation, so a failure inside allocateVectorIds
                // itself also leads to the release in the catch block.
                pendingHashes = missingHashes
                storage.allocateVectorIds(missingHashes)
            }

            if (newHashes.isNotEmpty()) {
                // New vectors go out in batches of DEFAULT_BATCH_SIZE; for example, 70 new hashes
                // produce requests of 32, 32 and 6 entities.
                for (batch in newHashes.keys.chunked(DEFAULT_BATCH_SIZE)) {
                    nativeServer.ensureVectorsPresent(vectorsPresentRequest {
                        this.storage = storageInfo(scope)
                        entities += batch.map { hash ->
                            vectorEntity {
                                // The native entity id is the allocated VectorId as a long, and
                                // the vector is the embedding computed above for that hash.
                                id = newHashes.getValue(hash).asLong()
                                vector += embeddingsByHash.getValue(hash).asIterable()
                            }
                        }
                    })
                }
            }

            // Resolve the vector id for every chunk in the batch — both the ones that already
            // had stored embeddings for this content and the freshly indexed ones.
            val allVectors = existingEmbeddings + newHashes
            // Existing and new ids come from disjoint key sets, so every hash in byHash resolves.
            // Every item in a group gets a record with its own position and type but the group's
            // shared id.
            val storedChunks = byHash.flatMap { (hash, chunks) ->
                val vectorId = allVectors.getValue(hash)
                chunks.map { chunk ->
                    StoredLocalChunk(
                        position = chunk.pos,
                        type = chunk.type,
                        vectorId = vectorId,
                    )
                }
            }
            // Chunk records are written only after all vectors were sent, so stored chunks refer
            // to ids whose vectors were already pushed.
            storage.storeChunks(snapshot, clusterId, storedChunks)

            // The sample is taken from the original input, not the deduplicated groups, and holds
            // at most SAMPLE_SIZE texts.
            return StoredIndex(embedDuration.inWholeMilliseconds, data.take(SAMPLE_SIZE).map { it.data })
        } catch (e: Throwable) {
            // Ids are released only if allocation was attempted. Failures during validation or
            // embedding, which happen before the try, never reach this block.
            if (pendingHashes.isNotEmpty()) {
                try {
                    // A failure during release is logged, not thrown, so the original exception
                    // still reaches the caller.
                    storage.releaseUnreferencedVectorIds(pendingHashes)
                } catch (rollbackError: Throwable) {
                    // Don't shadow the original failure; just log the rollback problem.
                    logger.warn(rollbackError) {
                        "Failed to roll back vector id allocation for ${pendingHashes.size} hashes"
                    }
                }
            }
            // The original throwable is rethrown unchanged, including cancellation.
            throw e
        }
    }

    // Reuses clusters of oldRevision by their ids and returns the set of ids the storage reports.
    override suspend fun reuseClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        oldRevision: String,
        clusterIds: Set<String>
    ): Set<String> {
        val scope = registry.open(indexDescriptor, snapshot.repo.toRepository())
        return scope.storage.reuseClustersById(snapshot, oldRevision, clusterIds)
    }

    // Unlike reuseClusters, this matches clusters by content, via the storage's
    // tryReuseClustersByContent.
    override suspend fun tryReuseClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileClusterDTO>
    ): Set<String> {
        val scope = registry.open(indexDescriptor, snapshot.repo.toRepository())
        return scope.storage.tryReuseClustersByContent(snapshot, oldRevision, clusters)
    }

    // Paging uses the page's exclusive start and size; IterableWithNext gets the requested size
    // along with the values.
    override suspend fun getClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        page: IterablePage<FileClusterDTO>,
    ): IterableWithNext<FileClusterDTO> {
        val scope = registry.open(indexDescriptor, snapshot.repo.toRepository())
        return IterableWithNext.from(
            values = scope.storage.getClusters(snapshot, page.startExclusive, page.size),
            requestedPageSize = page.size,
        )
    }

    // Drops every scope registered for this descriptor, across all repositories.
    override suspend fun resetIndexDescriptor(indexDescriptor: IndexDescriptor) {
        registry.removeScopesByDescriptor(indexDescriptor)
    }

    // The snapshot is only marked as deleted in storage; no native storage is touched.
    override suspend fun removeSnapshot(indexDescriptor: IndexDescriptor, snapshot: Snapshot) {
        val scope = registry.open(indexDescriptor, snapshot.repo.toRepository())
        scope.storage.markSnapshotAsDeleted(snapshot)
    }

    // Repositories are matched by id under every known descriptor, and one scope is removed per
    // matching descriptor. A repository indexed under two descriptors therefore reports
    // scopesRemoved = 2. degradedIndexFiles is always false.
    override suspend fun removeRepositoryIndex(repository: String): RemoveRepositoryIndexResult {
        val target = repository.toRepository()
        var scopesRemoved = 0
        registry.knownRepositoriesByDescriptor().forEach { (descriptor, repos) ->
            if (repos.any { it.id == target.id }) {
                registry.removeScope(descriptor, target)
                scopesRemoved++
            }
        }
        return RemoveRepositoryIndexResult(
            scopesRemoved = scopesRemoved,
            degradedIndexFiles = false,
        )
    }

    // An unknown snapshot fails with IllegalArgumentException. Any exception from the native stats
    // call turns the vector size into 0.
    override suspend fun snapshotMetrics(indexDescriptor: IndexDescriptor, snapshot: Snapshot): SnapshotIndexMetricsData {
        val scope = registry.open(indexDescriptor, snapshot.repo.toRepository())
        val metrics = scope.storage.snapshotMetrics(snapshot)
            ?: throw IllegalArgumentException("Can't resolve snapshot $snapshot for descriptor $indexDescriptor")

        // The vector storage size falls back to 0 when the native server can't report it.
        val storageSizeBytes = runCatching {
            nativeServer.getStorageStats(statsRequest {
                this.storage = storageInfo(scope)
            }).bytes
        }.getOrDefault(0L)

        // File-level processed counters map onto the fileFiles and fileTotalLines fields;
        // materialized views are always null here.
        return SnapshotIndexMetricsData(
            vectorsSize = storageSizeBytes,
            vectorsCount = metrics.vectorCount,
            clustersCount = metrics.clusterCount,
            filesCount = metrics.filesCount,
            filesSizeKB = metrics.filesSizeKB,
            fileFilesCount = metrics.filesProcessed,
            fileFilesBytes = metrics.kBytesProcessed,
            fileTotalLines = metrics.locProcessed,
            materializedViews = null,
        )
    }

    // Alias operations are rejected outright, and so is removeRepositoryAlias below.
    override suspend fun addRepositoryAlias(repository: String, alias: String) {
        throw UnsupportedOperationException("Repository aliases are not supported by LocalIndexingClient")
    }

    override suspend fun removeRepositoryAlias(repository: String, alias: String) {
        throw UnsupportedOperationException("Repository aliases are not supported by LocalIndexingClient")
    }

    // Repositories with customer code "local" or the requested one are included. The seen set
    // counts a repository once even if several descriptors know it, using stats from the first
    // descriptor's scope met. Each entry reports the requested customer code, an owner id from the
    // repo id's hash code, and 0 consumed KB when stats are null.
    override suspend fun getReposUsage(customerCode: String): List<RepositoryUsage> {
        val seen = mutableSetOf<String>()
        return buildList {
            for ((descriptor, repos) in registry.knownRepositoriesByDescriptor()) {
                for (repo in repos) {
                    if (repo.customerCode != "local" && repo.customerCode != customerCode) continue
                    if (!seen.add(repo.id)) continue
                    val scope = registry.open(descriptor, repo)
                    val stats = scope.storage.repositoryStats()
                    add(
                        RepositoryUsage(
                            customerCode = customerCode,
                            ownerId = repo.id.hashCode().toUInt(),
                            repoId = repo.id,
                            consumedKb = stats?.totalFileSizeKb ?: 0L,
                            ramBytes = 0L,
                            quota = null,
                            orgsCount = 1L,
                        )
                    )
                }
            }
        }
    }

    // Only a registry this client created is closed.
    override fun close() {
        if (ownsRegistry) {
            registry.close()
        }
    }

    // SAMPLE_SIZE caps the texts returned by indexChunks; DEFAULT_BATCH_SIZE caps the entities per
    // ensureVectorsPresent request.
    private companion object {
        private val logger = KotlinLogging.logger { }

        const val SAMPLE_SIZE = 5
        const val DEFAULT_BATCH_SIZE: Int = 32
    }
}
