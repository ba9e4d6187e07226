/*
 * Immutable record of one connection: target, text id, title, detail and kind.
 */
package world.reh.library

data class PublicConnection(
    val target: String,
    val textId: String,
    val title: String,
    val detail: String,
    val kind: String,
)
