/*
 * Immutable record of a public directory, whose count defaults to zero.
 */
package world.reh.library

data class PublicDirectory(
    val id: String,
    val kind: String,
    val title: String,
    val description: String,
    val url: String,
    val count: Int = 0,
)
