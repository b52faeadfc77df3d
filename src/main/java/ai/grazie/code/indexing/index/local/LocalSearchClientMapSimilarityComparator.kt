/*
 * Orders search results by similarity descending, highest score first, by swapping the arguments
 * to compareValues.
 */
package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.model.search.SearchResultWithType

private class LocalSearchClientMapSimilarityComparator : Comparator<SearchResultWithType> {
  override fun compare(a: SearchResultWithType, b: SearchResultWithType): Int =
    compareValues(b.scoredText.similarity, a.scoredText.similarity)
}
