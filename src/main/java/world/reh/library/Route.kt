/*
 * Holds mutable route state; every field defaults to zero or empty, so Route() needs no arguments.
 */
package world.reh.library

data class Route(
    var tab: Int = 0,
    var id: String = "",
    var textId: String = "",
    var query: String = "",
    var kind: String = "",
    var genre: String = "",
    var from: Int = 0,
    var to: Int = 0,
    var position: Int = 0,
    var filters: Map<String, String> = emptyMap()
)
