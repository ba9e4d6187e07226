/*
 * Ranks catalogue documents against a search query by reducing both sides to lowercase,
 * accent-free word sequences and placing each document in a tier. query turns raw input into a
 * phrase and its significant tokens. Document.create prepares a title and newline-separated
 * aliases the same way. score compares the two, and order sorts the resulting Score values.
 * explanation runs the same pipeline to turn a tier into user-facing text.
 */
package world.reh.library

import java.text.Normalizer
import java.util.Locale

/** Ranks catalogue documents against a free-text search query. */
internal object SearchRelevance {
    private val words = Regex("[\\p{L}\\p{N}]+")
    private val articles = setOf("the", "a", "an")
    private val common = articles + setOf(
        "of", "and", "in", "on", "to", "for", "at", "from", "with", "by",
    )

    /**
     * Strips accents by decomposing and dropping combining marks, then keeps only letter and digit
     * runs joined by single spaces, so "Éloïse's Tale!" becomes "eloise s tale".
     */
    fun canonical(value: String): String = Normalizer
        .normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)
        .let { words.findAll(it).joinToString(" ") { m -> m.value } }

    /**
     * A value that is only an article, such as "the", becomes empty, because substringAfter falls
     * back to "".
     */
    private fun unarticle(value: String): String {
        val first = value.substringBefore(' ')
        return if (first in articles) value.substringAfter(' ', "") else value
    }

    /**
     * Removes common words unless that would leave nothing, so "of the" keeps both words while
     * "tale of two" yields [tale, two].
     */
    private fun significant(value: String): List<String> {
        val parts = value.split(' ').filter { it.isNotEmpty() }
        val meaningful = parts.filter { it !in common }
        return if (meaningful.isEmpty()) parts else meaningful
    }

    /**
     * The lookbehind stops a sign or term from starting inside a word, so "e-mail" yields "e" and
     * "mail" with no exclusion.
     */
    val terms = Regex("(?<![\\p{L}\\p{N}])([+-]?)(\"[^\"]+\"|[\\p{L}\\p{N}]+)")

    /** Recognises quotes and exclusions, then ranks only positive terms.
     *
     * Only the first 200 characters and the first 12 terms are considered;
     * terms with a leading minus are dropped. */
    fun query(raw: String): Query {
        // The 12-term cap is applied before minus terms are removed, so exclusions use up slots;
        // quote marks kept here are later stripped by canonical.
        val accepted = terms.findAll(raw.trim().take(200))
            .take(12)
            .filter { it.groupValues[1] != "-" }
            .joinToString(" ") { it.groupValues[2] }
        val phrase = unarticle(canonical(accepted))
        return Query(phrase, significant(phrase))
    }

    /** Describes why an entry matched the raw query, based on its score tier. */
    fun explanation(entry: Entry, raw: String): String = when (
        score(Document.create(entry.id, entry.kind, entry.title, entry.aliases), query(raw)).tier
    ) {
        0, 2, 4 -> ""
        6, 8 -> "Matches words in this title or name"
        1, 3, 5, 7 -> "Matches an alternative name, title or reference"
        9 -> "Matches words in an alternative name or reference"
        else -> "Matches catalogue details or a connection"
    }

    /**
     * Padding with spaces limits matches to whole words: "red fox" is found in "the red fox" but
     * not in "red foxes".
     */
    private fun containsPhrase(value: String, phrase: String) =
        " $value ".contains(" $phrase ")

    /** The title and aliases stay separate so a title/alias boundary cannot
     * manufacture a phrase match, while equivalent repeated aliases do not
     * receive duplicate weight. */
    data class Document(
        val id: String, val kind: String, val title: String, val aliases: List<String>,
    ) {
        // Cache the derived forms used for scoring.
        val core = unarticle(title)
        val tokens = significant(core)
        // One token list per alias, so tokens are never pooled across aliases.
        val aliasTokens = aliases.map(::significant)

        companion object {
            // Deduplication runs after canonicalisation, so "The Tale" and "tale" give one alias.
            fun create(id: String, kind: String, title: String, aliases: String) = Document(
                id, kind, canonical(title),
                aliases.lineSequence().map { unarticle(canonical(it)) }
                    .distinct().filter { it.isNotBlank() }.toList()
            )
        }
    }

    data class Query(val phrase: String, val tokens: List<String>)
    data class Score(
        val tier: Int, val matched: Int, val extra: Int, val kind: Int,
        val title: String, val id: String,
    )

    /**
     * Lower tiers sort first, then more matched tokens, then fewer surplus title tokens and a
     * lower kind rank; title and id break any remaining ties.
     */
    val order: Comparator<Score> = compareBy<Score> { it.tier }
        .thenByDescending { it.matched }
        .thenBy { it.extra }
        .thenBy { it.kind }
        .thenBy { it.title }
        .thenBy { it.id }

    fun score(document: Document, query: Query): Score {
        val kind = when (document.kind) {
            "character" -> 1
            "work" -> 0
            "poem" -> 0
            "letter" -> 2
            else -> 3
        }
        if (query.phrase.isEmpty()) return Score(10, 0, 0, 0, document.title, document.id)
        // A query token counts when it is a prefix of any title token, so "fo" matches "fox"; the
        // alias count takes the best single alias.
        val matched = query.tokens.count { token -> document.tokens.any { it.startsWith(token) } }
        val matchedAliasTokens = document.aliasTokens
            .maxOfOrNull { tokens -> query.tokens.count { token -> tokens.any { it.startsWith(token) } } } ?: 0
        // The first matching case wins: exact, then prefix, then whole-word phrase, then all
        // tokens, then some tokens, with title before alias at each level.
        val tier = when {
            document.core == query.phrase || document.tokens == query.tokens -> 0
            document.aliases.any { it == query.phrase } || document.aliasTokens.any { it == query.tokens } -> 1
            document.core.startsWith(query.phrase) -> 2
            document.aliases.any { it.startsWith(query.phrase) } -> 3
            containsPhrase(document.core, query.phrase) -> 4
            document.aliases.any { containsPhrase(it, query.phrase) } -> 5
            matched == query.tokens.size -> 6
            matchedAliasTokens == query.tokens.size -> 7
            matched > 0 -> 8
            matchedAliasTokens > 0 -> 9
            else -> 10
        }
        val alias = tier == 7 || tier == 9
        // Query [red, fox] against title "the red fox hunt" reaches tier 2 with extra 3 − 2 = 1;
        // tiers 7, 9 and 10 always get 0.
        val extra = if (tier <= 6 || tier == 8)
            (document.tokens.size - query.tokens.size).coerceAtLeast(0) else 0
        return Score(tier, if (alias) matchedAliasTokens else matched, extra, kind, document.title, document.id)
    }
}
