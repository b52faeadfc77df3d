/*
 * Orders native scored entries by ascending distance, so the nearest vector comes first and ties
 * compare equal.
 */
package ai.grazie.code.indexing.index.local

import org.jetbrains.embark.local.server.stubs.Embeddings

private class LocalSearchClientMapDistanceComparator : Comparator<Embeddings.scored_entry> {
  override fun compare(a: Embeddings.scored_entry, b: Embeddings.scored_entry): Int =
    compareValues(a.distance, b.distance)
}
