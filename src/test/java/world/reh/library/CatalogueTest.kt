/*
 * Checks the Catalogue's search, filters, sorting, favourites, relevance order and related-record
 * lookups against the bundled catalogue, loaded through Robolectric's application. Each test
 * compares ids, titles or rows with fixed values, so the expectations follow the bundled data. The
 * ids helper mirrors the search screen's call with the default limit and keeps only entry ids in
 * result order.
 */
package world.reh.library

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the search and record screens rest on, on the bundled catalogue. */
@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    private val catalogue = Catalogue(RuntimeEnvironment.getApplication())

    /**
     * A null favorites set means no restriction, while an empty set means nothing is saved.
     */
    private fun ids(query: String, kind: String = "", genre: String = "", from: Int = 0, to: Int = 0, favorites: Set<String>? = null, filters: Map<String, String> = emptyMap()) =
        catalogue.search(query, kind, genre, from, to, favorites, filters = filters).entries.map { it.id }

    @Test
    fun queriesMatchWordsPrefixesPhrasesAndExclusions() {
        // A word prefix is enough, and every word must match, since no entry has both phoenix and
        // pigeons.
        assertEquals("w:101", ids("phoen sword").first())
        assertEquals(emptyList<String>(), ids("phoenix pigeons"))
        // Quotes require the words in order, so the reversed phrase finds nothing.
        assertEquals(listOf("w:102", "c:402", "p:502"), ids("\"red shadows\""))
        assertEquals(emptyList<String>(), ids("\"shadows red\""))
        // A leading minus drops entries with that word while keeping other Conan matches.
        assertTrue("w:101" in ids("conan") && "w:101" !in ids("conan -phoenix") && "l:301" in ids("conan -phoenix"))
        // Marks are folded on both sides, so the accented and plain spellings meet.
        assertEquals(listOf("c:401"), ids("Bêlit"))
        assertEquals(listOf("c:401"), ids("belit"))
        // An alias matches too, here with the kind narrowed to characters.
        assertEquals(listOf("c:401"), ids("amra", "character"))
    }

    @Test
    fun kindGenreAndYearsNarrowTheResults() {
        assertEquals(listOf("w:201", "w:202"), ids("", "poem"))
        assertTrue(catalogue.genres().containsAll(listOf("Adventure", "Horror", "Southern gothic")))
        assertEquals(listOf("w:102", "w:103"), ids("", "work", "Horror").sorted())
        // Only w:101 falls within 1930 to 1935 among works.
        assertEquals(listOf("w:101"), ids("", "work", from = 1930, to = 1935))
    }

    @Test
    fun eachFilterControlNarrowsItsKind() {
        assertEquals(listOf("w:102"), ids("", "work", filters = mapOf("work:type" to "Novelette")))
        assertEquals(listOf("p:503"), ids("", "publication", filters = mapOf("publication:publisher" to "Gnome Press")))
        // The range value "1930|1940" sets both bounds.
        assertEquals(listOf("p:501"), ids("", "publication", filters = mapOf("publication:publication_year" to "1930|1940")))
        // An empty low side leaves only the upper bound of 100.
        assertEquals(listOf("w:102"), ids("", "work", filters = mapOf("work:income" to "|100")))
        // Only w:103 passes, although w:102 is also Horror in the genre drop-down above, so this
        // multi filter keeps fewer entries than Horror alone.
        assertEquals(listOf("w:103"), ids("", "work", filters = mapOf("work:genre" to "Horror\u001FSouthern gothic")))
        assertEquals(listOf("l:301"), ids("", "letter", filters = mapOf("letter:correspondent" to "Lovecraft")))
        assertEquals(emptyList<String>(), ids("aquilonia", "character"))
        // With the toggle on, the same query reaches a character that the plain search misses.
        assertEquals(listOf("c:401"), ids("aquilonia", "character", filters = mapOf("character:context" to "1")))
    }

    @Test
    fun sortsAndFavourites() {
        assertEquals(listOf("w:103", "w:101", "w:102"), ids("", "work", filters = mapOf("work:sort" to "Publication date — newest")))
        assertEquals(listOf("w:102", "w:101", "w:103"), ids("", "work", filters = mapOf("work:sort" to "Recently added")))
        // An empty favourites set returns no entries, unlike null.
        assertEquals(0, catalogue.search("", "", "", 0, 0, emptySet()).total)
        assertEquals(listOf("c:401", "w:102"), ids("", favorites = setOf("w:102", "c:401")).sorted())
    }

    @Test
    fun listingDateComesFromTheCatalogue() {
        assertEquals("17 December 2026", catalogue.listingDate)
    }

    @Test
    fun relevanceRanksExactThenPrefixThenAliasThenContained() {
        val documents = listOf(
            SearchRelevance.Document.create("w:4", "work", "Shadows in the Red Moonlight", ""),
            SearchRelevance.Document.create("w:3", "work", "The Moon of Skulls", "Red moon"),
            SearchRelevance.Document.create("w:2", "work", "Red Nails", ""),
            SearchRelevance.Document.create("w:1", "work", "Red", ""),
        )
        val query = SearchRelevance.query("red")
        // An exact title beats a prefix, which beats a match only in the alias, which beats a word
        // merely inside a longer title.
        assertEquals(listOf("w:1", "w:2", "w:3", "w:4"), documents.map { SearchRelevance.score(it, query) }.sortedWith(SearchRelevance.order).map { it.id })
    }

    @Test
    fun textsConnectionsAndDirectories() {
        assertEquals(listOf("t:1010", "t:1011", "t:1012", "t:1013"), catalogue.texts("w:101").map { it.id })
        // Asked per text, characters carry text-level titles and role subtitles; asked per work,
        // they come under plain names.
        assertEquals(listOf("King Conan" to "Conan · major role", "Thoth-Amon" to "Thoth-Amon · minor role"), catalogue.characters("w:101", "t:1013").map { it.title to it.subtitle })
        assertEquals(listOf("Conan", "Thoth-Amon"), catalogue.characters("w:101").map { it.title })
        assertEquals(
            listOf(ContentsRow("The Phoenix on the Sword", "1", "story", "w:101"), ContentsRow("Cimmeria", "5", "poem", ""), ContentsRow("A letter on the Hyborian Age", "12", "letter", "")),
            catalogue.contents("p:503"),
        )
        // findTitle resolves the contents row that has no work id, as the publication page does.
        assertEquals("w:201", catalogue.findTitle("Cimmeria")?.id)
        assertEquals(listOf("Gnome Press"), catalogue.directories("publisher", "gno").map { it.title })
        // Counts follow the directories' default order.
        assertEquals(listOf(1, 2), catalogue.directories("publisher").map { it.count })
    }
}
