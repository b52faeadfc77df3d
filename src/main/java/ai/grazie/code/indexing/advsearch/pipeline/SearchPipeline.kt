package ai.grazie.code.indexing.advsearch.pipeline

import ai.grazie.code.indexing.model.search.SearchPipelineConfig

/**
 * A search that may take several steps; between steps the caller can enrich the candidates
 * (e.g. fill in their content) and pass them back through [SearchPipelineStepInput.candidatesWithContent].
 */
interface SearchPipeline<T> {
    suspend fun processStep(input: SearchPipelineStepInput<T>, step: Int): SearchPipelineStepOutput<T>
}

data class SearchPipelineStepInput<T>(
    val query: String,
    val rankingSize: Int,
    val config: SearchPipelineConfig,
    val candidatesWithContent: List<T>?,
)

data class SearchPipelineStepOutput<T>(
    val results: List<T>,
    val isFinalStep: Boolean,
)

/**
 * Thrown when a pipeline cannot be created, e.g. for an unknown pipeline name.
 */
class SearchPipelineException(message: String) : Exception(message)
