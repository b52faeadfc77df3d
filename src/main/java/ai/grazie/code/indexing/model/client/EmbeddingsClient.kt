package ai.grazie.code.indexing.model.client

import ai.grazie.code.indexing.model.embedding.Embeddings

interface EmbeddingsClient {
    /** Embeds texts to be stored. */
    suspend fun compute(input: List<String>, dimensions: Int): Embeddings

    /** Embeds search queries. */
    suspend fun retrieve(input: List<String>, dimensions: Int): Embeddings
}
