/*
 * Declares the read side: listing indices, repositories and snapshots, and running searches.
 * Searches come in two forms: search picks the descriptor through an IndexAlias and the completed
 * snapshot through a SearchFilter, while searchByDescriptor is given both. A search can be one
 * step of a pipeline named in SearchPipelineConfig. For each later step, the caller passes the
 * step number and the previous step's candidates with content. The response's isFinalStep, or the
 * Boolean that searchByDescriptor returns, tells whether that step was the last. Dependency
 * searches work on packages rather than on a repository.
 */
package ai.grazie.code.indexing.model.client

import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexAvailability
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.search.DependencyId
import ai.grazie.code.indexing.model.search.IndexedRepository
import ai.grazie.code.indexing.model.search.IndexedRepositoryAggregated
import ai.grazie.code.indexing.model.search.RepositoryDependencies
import ai.grazie.code.indexing.model.search.RepositorySearchMode
import ai.grazie.code.indexing.model.search.SearchContext
import ai.grazie.code.indexing.model.search.SearchDependenciesResponse
import ai.grazie.code.indexing.model.search.SearchFilter
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchResponse
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext

interface SearchClient {
    /**
     * Returns the snapshots stored for the repository, grouped by index alias.
     */
    suspend fun getIndices(repository: String, indexAlias: IndexAlias? = null): List<IndexAvailability>

    /**
     * Pages through repositories indexed under indexAlias; query narrows them as searchMode says,
     * and CONTAINS is the only mode.
     */
    suspend fun getRepositories(
        indexAlias: IndexAlias,
        repos: IterablePage<String>,
        query: String? = null,
        searchMode: RepositorySearchMode = RepositorySearchMode.CONTAINS,
        logAllowed: Boolean = false,
        withMatchedText: Boolean = false,
    ): IterableWithNext<IndexedRepository>

    /**
     * Runs one step of [searchPipelineConfig]'s pipeline on the completed snapshot of [repository]
     * that [filter] selects (the newest without a filter).
     */
    suspend fun search(
        indexAlias: IndexAlias,
        text: String,
        repository: String,
        maxResults: Int,
        minScore: Double = 0.0,
        pathFilter: String? = null,
        logAllowed: Boolean = false,
        searchPipelineConfig: SearchPipelineConfig = SearchPipelineConfig.searchOnly,
        step: Int = 0,
        candidatesWithContent: List<SearchResultWithContent>? = null,
        filter: SearchFilter? = null,
        context: SearchContext? = null,
    ): SearchResponse

    /**
     * Searches the indices of the listed dependencies instead of one repository's.
     */
    suspend fun searchDependencies(
        indexAlias: IndexAlias,
        text: String,
        dependencies: List<DependencyId>,
        maxResults: Int,
        minScore: Double,
        logAllowed: Boolean,
        searchPipelineConfig: SearchPipelineConfig,
    ): SearchDependenciesResponse

    suspend fun checkEmbarkEnabled(): Boolean

    suspend fun getIndexDescriptors(indexAlias: IndexAlias? = null, maxVersion: Int? = null): Set<IndexDescriptor>

    /**
     * Both overloads list a repository's snapshots, and query narrows them; the tests expect feat
     * to find a snapshot on the feature branch.
     */
    suspend fun getSnapshots(indexDescriptor: IndexDescriptor, repository: String, query: String?): List<SnapshotMetadata>

    /**
     * The snapshots page's key is the revision to continue after.
     */
    suspend fun getSnapshots(
        indexDescriptor: IndexDescriptor,
        repository: String,
        snapshots: IterablePage<String>?,
        query: String?,
    ): IterableWithNext<SnapshotMetadata>

    /**
     * Returns only the snapshots marked completed, which are the ones search can select.
     */
    suspend fun getCompletedSnapshots(indexDescriptor: IndexDescriptor, repository: String): List<SnapshotMetadata>

    /**
     * Gives per-repository totals for one descriptor, rather than the per-alias snapshot lists of
     * the other overload.
     */
    suspend fun getRepositories(
        indexDescriptor: IndexDescriptor,
        repos: IterablePage<String>,
        query: String? = null,
    ): IterableWithNext<IndexedRepositoryAggregated>

    /** Like [search] on one snapshot; returns the hits and whether this step is the final one. */
    suspend fun searchByDescriptor(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        text: String,
        maxResults: Int,
        minScore: Double = 0.0,
        pathFilter: String? = null,
        searchPipelineConfig: SearchPipelineConfig = SearchPipelineConfig.searchOnly,
        step: Int = 0,
        candidatesWithContent: List<SearchResultWithContent>? = null,
    ): Pair<List<SearchResultWithType>, Boolean>

    suspend fun getIndexedDependencies(packageType: String, query: String?): List<RepositoryDependencies>

    suspend fun getMissingDependencies(limit: Int, days: Int): List<Pair<DependencyId, Long>>
}
