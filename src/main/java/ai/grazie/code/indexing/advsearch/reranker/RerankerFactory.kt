package ai.grazie.code.indexing.advsearch.reranker

import ai.grazie.code.indexing.provider.LLMExecutor

/**
 * Creates [LLMReranker]s that ask [modelId] (the executor's default model when null).
 */
class RerankerFactory(private val modelId: String?) {
    fun create(llmExecutor: LLMExecutor): LLMReranker = LLMReranker(llmExecutor, modelId)
}

/**
 * Orders snippets by relevance to a query by asking an LLM.
 */
class LLMReranker(
    private val llmExecutor: LLMExecutor,
    private val modelId: String?,
) {
    /**
     * Returns indices into [snippets], most relevant first. Every index appears exactly once:
     * the ones the model left out follow in their original order.
     */
    suspend fun rerank(query: String, snippets: List<String>): List<Int> {
        if (snippets.isEmpty()) return emptyList()
        val answer = llmExecutor.answer(buildPrompt(query, snippets), "rerank", modelId, null)
        val ranked = INTEGER.findAll(answer).mapNotNull { it.value.toIntOrNull() }.filter { it in snippets.indices }
        return (ranked + snippets.indices).distinct().toList()
    }

    private fun buildPrompt(query: String, snippets: List<String>): String = buildString {
        appendLine("Rank the code snippets below by their relevance to the query.")
        appendLine()
        appendLine("Query:")
        appendLine(query)
        snippets.forEachIndexed { index, snippet ->
            appendLine()
            appendLine("Snippet $index:")
            appendLine(snippet)
        }
        appendLine()
        append("Answer only with the numbers of the snippets, most relevant first, separated by commas.")
    }

    private companion object {
        val INTEGER = Regex("-?\\d+")
    }
}
