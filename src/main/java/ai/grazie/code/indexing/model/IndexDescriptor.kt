package ai.grazie.code.indexing.model

import ai.grazie.code.indexing.model.index.ChunkType

/**
 * One kind of index: [name] is unique and identifies it on disk; [dimensions] is the size of the
 * vectors that [embedModelId] produces for it.
 */
data class IndexDescriptor(
    val name: String,
    val scope: IndexScope,
    val version: Int,
    val dimensions: Int,
    val embedModelId: String,
)

/**
 * What a descriptor indexes.
 */
enum class IndexScope { CODE_BLOCKS, FILES, SYMBOLS }

/**
 * The chunk types a descriptor of this scope accepts.
 */
fun IndexScope.getIndexTypes(): Set<ChunkType> = when (this) {
    IndexScope.CODE_BLOCKS -> setOf(ChunkType.CODE_BLOCK)
    IndexScope.FILES -> setOf(ChunkType.FILE)
    IndexScope.SYMBOLS -> setOf(ChunkType.SYMBOL)
}

data class IndexAlias(val id: String)

object ProductionIndices {
    val CodeBlocks = IndexAlias("code-blocks")
    val Files = IndexAlias("files")
    val Symbols = IndexAlias("symbols")
}

fun IndexAlias.toIndexScope(): IndexScope = when (this) {
    ProductionIndices.CodeBlocks -> IndexScope.CODE_BLOCKS
    ProductionIndices.Files -> IndexScope.FILES
    ProductionIndices.Symbols -> IndexScope.SYMBOLS
    else -> throw IllegalArgumentException("Unknown index alias '$id'")
}

data class IndexAvailability(
    val indexAlias: IndexAlias,
    val snapshots: List<IndexSnapshotInfo>,
)

data class IndexSnapshotInfo(
    val rev: String,
    val branches: List<String>,
    val clusters: Long,
    val sizeKb: Long,
    val createdAt: Long,
)
