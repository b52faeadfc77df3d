/*
 * Counts and sizes for one snapshot's stored index, as IndexingClient.snapshotMetrics returns
 * them.
 */
package ai.grazie.code.indexing.model.metrics

data class SnapshotIndexMetricsData(
    val vectorsSize: Long,
    val vectorsCount: Long,
    val clustersCount: Long,
    val filesCount: Long,
    val filesSizeKB: Long,
    val fileFilesCount: Long,
    val fileFilesBytes: Long,
    val fileTotalLines: Long,
    val materializedViews: List<String>?,
)
