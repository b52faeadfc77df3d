package ai.grazie.code.indexing.model.embedding

/**
 * Embeddings of a batch of texts, in the order of the texts.
 */
class Embeddings(val embeddings: List<Embedding>)

class Embedding(val values: DoubleArray)
