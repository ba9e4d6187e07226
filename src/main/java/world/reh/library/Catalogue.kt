/*
 * Catalogue gives read-only access to an SQLite catalogue of entities, facets, texts, appearances
 * and directories, and maps rows to Entry and related value types. At construction it uses a
 * downloaded file whose metadata marks public_content_index as 1; otherwise it uses a local file
 * that is first copied from assets if it does not exist. Every public method and getter is
 * @Synchronized on the instance, so the shared db handle and the three per-id caches are used by
 * one thread at a time. reload swaps the handle and empties the caches together. search builds one
 * WHERE clause from terms, kind, genre, years, filter specs and favourites, then ranks the matches
 * in memory through SearchRelevance or orders them in SQL.
 */
package world.reh.library

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

class Catalogue(context: Context) {
    /**
     * Holds recordedType results keyed by entity id, including "" for entities with no matching
     * facet, so those misses are not queried again.
     */
    private val types = mutableMapOf<String, String>()
    private val previews = mutableMapOf<String, PublicPreview>()
    /**
     * Holds one SearchRelevance.Document per entity id, built the first time a search matches that
     * id and reused by later searches.
     */
    private val ranking = mutableMapOf<String, SearchRelevance.Document>()
    private var db: SQLiteDatabase
    /**
     * entry() reads these columns by position 0–10, so any change to this list needs the same
     * change there.
     */
    private val fields = "e.id,e.kind,e.title,e.subtitle,e.description,e.image,e.year,e.genre,e.url,e.aliases,e.associations"
    init {
        // A downloaded catalogue is only used when it is marked as carrying the public content index
        val update = CatalogueUpdates.activeFile(context)?.takeIf { file ->
            runCatching {
                // The probe opens and closes its own handle, and runCatching turns any failure
                // (missing file, no metadata table) into false, so the local file is used instead.
                SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    db.rawQuery("SELECT value FROM metadata WHERE key='public_content_index'", null).use {
                        it.moveToFirst() && it.getString(0) == "1"
                    }
                }
            }.getOrDefault(false)
        }
        val file = update ?: File(context.filesDir, "catalogue-11.db")
        if (!file.exists()) {
            // The copy goes to a temporary name first, so the final file only exists once the full
            // copy has been written; a copy that stops part-way is redone on the next
            // construction.
            val temporary = File(context.filesDir, "catalogue.tmp")
            context.assets.open("catalogue.db").use { input -> temporary.outputStream().use { input.copyTo(it) } }
            check(temporary.renameTo(file)) { "Could not prepare the local catalogue" }
        }
        db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
    }

    /**
     * The new handle is opened before anything is cleared, so a failing open throws and leaves the
     * old handle and caches untouched; the caches are emptied because their values came from the
     * old file.
     */
    @Synchronized fun reload(file: File) { val old = db; db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY); types.clear(); previews.clear(); ranking.clear(); old.close() }

    @get:Synchronized val filePath get() = db.path

    private fun Cursor.entry() = Entry(getString(0), getString(1), getString(2), getString(3), getString(4), getString(5), getInt(6), getString(7), getString(8), getString(9), getString(10))

    /**
     * Arguments are bound as string parameters, and use closes the cursor after every row has been
     * read.
     */
    private fun entries(sql: String, args: List<String> = emptyList()) = db.rawQuery(sql, args.toTypedArray()).use { c -> buildList { while (c.moveToNext()) add(c.entry()) } }

    @Synchronized fun entry(id: String) = entries("SELECT $fields FROM entities e WHERE e.id=?", listOf(id)).firstOrNull()

    /**
     * Only poems and letters get a preview; other kinds return a default PublicPreview without a
     * query and without caching.
     */
    @Synchronized fun preview(entry: Entry): PublicPreview {
        if (entry.kind !in listOf("poem", "letter")) return PublicPreview()
        previews[entry.id]?.let { return it }
        val values = db.rawQuery(
            "SELECT key,value FROM facets WHERE entity_id=? AND key IN ('poetry_opening','letter_extract','letter_opening','extract_attribution')",
            arrayOf(entry.id)
        ).use { cursor -> buildMap {
            while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1))
        } }
        // A letter with a blank letter_extract falls back to letter_opening, drops the attribution
        // and passes true as the third argument; for example, extract "" and opening "Dear friend"
        // give PublicPreview("Dear friend", "", true).
        val preview = if (entry.kind == "poem") PublicPreview(values["poetry_opening"].orEmpty())
            else values["letter_extract"].orEmpty().ifBlank { values["letter_opening"].orEmpty() }.let { extract ->
                PublicPreview(extract, if (values["letter_extract"].isNullOrBlank()) "" else values["extract_attribution"].orEmpty(),
                    values["letter_extract"].isNullOrBlank())
            }
        previews[entry.id] = preview
        return preview
    }
    @Synchronized fun recordedType(entry: Entry): String {
        types[entry.id]?.let { return it }
        // Letters keep their type under document_format, all other kinds under type.
        val key = if (entry.kind == "letter") "document_format" else "type"
        val value = db.rawQuery("SELECT value FROM facets WHERE entity_id=? AND key=? LIMIT 1", arrayOf(entry.id, key)).use {
            if (it.moveToFirst()) it.getString(0) else ""
        }
        types[entry.id] = value
        return value
    }

    /**
     * COUNT(*) always returns exactly one row, so the result of moveToFirst is not checked.
     */
    @Synchronized fun count(kind: String) = db.rawQuery("SELECT COUNT(*) FROM entities WHERE kind=?", arrayOf(kind)).use { it.moveToFirst(); it.getInt(0) }
    /**
     * The stored value is parsed as an ISO yyyy-MM-dd date and shown as day, full English month
     * name and four-digit year; a value in any other form makes LocalDate.parse throw.
     */
    @get:Synchronized val listingDate get() = db.rawQuery("SELECT value FROM metadata WHERE key='public_listing_refreshed'", null).use { if (it.moveToFirst()) LocalDate.parse(it.getString(0)).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH)) else "1 October 2026" }
    /**
     * The genre column holds pipe-separated lists, so each list is split and merged into a set
     * before sorting; rows "Drama|Comedy" and "Comedy" give [Comedy, Drama].
     */
    @Synchronized fun genres() = db.rawQuery("SELECT DISTINCT genre FROM entities WHERE genre<>''", null).use { c -> buildSet { while (c.moveToNext()) addAll(c.getString(0).split('|')) }.sorted() }

    @Synchronized fun filterOptions(kind: String, key: String): List<String> =
        db.rawQuery("SELECT DISTINCT f.value FROM facets f JOIN entities e ON e.id=f.entity_id WHERE e.kind=? AND f.key=? ORDER BY f.value COLLATE NOCASE", arrayOf(kind, key)).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    /**
     * Returns up to limit entries and the total match count; favorites null means no favourites
     * restriction, while an empty set means nothing can match.
     */
    @Synchronized fun search(query: String, kind: String, genre: String, yearFrom: Int, yearTo: Int, favorites: Set<String>?, limit: Int = 60, filters: Map<String, String> = emptyMap()): SearchPage {
        val args = mutableListOf<String>(); val clauses = mutableListOf<String>()
        // The query is cut to 200 characters and passed through normalize(), and only the first 12
        // terms are used.
        val normalized = query.trim().take(200).normalize(); val scopedFilters = CatalogueFilters.active(kind, filters)
        SearchRelevance.terms.findAll(normalized).take(12).toList().forEach { term ->
            val negated = term.groupValues[1] == "-"; val value = term.groupValues[2]
            // Each term is reduced to its runs of letters and digits, so a term made only of
            // punctuation adds no clause.
            var terms = Regex("[\\p{L}\\p{N}]+").findAll(value).map { it.value }.toList()
            if (terms.isEmpty()) return@forEach
            // Unless character:context is set to "1", character searches match the character_name
            // facet by substring; a quoted "old man" becomes the single pattern %old man%, while
            // unquoted old man adds two separate clauses.
            if (kind == "character" && scopedFilters["character:context"] != "1") {
                if (value.startsWith('"')) terms = listOf(terms.joinToString(" "))
                terms.forEach {
                    clauses += (if (negated) "NOT " else "") +
                        "EXISTS(SELECT 1 FROM facets n WHERE n.entity_id=e.id AND n.key='character_name' AND n.value LIKE ?)"
                    args += "%$it%"
                }
            } else {
                // Other searches go through the full-text table, whose docid is matched against
                // e.rowid; unquoted sea sto becomes "sea* sto*" (prefix terms), quoted "sea storm"
                // becomes an exact phrase.
                clauses += "e.rowid " + (if (negated) "NOT " else "") + "IN(SELECT docid FROM search WHERE search.body MATCH ?)"
                args += if (value.startsWith('"')) "\"${terms.joinToString(" ")}\"" else terms.joinToString(" ") { "$it*" }
            }
        }
        if (kind.isNotEmpty()) { clauses += "e.kind=?"; args += kind }
        // Genre and year clauses always let character entities through; pipes on both sides force
        // a whole-element match, so Drama matches "|Drama|Comedy|" but not "|Melodrama|", and %
        // and _ in the genre are escaped.
        if (genre.isNotEmpty() && kind != "character") { clauses += "(e.kind='character' OR ('|'||e.genre||'|') LIKE ? ESCAPE '\\')"; args += "%|" + genre.replace("%", "\\%").replace("_", "\\_") + "|%" }
        if (yearFrom > 0 && kind != "character") { clauses += "(e.kind='character' OR e.year>=?)"; args += yearFrom.toString() }
        // The upper bound also excludes year 0, which the lower bound drops anyway whenever it is
        // positive.
        if (yearTo > 0 && kind != "character") { clauses += "(e.kind='character' OR (e.year>0 AND e.year<=?))"; args += yearTo.toString() }
        CatalogueFilters.specs(kind).forEach { spec ->
            val prefix = CatalogueFilters.prefix(kind, spec.key)
            // Toggle specs add no clause in this loop.
            val value = scopedFilters[prefix].orEmpty(); if (value.isBlank() || spec.control == "toggle") return@forEach
            if (spec.control == "range" || spec.control == "amount") {
                // Range values have the form "low|high", and a side that is blank or not a number
                // is left out, so "1900|" gives only f.number>=1900.0; with neither bound the
                // clause only requires the facet to exist.
                val parts = value.split('|'); val low = parts.getOrNull(0)?.toDoubleOrNull(); val high = parts.getOrNull(1)?.toDoubleOrNull()
                val condition = mutableListOf("f.entity_id=e.id", "f.key=?"); args += spec.key
                low?.let { condition += "f.number>=?"; args += it.toString() }; high?.let { condition += "f.number<=?"; args += it.toString() }
                clauses += "EXISTS(SELECT 1 FROM facets f WHERE ${condition.joinToString(" AND ")})"
            } else {
                (if (spec.control == "multi") value.split('\u001F') else listOf(value)).forEach { selected ->
                    val contains = spec.control == "text"
                    clauses += "EXISTS(SELECT 1 FROM facets f WHERE f.entity_id=e.id AND f.key=? AND f.value ${if (contains) "LIKE ? ESCAPE '\\'" else "=?"})"
                    // The correspondent filter is checked against the correspondent_search facet
                    // key.
                    args += if (spec.key == "correspondent") "correspondent_search" else spec.key
                    // Text controls do a substring match on the normalized input with % and _
                    // escaped; every other control needs an exact value.
                    args += if (contains) "%${selected.normalize().replace("%", "\\%").replace("_", "\\_")}%" else selected
                }
            }
        }
        // An empty favourites set returns at once, which also avoids building an empty IN() list.
        if (favorites != null) { if (favorites.isEmpty()) return SearchPage(emptyList(), 0); clauses += "e.id IN(${favorites.joinToString(",") { "?" }})"; args += favorites }
        val from = "FROM entities e" + if (clauses.isEmpty()) "" else " WHERE ${clauses.joinToString(" AND ")}"
        val sort = scopedFilters[kind + ":sort"].orEmpty()
        // Relevance ranking is used only for a non-empty query with no sort or the relevance sort;
        // every matching row is scored, so the total is the full match count, not the limit.
        if (normalized.isNotEmpty() && (sort.isEmpty() || sort == "Relevance / title")) {
            val queryInfo = SearchRelevance.query(normalized)
            val ranked = db.rawQuery("SELECT e.id,e.kind,e.title,e.aliases $from", args.toTypedArray()).use { cursor ->
                buildList { while (cursor.moveToNext()) {
                    val id = cursor.getString(0)
                    add(SearchRelevance.score(ranking.getOrPut(id) { SearchRelevance.Document.create(id, cursor.getString(1), cursor.getString(2), cursor.getString(3)) }, queryInfo))
                } }
            }
            val ids = ranked.sortedWith(SearchRelevance.order).take(limit).map { it.id }
            if (ids.isEmpty()) return SearchPage(emptyList(), 0)
            // Ids are fetched in chunks of 400 to stay under SQLite's limit on bound parameters
            // per statement.
            val byId = ids.chunked(400).flatMap { chunk ->
                entries("SELECT $fields FROM entities e WHERE e.id IN (${chunk.joinToString(",") { "?" }})", chunk)
            }.associateBy { it.id }
            // Entries are put back into ranked order through byId, and ids with no row are
            // dropped.
            return SearchPage(ids.mapNotNull { byId[it] }, ranked.size)
        }
        // The total is counted with the same arguments before the LIMIT argument is appended.
        val total = db.rawQuery("SELECT COUNT(*) $from", args.toTypedArray()).use { it.moveToFirst(); it.getInt(0) }
        val title = "COALESCE((SELECT value FROM facets WHERE entity_id=e.id AND key='sort_title' LIMIT 1),e.normalized_title)"
        val order = when (sort) {
            "Title A–Z" -> title
            "Publisher A–Z" -> "(SELECT value FROM facets WHERE entity_id=e.id AND key='publisher' LIMIT 1) COLLATE NOCASE,e.normalized_title"
            "Publication date — newest", "Publication date — oldest" -> {
                // Undated rows (year 0) sort last; when there is no sort_date facet the year is
                // padded, so 1923 becomes "19230000".
                val date = "COALESCE((SELECT value FROM facets WHERE entity_id=e.id AND key='sort_date' LIMIT 1),printf('%04d0000',e.year))"
                "CASE WHEN e.year=0 THEN 1 ELSE 0 END,$date${if (sort.endsWith("newest")) " DESC" else ""},$title"
            }
            "Recently added" -> "(SELECT number FROM facets WHERE entity_id=e.id AND key='added_rank' LIMIT 1),e.normalized_title"
            else -> if (kind == "letter") {
                val date = "COALESCE((SELECT value FROM facets WHERE entity_id=e.id AND key='sort_date' LIMIT 1),printf('%04d0000',e.year))"
                "CASE WHEN e.year=0 THEN 1 ELSE 0 END,$date,$title"
            } else "COALESCE((SELECT value FROM facets WHERE entity_id=e.id AND key='sort_title' LIMIT 1),e.normalized_title)"
        }
        // limit is appended as the last argument to match the final LIMIT placeholder.
        return SearchPage(entries("SELECT $fields $from ORDER BY $order LIMIT ?", args + limit.toString()), total)
    }

    /**
     * Texts are ordered by stage (outline or synopsis, draft, submission, published, other), then
     * by numeric sequence, then id; SELECT * makes the column positions depend on the table's
     * column order.
     */
    @Synchronized fun texts(workId: String) = db.rawQuery("SELECT * FROM texts WHERE work_id=? ORDER BY CASE WHEN kind LIKE '%outline%' OR kind LIKE '%synopsis%' THEN 0 WHEN kind LIKE '%draft%' THEN 1 WHEN kind LIKE '%submission%' THEN 2 WHEN kind LIKE '%published%' THEN 3 ELSE 4 END,CAST(sequence AS INTEGER),id", arrayOf(workId)).use { c -> buildList { while (c.moveToNext()) add(TextState(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getString(5),c.getInt(6)==1,c.getString(7),c.getString(8),c.getString(9))) } }
    /**
     * The text is looked up through its work so that the result comes from texts and keeps the
     * same mapping.
     */
    @Synchronized fun text(id: String) = db.rawQuery("SELECT work_id FROM texts WHERE id=?", arrayOf(id)).use { if (it.moveToFirst()) texts(it.getString(0)).firstOrNull { text -> text.id == id } else null }
    /**
     * With a textId, only appearances of that text in the work are listed; undated publications
     * come last.
     */
    @Synchronized fun publications(workId: String, textId: String? = null) = entries("SELECT DISTINCT $fields FROM entities e JOIN appearances a ON e.id=a.publication_id WHERE ${if (textId == null) "a.work_id=?" else "a.work_id=? AND a.text_id=?"} ORDER BY CASE WHEN e.year=0 THEN 1 ELSE 0 END,e.year,e.normalized_title", if (textId == null) listOf(workId) else listOf(workId, textId))
    @Synchronized fun characters(workId: String, textId: String? = null): List<Entry> {
        val entries = entries("SELECT DISTINCT $fields FROM entities e JOIN text_characters c ON c.character_id=e.id JOIN texts t ON c.text_id=t.id WHERE t.work_id=?${if (textId == null) "" else " AND t.id=?"} ORDER BY e.normalized_title", if (textId == null) listOf(workId) else listOf(workId, textId))
        if (textId == null) return entries
        // For a single text, each character takes its display name as title, and the subtitle
        // joins the original title and the presence with underscores turned into spaces; Ned shown
        // as Edward with presence mentioned_only gives title Edward and subtitle "Ned · mentioned
        // only".
        val bundled = db.rawQuery("SELECT character_id,display_name,presence FROM text_characters WHERE text_id=?", arrayOf(textId))
            .use { cursor -> buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1) to cursor.getString(2)) } }
        return entries.map { entry -> bundled[entry.id]?.let { (displayName, presence) ->
            entry.copy(title = displayName.ifBlank { entry.title }, subtitle = listOf(entry.title, presence.replace('_', ' ')).distinct().filter { it.isNotBlank() }.joinToString(" · "))
        } ?: entry }
    }
    @Synchronized fun worksForCharacter(id: String) = entries("SELECT DISTINCT $fields FROM entities e JOIN texts t ON t.work_id=e.id JOIN text_characters c ON c.text_id=t.id WHERE c.character_id=? ORDER BY e.normalized_title", listOf(id))
    @Synchronized fun lettersForCharacter(id: String) = entries("SELECT DISTINCT $fields FROM entities e JOIN letter_characters c ON c.letter_id=e.id WHERE c.character_id=? ORDER BY e.year,e.normalized_title", listOf(id))
    @Synchronized fun worksForPublication(id: String) = entries("SELECT DISTINCT $fields FROM entities e JOIN appearances a ON e.id=a.work_id WHERE a.publication_id=? ORDER BY e.normalized_title", listOf(id))
    @Synchronized fun contents(id: String) = db.rawQuery("SELECT title,page,kind,work_id,text_id FROM contents WHERE publication_id=? ORDER BY position", arrayOf(id)).use { c -> buildList { while (c.moveToNext()) add(ContentsRow(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4))) } }
    @Synchronized fun lettersForPublication(id: String) = entries("SELECT DISTINCT $fields FROM entities e JOIN letter_publications l ON l.letter_id=e.id WHERE l.publication_id=? ORDER BY e.year,e.normalized_title", listOf(id))
    @Synchronized fun publicationsForLetter(id: String) = entries("SELECT DISTINCT $fields FROM entities e JOIN letter_publications l ON l.publication_id=e.id WHERE l.letter_id=? ORDER BY e.year,e.normalized_title", listOf(id))
    /**
     * Picks up to four random works that have at least one text, so results differ between calls.
     */
    @Synchronized fun randomWorks() = entries("SELECT $fields FROM entities e WHERE e.kind='work' AND EXISTS(SELECT 1 FROM texts t WHERE t.work_id=e.id) ORDER BY RANDOM() LIMIT 4")
    /**
     * The input is passed through normalize() before the exact comparison with normalized_title.
     */
    @Synchronized fun findTitle(title: String) = entries("SELECT $fields FROM entities e WHERE e.normalized_title=? AND kind IN ('work','poem') LIMIT 1", listOf(title.normalize())).firstOrNull()
    /**
     * The default empty textId selects sections stored with an empty text_id.
     */
    @Synchronized fun details(owner: String, textId: String = "") = db.rawQuery("SELECT section_key,heading,kind,content FROM details WHERE owner_id=? AND text_id=? ORDER BY position", arrayOf(owner, textId)).use { c -> buildList { while (c.moveToNext()) add(PublicSection(c.getString(0), c.getString(1), c.getString(2), c.getString(3))) } }
    /**
     * The LEFT JOIN keeps directories with no members, counted as 0; an empty query gives the
     * pattern %% and matches every title.
     */
    @Synchronized fun directories(kind: String, query: String = "") = db.rawQuery("SELECT d.id,d.kind,d.title,d.description,d.url,COUNT(DISTINCT m.publication_id) FROM directories d LEFT JOIN directory_members m ON m.directory_id=d.id WHERE d.kind=? AND d.title LIKE ? GROUP BY d.id ORDER BY d.title COLLATE NOCASE", arrayOf(kind, "%$query%")).use { c -> buildList { while (c.moveToNext()) add(PublicDirectory(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getInt(5))) } }
    @Synchronized fun directory(id: String) = db.rawQuery("SELECT id,kind,title,description,url FROM directories WHERE id=?", arrayOf(id)).use { if (it.moveToFirst()) PublicDirectory(it.getString(0),it.getString(1),it.getString(2),it.getString(3),it.getString(4)) else null }
    @Synchronized fun directoryPublications(id: String) = entries("SELECT DISTINCT $fields FROM entities e JOIN directory_members m ON m.publication_id=e.id WHERE m.directory_id=? ORDER BY m.position,e.year,e.normalized_title", listOf(id))
    /**
     * Each directory is paired with the publication's role in it.
     */
    @Synchronized fun publicationDirectories(id: String) = db.rawQuery("SELECT d.id,d.kind,d.title,d.description,d.url,m.role FROM directories d JOIN directory_members m ON m.directory_id=d.id WHERE m.publication_id=? ORDER BY d.kind,m.position,d.title", arrayOf(id)).use { c -> buildList { while (c.moveToNext()) add(PublicDirectory(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4)) to c.getString(5)) } }

    /**
     * Builds one connection per text the character appears in, with label, display name and
     * presence joined by " · " after blanks are dropped.
     */
    @Synchronized fun exactAppearances(character: String) = db.rawQuery("SELECT t.work_id,t.id,e.title,t.label,c.display_name,c.presence,e.kind FROM text_characters c JOIN texts t ON t.id=c.text_id JOIN entities e ON e.id=t.work_id WHERE c.character_id=? ORDER BY e.kind,e.normalized_title,t.id", arrayOf(character)).use { cursor -> buildList { while (cursor.moveToNext()) add(PublicConnection(cursor.getString(0), cursor.getString(1), cursor.getString(2), listOf(cursor.getString(3), cursor.getString(4), cursor.getString(5).replace('_', ' ')).filter { it.isNotBlank() }.joinToString(" · "), cursor.getString(6))) } }

    companion object {
        /**
         * NFD splits accented letters into base letter and marks, the marks are removed and the
         * result lowercased, so "Élan" becomes "elan".
         */
        fun String.normalize() = Normalizer.normalize(this, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
    }
}
