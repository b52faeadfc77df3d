/*
 * Orders snapshot metadata by createdAt descending, newest first, by swapping the arguments to
 * compareValues.
 */
package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata

private class LocalSearchClientGetIndicesComparator : Comparator<SnapshotMetadata> {
  override fun compare(a: SnapshotMetadata, b: SnapshotMetadata): Int =
    compareValues(b.createdAt, a.createdAt)
}
