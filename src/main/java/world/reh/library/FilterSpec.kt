/*
 * Describes one filter field; control defaults to "choice" and help to empty.
 */
package world.reh.library

data class FilterSpec(
    val key: String,
    val label: String,
    val control: String = "choice",
    val help: String = "",
)
