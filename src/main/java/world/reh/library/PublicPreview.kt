/*
 * Preview text and attribution. Every field has a default, so an empty preview needs no arguments.
 */
package world.reh.library

data class PublicPreview(
    val text: String = "",
    val attribution: String = "",
    val openingOnly: Boolean = false,
)
