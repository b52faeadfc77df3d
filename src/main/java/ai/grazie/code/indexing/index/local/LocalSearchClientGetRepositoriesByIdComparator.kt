/*
 * Orders pairs by the id of their second, Repository, element in ascending order and ignores the
 * first element.
 */
package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.model.repository.Repository

private class LocalSearchClientGetRepositoriesByIdComparator : Comparator<Pair<*, Repository>> {
  override fun compare(a: Pair<*, Repository>, b: Pair<*, Repository>): Int =
    compareValues(a.second.id, b.second.id)
}
