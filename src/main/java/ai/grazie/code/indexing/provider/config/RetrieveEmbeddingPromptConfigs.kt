package ai.grazie.code.indexing.provider.config

object RetrieveEmbeddingPromptConfigs {
    /**
     * Retrieval instructions by model family: models trained with an instruction expect it before
     * every search query (and not before the stored texts).
     */
    private val queryPrefixes = listOf(
        "e5-" to "query: ",
        "bge-" to "Represent this sentence for searching relevant passages: ",
        "nomic-embed" to "search_query: ",
    )

    fun augmentRetrievalQuery(text: String, embedModelId: String): String {
        val prefix = queryPrefixes.firstOrNull { (family, _) -> family in embedModelId.lowercase() }?.second
        return if (prefix == null) text else prefix + text
    }
}
