// Stand-in for the embeddings service, which can't be had here: each text's vector counts its
// words, hashed into the asked number of dimensions, normalised to unit length.
package standin

import ai.grazie.code.indexing.model.client.EmbeddingsClient
import ai.grazie.code.indexing.model.embedding.Embedding
import ai.grazie.code.indexing.model.embedding.Embeddings
import kotlin.math.sqrt

class HashingEmbeddingsClient : EmbeddingsClient {
    override suspend fun compute(input: List<String>, dimensions: Int): Embeddings =
        Embeddings(input.map { Embedding(embed(it, dimensions)) })

    override suspend fun retrieve(input: List<String>, dimensions: Int): Embeddings = compute(input, dimensions)

    private fun embed(text: String, dimensions: Int): DoubleArray {
        val counts = DoubleArray(dimensions)
        WORD.findAll(text.lowercase()).forEach { counts[Math.floorMod(it.value.hashCode(), dimensions)] += 1.0 }
        val norm = sqrt(counts.sumOf { it * it })
        return if (norm == 0.0) counts else DoubleArray(dimensions) { counts[it] / norm }
    }

    private companion object {
        val WORD = Regex("[\\p{L}\\p{N}_]+")
    }
}
