/*
 * Downloads, verifies and installs a read-only SQLite catalogue, and reports which installed copy
 * is current. check fetches a small JSON manifest and stops early when its revision is already
 * installed and ready; otherwise it downloads a gzip pack and passes it to install. install checks
 * the pack's length and SHA-256, decompresses it to JSON whose own SHA-256 must equal the
 * revision, and has build turn that JSON into a fresh database. It then renames the database to a
 * revision-named file and records it in shared preferences, where activeFile, revision and status
 * read it back. check and install are synchronized on the object, so one update runs at a time.
 */
package world.reh.library

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.util.JsonReader
import android.util.JsonToken
import java.io.File
import java.io.InputStreamReader
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object CatalogueUpdates {
    const val MANIFEST = "https://library.example/wp-json/library/v1/catalogue"
    /**
     * Maps each table name to its column count. A top-level JSON member with one of these names is
     * inserted with that many placeholders, and every name must appear exactly once before build
     * accepts the data.
     */
    private val sizes = linkedMapOf(
        "entities" to 12, "texts" to 10, "appearances" to 4,
        "text_characters" to 4, "contents" to 7, "letter_publications" to 3,
        "facets" to 4, "letter_characters" to 2, "details" to 8,
        "directories" to 5, "directory_members" to 4
    )
    /**
     * Each kind must have at least one entity, and its row count must equal the count in both the
     * manifest and the JSON.
     */
    val kinds = listOf("work", "poem", "letter", "character", "publication")

    /**
     * Holds the keys automatic, last_check, active_file and revision shared by every method below.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("catalogue_updates", Context.MODE_PRIVATE)

    /**
     * Defaults to on when the user has never changed it.
     */
    fun automatic(context: Context) = prefs(context).getBoolean("automatic", true)
    fun setAutomatic(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("automatic", on).apply()
    /**
     * True once more than an hour has passed since the last recorded check; with no check
     * recorded, last_check reads as 0, so it is due.
     */
    fun due(context: Context) =
        System.currentTimeMillis() - prefs(context).getLong("last_check", 0) > 3_600_000

    fun activeFile(context: Context): File? {
        val name = prefs(context).getString("active_file", "").orEmpty()
        // Only the revision-named pattern that install writes is accepted, so a stored value with
        // path separators or any other shape is refused.
        if (!name.matches(Regex("catalogue-data-[a-f0-9]{64}\\.db"))) return null
        val file = File(context.filesDir, name)
        if (!file.exists()) return null
        // The file is ready only if its metadata table marks the content index as built, which
        // build writes in the same transaction as the data. Any exception, such as a missing table
        // or an unreadable file, counts as not ready.
        val ready = try {
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT value FROM metadata WHERE key='public_content_index'", null)
                    .use { cursor -> cursor.moveToFirst() && cursor.getString(0) == "1" }
            }
        } catch (_: Exception) {
            false
        }
        return if (ready) file else null
    }
    fun revision(context: Context) = prefs(context).getString("revision", "").orEmpty()

    /**
     * Reports the last check as local time, with the day, the full English month name, the year
     * and a 24-hour clock.
     */
    fun status(context: Context): String {
        val last = prefs(context).getLong("last_check", 0)
        if (last == 0L) return "Catalogue updates have not been checked yet."
        val formatted = Instant.ofEpochMilli(last).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", Locale.ENGLISH))
        return "Last checked: $formatted"
    }

    private fun connection(address: String): HttpsURLConnection {
        val url = URL(address)
        // A URL with another scheme, host, explicit port or embedded credentials throws
        // IllegalArgumentException before any connection opens; this also applies to the pack URL
        // taken from the manifest.
        require(
            url.protocol == "https" && url.host == "library.example" &&
                url.port in listOf(-1, 443) && url.userInfo == null
        ) { "Unrecognised catalogue host" }
        return (url.openConnection() as HttpsURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 45_000
            // With redirects off, a 3xx response is not followed and fails the 200 check in
            // download.
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", "Library-Reader/0.7.0")
            // Asking for identity encoding keeps the byte count and hashes tied to the stored
            // bytes rather than to a transfer-compressed body.
            setRequestProperty("Accept-Encoding", "identity")
            useCaches = false
        }
    }

    private fun download(address: String, max: Long, target: File) {
        val connection = connection(address)
        try {
            require(connection.responseCode == 200) { "Catalogue server is temporarily unavailable" }
            // contentLengthLong is -1 when the server sends no length, which passes this check, so
            // the loop's running total enforces max as well.
            require(connection.contentLengthLong <= max) { "Catalogue download is too large" }
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(32_768)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        require(total <= max)
                        output.write(buffer, 0, read)
                    }
                    // Flushes the written bytes to disk before the caller reads or hashes the
                    // file.
                    output.fd.sync()
                }
            }
        } finally {
            // Runs on every path, including the size and status failures.
            connection.disconnect()
        }
    }

    private fun hash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32_768)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Two lowercase hex digits per byte give 64 characters, the same shape the revision and
        // sha256 patterns require.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns null when nothing changed and the new database file after an install. Any failure
     * propagates to the caller, and last_check is then left unchanged.
     */
    @Synchronized
    fun check(context: Context): File? {
        // Lists install's temporary files as well, so all of them are removed whichever way this
        // method exits.
        val temporary = listOf(
            File(context.cacheDir, "catalogue-manifest.tmp"),
            File(context.cacheDir, "catalogue-download.tmp"),
            File(context.cacheDir, "catalogue-json.tmp"),
            File(context.filesDir, "catalogue-data.tmp"),
            File(context.filesDir, "catalogue-data.tmp-journal")
        )
        try {
            val manifest = File(context.cacheDir, "catalogue-manifest.tmp")
            // The millisecond query value makes every manifest request a distinct URL, and the
            // manifest is capped at 64 KiB.
            download("$MANIFEST?check=${System.currentTimeMillis()}", 65_536, manifest)
            val info = JSONObject(manifest.readText())
            // A manifest that needs a newer app code than this one is rejected.
            require(info.getInt("schema") == 1 && info.getInt("min_app_code") <= BuildConfig.VERSION_CODE) {
                "Install the latest app to receive this catalogue"
            }
            val revision = info.getString("revision")
            val sha256 = info.getString("sha256")
            // Both values must be 64 lowercase hex characters, matching what hash produces.
            require(revision.matches(Regex("[a-f0-9]{64}")))
            require(sha256.matches(Regex("[a-f0-9]{64}")))
            // A matching revision is enough only if its file still exists and is marked ready;
            // otherwise the same revision is downloaded and installed again.
            if (revision == this.revision(context) && activeFile(context) != null) {
                prefs(context).edit().putLong("last_check", System.currentTimeMillis()).apply()
                return null
            }
            val pack = File(context.cacheDir, "catalogue-download.tmp")
            // The 16 MiB cap equals the largest byte count install accepts.
            download(info.getString("url"), 16_777_216, pack)
            return install(context, info, pack)
        } finally {
            temporary.forEach { it.delete() }
        }
    }

    @Synchronized
    internal fun install(context: Context, info: JSONObject, pack: File): File {
        val temporary = listOf(
            File(context.cacheDir, "catalogue-json.tmp"),
            File(context.filesDir, "catalogue-data.tmp"),
            File(context.filesDir, "catalogue-data.tmp-journal")
        )
        try {
            require(info.getInt("schema") == 1 && info.getInt("min_app_code") <= BuildConfig.VERSION_CODE)
            val revision = info.getString("revision")
            require(revision.matches(Regex("[a-f0-9]{64}")))
            val expected = info.getLong("bytes")
            require(expected in 1..16_777_216 && info.getString("encoding") == "gzip")
            // sha256 covers the compressed pack, and the revision covers the decompressed JSON
            // (checked below), so both stages are verified.
            require(pack.length() == expected && hash(pack) == info.getString("sha256")) {
                "Catalogue download could not be verified"
            }
            val json = temporary[0]
            GZIPInputStream(pack.inputStream()).use { input ->
                json.outputStream().use { output ->
                    val buffer = ByteArray(32_768)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Caps the decompressed JSON at 128 MiB; a pack within the 16 MiB limit
                        // fails here once its output passes 134,217,728 bytes.
                        require(total <= 128L * 1024 * 1024)
                        output.write(buffer, 0, read)
                    }
                }
            }
            require(hash(json) == revision) { "Catalogue revision could not be verified" }
            val target = temporary[1]
            // The temporary database sits in filesDir, the same directory as the final name, so
            // the rename below stays within one directory.
            build(context, json, target, info)
            val active = File(context.filesDir, "catalogue-data-$revision.db")
            val previous = activeFile(context)
            // A leftover file with the new name is replaced unless it is the file currently
            // recorded as active.
            if (active.exists()) {
                require(previous?.name != active.name) { "This catalogue is already installed" }
                require(active.delete())
            }
            // check throws IllegalStateException here, unlike the require calls around it.
            check(target.renameTo(active)) { "Could not save the new catalogue" }
            // commit writes synchronously and reports success, so older databases are pruned only
            // after the new name and revision are stored.
            require(
                prefs(context).edit()
                    .putString("active_file", active.name)
                    .putString("revision", revision)
                    .putLong("last_check", System.currentTimeMillis())
                    .commit()
            )
            // Keeps two catalogue databases, the new one and the one it replaces; files not
            // matching the pattern are left alone.
            context.filesDir.listFiles()
                ?.filter {
                    it.name.matches(Regex("catalogue-data-[a-f0-9]{64}\\.db")) &&
                        it.name != active.name && it.name != previous?.name
                }
                ?.forEach { it.delete() }
            return active
        } finally {
            temporary.forEach { it.delete() }
        }
    }

    internal fun build(context: Context, json: File, target: File, info: JSONObject) {
        val counts = mutableMapOf<String, Int>()
        val included = mutableSetOf<String>()
        // Deleting first makes openOrCreateDatabase start from an empty file.
        target.delete()
        val db = SQLiteDatabase.openOrCreateDatabase(target, null)
        try {
            val schema = context.assets.open("catalogue-schema.sql").bufferedReader().use { it.readText() }
            // Each semicolon-separated chunk of the schema asset runs as one statement, so the
            // asset must not contain a semicolon inside any statement.
            schema.split(';').filter { it.isNotBlank() }.forEach { db.execSQL(it) }

            var schemaVersion = 0
            // All inserts, checks, indexing and metadata share one transaction; any failed require
            // leaves it unsuccessful, so endTransaction rolls everything back and the ready flag
            // is never written.
            db.beginTransaction()
            try {
                // A streaming reader keeps memory use small even for JSON near the 128 MiB limit.
                JsonReader(InputStreamReader(json.inputStream(), Charsets.UTF_8)).use { reader ->
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (val name = reader.nextName()) {
                            "schema" -> schemaVersion = reader.nextInt()
                            "counts" -> {
                                reader.beginObject()
                                while (reader.hasNext()) counts[reader.nextName()] = reader.nextInt()
                                reader.endObject()
                            }
                            in sizes -> {
                                // A table name appearing twice fails here.
                                require(included.add(name))
                                val width = sizes.getValue(name)
                                // For a width of 4 this yields "?,?,?,?". Only names found in
                                // sizes reach the interpolated SQL.
                                val placeholders = List(width) { "?" }.joinToString(",")
                                db.compileStatement("INSERT OR IGNORE INTO $name VALUES($placeholders)")
                                    .use { statement ->
                                        var rows = 0
                                        reader.beginArray()
                                        while (reader.hasNext()) {
                                            // Caps every table at 500,000 rows.
                                            require(++rows <= 500_000)
                                            reader.beginArray()
                                            val values = mutableListOf<Any?>()
                                            while (reader.hasNext()) {
                                                // Too many fields fail as soon as the extra one is
                                                // read; too few fail after the row closes.
                                                require(values.size < width)
                                                values += when (reader.peek()) {
                                                    JsonToken.NULL -> {
                                                        reader.nextNull()
                                                        null
                                                    }
                                                    JsonToken.STRING -> {
                                                        val text = reader.nextString()
                                                        require(text.length <= 200_000)
                                                        text
                                                    }
                                                    // Numbers are read as text and stored as doubles.
                                                    // Booleans, objects and nested arrays end the build.
                                                    JsonToken.NUMBER -> reader.nextString().toDouble()
                                                    else -> error("Unexpected catalogue field")
                                                }
                                            }
                                            reader.endArray()
                                            require(values.size == width)
                                            // Column 11 is filled with the normalized form of column 2.
                                            if (name == "entities") {
                                                // Overwrites whatever the JSON sent for column 11,
                                                // and fails if column 2 is null or a number.
                                                values[11] = with(Catalogue) { (values[2] as String).normalize() }
                                            }
                                            // For these facet keys, the value column is stored in
                                            // Catalogue's normalized form.
                                            if (name == "facets" && values[1] in listOf("character_name", "species", "role", "correspondent_search", "sort_title")) {
                                                values[2] = with(Catalogue) { (values[2] as String).normalize() }
                                            }
                                            // SQLite bind indexes start at 1, hence index + 1.
                                            statement.clearBindings()
                                            values.forEachIndexed { index, value ->
                                                when (value) {
                                                    null -> statement.bindNull(index + 1)
                                                    is Number -> statement.bindDouble(index + 1, value.toDouble())
                                                    is String -> statement.bindString(index + 1, value)
                                                    else -> error("Unexpected field")
                                                }
                                            }
                                            // OR IGNORE drops a row that breaks a constraint
                                            // declared in the schema instead of failing the build.
                                            statement.executeInsert()
                                        }
                                        reader.endArray()
                                    }
                            }
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                }
                // Runs after the whole document is read, so a missing table or schema member is
                // caught even if the JSON is well formed.
                require(schemaVersion == 1 && included == sizes.keys) { "Incomplete public catalogue" }
                kinds.forEach { kind ->
                    val count = db.rawQuery("SELECT COUNT(*) FROM entities WHERE kind=?", arrayOf(kind))
                        .use { it.moveToFirst(); it.getInt(0) }
                    // The stored rows must match both declared counts. If 120 poems are declared
                    // but one row was ignored as a duplicate, 119 fails here.
                    require(count > 0 && count == info.getJSONObject("counts").getInt(kind) &&
                        count == counts[kind]) { "Catalogue record counts do not match" }
                }
                fun count(sql: String) = db.rawQuery(sql, null).use { it.moveToFirst(); it.getInt(0) }
                // Each entity id must start with one of the letters in the GLOB class, a colon and
                // a digit, so "l:42" passes while "x:1" or "w:" fails.
                require(count("SELECT COUNT(*) FROM entities WHERE kind NOT IN ('work','poem','letter','character','publication') OR title='' OR id NOT GLOB '[wclp]:[0-9]*'") == 0)
                // Every id these queries yield must exist in entities. The joined column name is
                // taken from the query text; a UNION result keeps the first SELECT's column name,
                // so the appearances query is joined on work_id.
                listOf(
                    "SELECT work_id FROM texts",
                    "SELECT work_id FROM appearances UNION SELECT publication_id FROM appearances",
                    "SELECT character_id FROM text_characters",
                    "SELECT publication_id FROM contents UNION SELECT work_id FROM contents WHERE work_id<>''",
                    "SELECT letter_id FROM letter_publications UNION SELECT publication_id FROM letter_publications",
                    "SELECT entity_id FROM facets",
                    "SELECT letter_id FROM letter_characters UNION SELECT character_id FROM letter_characters"
                ).forEach { source ->
                    val field = when {
                        "entity_id" in source -> "entity_id"
                        source.startsWith("SELECT character_id") -> "character_id"
                        source.startsWith("SELECT publication_id") -> "publication_id"
                        source.startsWith("SELECT letter_id") -> "letter_id"
                        else -> "work_id"
                    }
                    require(count("SELECT COUNT(*) FROM ($source) r LEFT JOIN entities e ON e.id=r.$field WHERE e.id IS NULL") == 0) {
                        "Catalogue connections could not be verified"
                    }
                }
                // Every character link must point at an existing text.
                require(count("SELECT COUNT(*) FROM text_characters c LEFT JOIN texts t ON t.id=c.text_id WHERE t.id IS NULL") == 0)
                // A non-empty text_id must name a text belonging to the same work as the row.
                require(count("SELECT COUNT(*) FROM appearances a LEFT JOIN texts t ON t.id=a.text_id WHERE a.text_id<>'' AND (t.id IS NULL OR t.work_id<>a.work_id)") == 0)
                require(count("SELECT COUNT(*) FROM contents a LEFT JOIN texts t ON t.id=a.text_id WHERE a.text_id<>'' AND (t.id IS NULL OR t.work_id<>a.work_id)") == 0)
                // Every detail needs an existing owner, and a non-empty text_id must name a text
                // of that owner.
                require(count("SELECT COUNT(*) FROM details d LEFT JOIN entities e ON e.id=d.owner_id WHERE e.id IS NULL") == 0)
                require(count("SELECT COUNT(*) FROM details d LEFT JOIN texts t ON t.id=d.text_id WHERE d.text_id<>'' AND (t.id IS NULL OR t.work_id<>d.owner_id)") == 0)
                // Every directory member must belong to an existing directory and point at an
                // entity of kind publication.
                require(count("SELECT COUNT(*) FROM directory_members m LEFT JOIN directories d ON d.id=m.directory_id LEFT JOIN entities e ON e.id=m.publication_id WHERE d.id IS NULL OR e.kind<>'publication' OR e.id IS NULL") == 0)
                // Indexing runs after every check passes and before the ready flags are written.
                index(db)
                db.execSQL("INSERT OR REPLACE INTO metadata VALUES('public_content_index','1')")
                db.execSQL("INSERT OR REPLACE INTO metadata VALUES('public_preview_index','1')")
                // generated_at must parse as an offset date-time, or the build fails and rolls
                // back; only its ISO local date is kept.
                db.execSQL("INSERT OR REPLACE INTO metadata VALUES('public_listing_refreshed',?)", arrayOf(OffsetDateTime.parse(info.getString("generated_at")).toLocalDate().toString()))
                db.execSQL("INSERT OR REPLACE INTO metadata VALUES('catalogue_revision',?)", arrayOf(info.getString("revision")))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // Runs after the transaction has ended; a result other than "ok" fails the build.
            val checked = db.rawQuery("PRAGMA integrity_check", null).use {
                it.moveToFirst()
                it.getString(0) == "ok"
            }
            require(checked)
        } finally {
            // On failure the partial file stays at target, and install's finally block deletes it.
            db.close()
        }
    }

    // Fills the full-text search table from each entity's own text plus the titles of related records.
    private fun index(db: SQLiteDatabase) {
        // Collects entity and text pairs from each relationship, mostly in both directions: a work
        // appearing in a publication gets the publication's title, and the publication gets the
        // work's.
        db.execSQL("CREATE TEMP TABLE related(entity_id TEXT,title TEXT)")
        listOf(
            "SELECT a.work_id,e.title FROM appearances a JOIN entities e ON e.id=a.publication_id",
            "SELECT a.publication_id,e.title FROM appearances a JOIN entities e ON e.id=a.work_id",
            "SELECT t.work_id,e.title FROM text_characters a JOIN texts t ON t.id=a.text_id JOIN entities e ON e.id=a.character_id",
            "SELECT a.character_id,e.title FROM text_characters a JOIN texts t ON t.id=a.text_id JOIN entities e ON e.id=t.work_id",
            "SELECT publication_id,title FROM contents",
            "SELECT owner_id,heading||' '||plain FROM details",
            "SELECT m.publication_id,d.title||' '||m.role FROM directory_members m JOIN directories d ON d.id=m.directory_id",
            "SELECT a.letter_id,e.title FROM letter_publications a JOIN entities e ON e.id=a.publication_id",
            "SELECT a.publication_id,e.title FROM letter_publications a JOIN entities e ON e.id=a.letter_id",
            "SELECT a.letter_id,e.title FROM letter_characters a JOIN entities e ON e.id=a.character_id",
            "SELECT a.character_id,e.title FROM letter_characters a JOIN entities e ON e.id=a.letter_id",
            "SELECT entity_id,value FROM facets WHERE key IN ('correspondent','publisher','language','species','role','poetry_opening','letter_extract','letter_opening')"
        ).forEach { db.execSQL("INSERT INTO related $it") }
        // With DISTINCT, group_concat joins with commas, and repeated titles for one entity appear
        // once.
        db.execSQL(
            "CREATE TEMP TABLE associations AS SELECT entity_id,group_concat(DISTINCT title) AS body " +
                "FROM related GROUP BY entity_id"
        )
        db.execSQL("CREATE INDEX associations_id ON associations(entity_id)")
        // Appends the gathered related titles to each entity's own associations column.
        db.execSQL("UPDATE entities SET associations=associations||' '||coalesce((SELECT body FROM associations WHERE entity_id=entities.id),'')")
        // The search docid equals the entity's rowid, so each hit maps back to its row. The body
        // joins columns 2 to 6 (title through associations) with spaces, treating null as empty,
        // and then normalizes the result.
        db.compileStatement("INSERT INTO search(docid,entity_id,body) VALUES(?,?,?)").use { insert ->
            db.rawQuery("SELECT rowid,id,title,subtitle,description,aliases,associations FROM entities", null).use { cursor ->
                while (cursor.moveToNext()) {
                    insert.clearBindings()
                    insert.bindLong(1, cursor.getLong(0))
                    insert.bindString(2, cursor.getString(1))
                    insert.bindString(3, with(Catalogue) { (2..6).joinToString(" ") { index -> cursor.getString(index).orEmpty() }.normalize() })
                    insert.executeInsert()
                }
            }
        }
        // The temporary tables are dropped before the transaction completes.
        db.execSQL("DROP TABLE associations")
        db.execSQL("DROP TABLE related")
    }
}
