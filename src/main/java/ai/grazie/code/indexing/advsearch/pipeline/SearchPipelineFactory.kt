package ai.grazie.code.indexing.advsearch.pipeline

import ai.grazie.code.indexing.advsearch.reranker.RerankerFactory
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType
import ai.grazie.code.indexing.provider.LLMExecutor

object SearchPipelineFactory {
    /**
     * Creates the pipeline named by [SearchPipelineConfig.pipeline].
     *
     * @param formatter turns a candidate into the text shown to the reranker; [defaultFormatSnippet] when null
     * @param toResult extracts the scored hit of a candidate
     * @throws SearchPipelineException for an unknown pipeline name
     */
    fun <T : SearchResultWithContent> createGeneric(
        config: SearchPipelineConfig,
        llmExecutor: LLMExecutor,
        rerankerFactory: RerankerFactory,
        search: suspend (String) -> List<T>,
        formatter: ((T) -> String)?,
        toResult: (T) -> SearchResultWithType,
    ): SearchPipeline<T> = when (config.pipeline.value) {
        SearchPipelineConfig.SEARCH_ONLY.value -> SearchOnlyPipeline(search, toResult)
        SearchPipelineConfig.LLM_RERANK.value ->
            LLMRerankPipeline(search, formatter ?: ::defaultFormatSnippet, rerankerFactory, llmExecutor)
        else -> throw SearchPipelineException("Unknown search pipeline '${config.pipeline.value}'")
    }
}

/**
 * Formats a hit as its path and line range on the first line, followed by its content.
 */
fun defaultFormatSnippet(result: SearchResultWithContent): String {
    val pos = result.result.pos
    return "${pos.path}:${pos.start}-${pos.end}\n${result.content.orEmpty()}"
}

/**
 * A single step: search, then keep the [SearchPipelineStepInput.rankingSize] most similar hits.
 */
private class SearchOnlyPipeline<T>(
    private val search: suspend (String) -> List<T>,
    private val toResult: (T) -> SearchResultWithType,
) : SearchPipeline<T> {
    override suspend fun processStep(input: SearchPipelineStepInput<T>, step: Int): SearchPipelineStepOutput<T> {
        val results = search(input.query)
            .sortedByDescending { toResult(it).scoredText.similarity }
            .take(input.rankingSize)
        return SearchPipelineStepOutput(results, isFinalStep = true)
    }
}

/**
 * Step 0 returns the search candidates; step 1 reranks the candidates the caller passes back
 * with their content, using an LLM. Reranker failures are not caught.
 */
private class LLMRerankPipeline<T>(
    private val search: suspend (String) -> List<T>,
    private val formatter: (T) -> String,
    private val rerankerFactory: RerankerFactory,
    private val llmExecutor: LLMExecutor,
) : SearchPipeline<T> {
    override suspend fun processStep(input: SearchPipelineStepInput<T>, step: Int): SearchPipelineStepOutput<T> =
        when (step) {
            0 -> SearchPipelineStepOutput(search(input.query), isFinalStep = false)
            1 -> {
                val candidates = requireNotNull(input.candidatesWithContent) {
                    "Step 1 of the llm-rerank pipeline needs candidatesWithContent"
                }
                val order = rerankerFactory.create(llmExecutor).rerank(input.query, candidates.map(formatter))
                val results = order.take(input.rankingSize).map { candidates[it] }
                SearchPipelineStepOutput(results, isFinalStep = true)
            }
            else -> throw IllegalArgumentException("The llm-rerank pipeline has no step $step")
        }
}
