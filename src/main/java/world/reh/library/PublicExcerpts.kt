/*
 * Shortens text to its first limit whitespace-separated words and appends an ellipsis when words
 * were dropped.
 */
package world.reh.library

object PublicExcerpts {
    fun words(text: String, limit: Int): String {
        val words = text.trim().split(Regex("\\s+")).filter(String::isNotBlank)
        return words.take(limit).joinToString(" ") + if (words.size > limit) "…" else ""
    }
}
