// Stand-in for the paging types of the cloud model library, which can't be had here.
package ai.grazie.model.cloud.paging

/**
 * A page request: at most [size] items after the one whose key is [startExclusive].
 */
class IterablePage<T>(val startExclusive: String? = null, val size: Int)

/**
 * A page of [values]; [hasNext] tells whether another page may follow.
 */
data class IterableWithNext<T>(val values: List<T>, val hasNext: Boolean) {
    companion object {
        fun <T> from(values: List<T>, requestedPageSize: Int): IterableWithNext<T> =
            IterableWithNext(values, hasNext = values.size >= requestedPageSize)

        fun <T> empty(): IterableWithNext<T> = IterableWithNext(emptyList(), hasNext = false)
    }
}
