package ai.grazie.code.indexing.model.cluster

/**
 * A group of files indexed together; [contentHash] lets a later revision reuse it by content.
 */
data class FileClusterDTO(
    val id: String,
    val contentHash: String,
    val files: Long,
    val bytes: Long,
    val lines: Long,
)

data class StoreClustersResult(val toProceed: Boolean)
