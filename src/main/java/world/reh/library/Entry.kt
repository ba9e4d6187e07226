/*
 * Holds one catalogue record, with its kind, display text, image, year, genre, URL, aliases and
 * associations.
 */
package world.reh.library

data class Entry(
    val id: String,
    val kind: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val image: String,
    val year: Int,
    val genre: String,
    val url: String,
    val aliases: String,
    val associations: String,
)
