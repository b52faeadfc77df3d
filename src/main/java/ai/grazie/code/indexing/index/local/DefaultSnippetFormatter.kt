/*
 * A function object that turns a search result with content into a snippet string by delegating to
 * defaultFormatSnippet.
 */
package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.advsearch.pipeline.defaultFormatSnippet
import ai.grazie.code.indexing.model.search.SearchResultWithContent

internal object DefaultSnippetFormatter : (SearchResultWithContent) -> String {
    override fun invoke(searchResult: SearchResultWithContent): String = defaultFormatSnippet(searchResult)
}
