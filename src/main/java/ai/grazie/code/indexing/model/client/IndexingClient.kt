/*
 * Declares the write side of an index, where every call names an IndexDescriptor and most also
 * name a Snapshot of repository and revision. A snapshot is recorded with storeSnapshot, its
 * clusters with storeClusters, and their chunks with indexChunks under a cluster id;
 * finalizeClusters and finalizeSnapshot then close it. Between storing and finalizing,
 * reuseClusters and tryReuseClusters let a snapshot take clusters from an older revision instead
 * of embedding them again. The remaining calls read back, keep or remove stored data.
 */
package ai.grazie.code.indexing.model.client

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.cluster.StoreClustersResult
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.index.StoredIndex
import ai.grazie.code.indexing.model.metrics.SnapshotIndexMetricsData
import ai.grazie.code.indexing.model.repository.RepositoryUsage
import ai.grazie.code.indexing.model.snapshot.RemoveRepositoryIndexResult
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext

interface IndexingClient {
    /** Records a snapshot; false when it is already completed and needs no indexing. */
    suspend fun storeSnapshot(
        indexDescriptor: IndexDescriptor,
        snapshot: SnapshotExtended,
        clusters: Long,
        snapshotSizeInfo: SnapshotSizeInfo,
        newClusters: Long,
    ): Boolean

    suspend fun finalizeSnapshot(indexDescriptor: IndexDescriptor, snapshot: Snapshot)

    suspend fun awaitSnapshotCompleteness(indexDescriptor: IndexDescriptor, snapshot: Snapshot)

    suspend fun markSnapshotPermanent(indexDescriptor: IndexDescriptor, snapshot: Snapshot, permanent: Boolean)

    /**
     * The result's toProceed tells the caller whether these clusters still need chunks; the tests
     * expect false once the clusters are finalized.
     */
    suspend fun storeClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, clusters: Set<FileClusterDTO>): StoreClustersResult

    suspend fun finalizeClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, clusters: Set<FileClusterDTO>)

    /**
     * clusterId ties the chunks to one stored cluster, and the returned StoredIndex carries the
     * time taken and some sample texts.
     */
    suspend fun indexChunks(indexDescriptor: IndexDescriptor, snapshot: Snapshot, clusterId: String, data: List<ItemToIndex>): StoredIndex

    /** Reuses the clusters of [oldRevision] with the same ids; returns the ids reused. */
    suspend fun reuseClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, oldRevision: String, clusterIds: Set<String>): Set<String>

    /** Reuses the clusters of [oldRevision] with the same content; returns the ids reused. */
    suspend fun tryReuseClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, oldRevision: String, clusters: Set<FileClusterDTO>): Set<String>

    /**
     * Pages through a snapshot's clusters, where the page key is the cluster id to continue after.
     */
    suspend fun getClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, page: IterablePage<FileClusterDTO>): IterableWithNext<FileClusterDTO>

    suspend fun resetIndexDescriptor(indexDescriptor: IndexDescriptor)

    suspend fun removeSnapshot(indexDescriptor: IndexDescriptor, snapshot: Snapshot)

    /**
     * Removes the repository's stored index, and the result counts the index scopes removed.
     */
    suspend fun removeRepositoryIndex(repository: String): RemoveRepositoryIndexResult

    suspend fun snapshotMetrics(indexDescriptor: IndexDescriptor, snapshot: Snapshot): SnapshotIndexMetricsData

    suspend fun addRepositoryAlias(repository: String, alias: String)

    suspend fun removeRepositoryAlias(repository: String, alias: String)

    suspend fun getReposUsage(customerCode: String): List<RepositoryUsage>
}
