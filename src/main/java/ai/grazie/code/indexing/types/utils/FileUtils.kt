package ai.grazie.code.indexing.types.utils

object FileUtils {
    /** Adds the path filter to a search query, so the query embedding also leans to matching paths. */
    fun augmentQueryWithPathFilter(text: String, pathFilter: String?): String =
        if (pathFilter.isNullOrBlank()) text else "$text\npath: ${pathFilter.trim()}"
}
