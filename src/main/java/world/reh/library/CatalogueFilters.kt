/*
 * Defines the filter controls for each catalogue kind and turns one flat filter map into keys and
 * summary text. All kinds share one map whose keys take the form "kind:key", so prefix builds a
 * key, active picks out one kind's non-blank entries, and description reads values back in spec
 * order. A sort choice is stored in the same map under "kind:sort" and is summarised last. An
 * unknown kind has no specs, so its description can only report a sort.
 */
package world.reh.library

object CatalogueFilters {
    /**
     * The first entry acts as the default: description omits the sort when the stored value equals
     * it.
     */
    val sorts = listOf(
        "Relevance / title",
        "Title A–Z",
        "Publication date — oldest",
        "Publication date — newest",
        "Publisher A–Z",
        "Recently added",
    )

    /**
     * The list order sets the order of parts in description; any unlisted kind gets an empty list.
     */
    fun specs(kind: String): List<FilterSpec> = when (kind) {
        "publication" -> listOf(
            FilterSpec("publication_type", "Publication type"),
            FilterSpec("format", "Edition format"),
            FilterSpec("contains", "Contains"),
            FilterSpec("platform", "Game / digital platform"),
            FilterSpec("classification", "Relationship to REH"),
            FilterSpec("publisher", "Publisher", "picker"),
            FilterSpec("language", "Language"),
            FilterSpec("publication_year", "Publication year", "range"),
        )
        "poem" -> listOf(
            FilterSpec("poetry_section", "Section"),
            FilterSpec("poetry_category", "Category"),
            FilterSpec("appearance_year", "Publication year", "range", "Matches any linked publication in the range, including reprints."),
        )
        "letter" -> listOf(
            FilterSpec("direction", "Direction"),
            FilterSpec("correspondent", "Correspondent", "text", "Search a name, for example Lovecraft or Novalyne."),
            FilterSpec("letter_state", "State"),
            FilterSpec("letter_year", "Letter year", "range"),
        )
        "work" -> listOf(
            FilterSpec("type", "Type"),
            FilterSpec("genre", "Genres", "multi", "Every selected genre must match."),
            FilterSpec("written_date", "Written year", "range"),
            FilterSpec("published_date", "Published year", "range"),
            FilterSpec("income", "Howard’s income ($)", "amount", "Howard’s net receipt when known; recorded income is the fallback."),
        )
        "character" -> listOf(
            FilterSpec("character_kind", "Kind"),
            FilterSpec("historicity", "Historicity"),
            FilterSpec("scope", "Found in"),
            FilterSpec("species", "Species / type", "text"),
            FilterSpec("role", "Role / occupation", "text"),
            FilterSpec("context", "Include contextual mentions", "toggle", "Search descriptions and connections as well as names and aliases."),
        )
        else -> emptyList()
    }

    /**
     * For example, prefix("poem", "poetry_section") gives "poem:poetry_section".
     */
    fun prefix(kind: String, key: String) = "$kind:$key"

    /**
     * Keys keep their prefix, and a stored "kind:sort" entry is included too.
     */
    fun active(kind: String, filters: Map<String, String>): Map<String, String> =
        filters.filterKeys { it.startsWith("$kind:") }
            .filterValues { it.isNotBlank() }

    fun description(kind: String, filters: Map<String, String>): String {
        val parts = mutableListOf<String>()
        specs(kind).forEach { spec ->
            val value = filters[prefix(kind, spec.key)].orEmpty()
            if (value.isNotBlank()) parts += if (spec.control == "toggle") spec.label else "${spec.label}: ${value.replace('|', '–').replace('\u001F', ',')}"
        }
        // Adds nothing if the sort is missing or is the default.
        filters[prefix(kind, "sort")]?.takeIf { it != sorts.first() }?.let { parts += "Sort: $it" }
        // Returns an empty string when no filter or sort is set.
        return parts.joinToString(" · ")
    }
}
