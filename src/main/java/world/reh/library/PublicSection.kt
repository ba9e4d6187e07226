/*
 * Immutable record of one keyed section: heading, kind and content.
 */
package world.reh.library

data class PublicSection(
    val key: String,
    val heading: String,
    val kind: String,
    val content: String,
)
