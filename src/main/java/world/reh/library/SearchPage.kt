/*
 * Pairs a list of entries with a separately stored total count, both read-only properties.
 */
package world.reh.library

data class SearchPage(
    val entries: List<Entry>,
    val total: Int
)
