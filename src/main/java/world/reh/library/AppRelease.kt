/*
 * Holds one release as a numeric code, version string, URL and notes.
 */
package world.reh.library

data class AppRelease(
    val code: Long,
    val version: String,
    val url: String,
    val notes: String,
)
