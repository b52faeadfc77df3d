/*
 * Orders repositories by lowercased id ascending, so ids that differ only in letter case compare
 * as equal.
 */
package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.model.repository.Repository

private class LocalSearchClientGetRepositoriesByLowercaseIdComparator : Comparator<Repository> {
  override fun compare(a: Repository, b: Repository): Int =
    compareValues(a.id.lowercase(), b.id.lowercase())
}
