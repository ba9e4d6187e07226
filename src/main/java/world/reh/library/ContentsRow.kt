/*
 * Holds one contents line; textId defaults to an empty string when not given.
 */
package world.reh.library

data class ContentsRow(
    val title: String,
    val page: String,
    val kind: String,
    val workId: String,
    val textId: String = "",
)
