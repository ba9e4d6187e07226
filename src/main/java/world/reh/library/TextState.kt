package world.reh.library

/**
 * One row of the texts table, in its column order.
 */
data class TextState(
    val id: String,
    val workId: String,
    val kind: String,
    val label: String,
    val sequence: String,
    val title: String,
    val extant: Boolean,
    val date: String,
    val words: String,
    val note: String,
)
