package ai.grazie.code.indexing.model.index

/**
 * Where a chunk stands: a file path and its first and last line.
 */
data class ChunkPosition(val path: String, val start: Int, val end: Int)

enum class ChunkType { CODE_BLOCK, FILE, SYMBOL }

data class ItemToIndex(val data: String, val pos: ChunkPosition, val type: ChunkType)

data class StoredIndex(val durationMs: Long, val samples: List<String>)
