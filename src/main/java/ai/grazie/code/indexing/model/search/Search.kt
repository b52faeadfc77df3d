/*
 * Holds the types that SearchClient takes and returns. SearchFilter picks the snapshot, and
 * SearchPipelineConfig names the pipeline together with its candidatesPoolSize and LLM profile.
 * Each result pairs a similarity score with a ChunkPosition and ChunkType, and can also carry the
 * chunk's text for the next pipeline step. A SearchResponse also reports which descriptor and
 * revision answered, and the durations recorded under each name.
 */
package ai.grazie.code.indexing.model.search

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.index.ChunkPosition
import ai.grazie.code.indexing.model.index.ChunkType
import ai.grazie.code.indexing.model.repository.Repository
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata

/**
 * Selects a completed snapshot by its revision and/or one of its branches.
 */
data class SearchFilter(val revision: String? = null, val branch: String? = null)

@JvmInline
value class SearchPipelineName(val value: String)

data class SearchPipelineConfig(
    val pipeline: SearchPipelineName,
    val candidatesPoolSize: Int? = null,
    val llmProfile: String = "default",
) {
    /**
     * searchOnly is the one-step default of search and searchByDescriptor; LLM_RERANK is only a
     * name here, with no ready config built on it.
     */
    companion object {
        val SEARCH_ONLY = SearchPipelineName("search-only")
        val LLM_RERANK = SearchPipelineName("llm-rerank")
        val searchOnly = SearchPipelineConfig(SEARCH_ONLY)
    }
}

data class SearchScore(val similarity: Double)

data class SearchResultWithType(val scoredText: SearchScore, val pos: ChunkPosition, val type: ChunkType)

data class SearchResultWithContent(val result: SearchResultWithType, val content: String?)

data class SearchResponse(
    val results: List<SearchResultWithType>,
    val resultsWithContent: List<SearchResultWithContent>,
    val indexDescriptor: IndexDescriptor,
    val indexedRev: String,
    val durations: Map<String, Long>,
    val isFinalStep: Boolean,
)

class IndexNotFoundException(message: String) : Exception(message)

data class IndexedRepository(
    val indexDescriptor: IndexDescriptor,
    val repository: String,
    val latestSnapshots: List<SnapshotMetadata>,
)

data class IndexedRepositoryAggregated(
    val repository: Repository,
    val indexDescriptor: IndexDescriptor,
    val indexSize: Long,
    val snapshotsCount: Long,
    val completedSnapshotsCount: Long,
    val completedSnapshotsFilesSizeKB: Long,
    val lastSnapshotCommand: String?,
    val lastSnapshotVersion: String?,
    val lastSnapshotEventTime: Long?,
)

enum class RepositorySearchMode { CONTAINS }

/**
 * SearchContext has no members and is only passed through to search.
 */
class SearchContext

data class DependencyId(val id: String)

data class RepositoryDependencies(val repository: String, val dependencies: List<DependencyId>)

data class SearchDependenciesResponse(val results: List<SearchResultWithType>)
