/*
 * Checks offline which release manifests and catalogue packs the update code accepts. cached
 * writes a manifest to the updates preferences and reads it back through Updates.cached, so
 * changing one field shows whether that field decides whether a release is offered. install gzips
 * the sample catalogue into the cache directory. It then passes the pack to
 * CatalogueUpdates.install with a manifest whose checksums, size and counts match, unless change
 * breaks one of them.
 */
package world.reh.library

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** App and catalogue updates, offline: what the app accepts from its update servers. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each call starts from an accepted manifest and applies change last, so it differs from the
     * baseline in one field. commit writes to the preferences before they are read.
     */
    private fun cached(change: JSONObject.() -> Unit): AppRelease? {
        val manifest = JSONObject().put("package", "world.reh.library").put("versionCode", 12).put("versionName", "0.8.0")
            .put("url", "https://releases.example/story-shelf.apk").put("notes", "Faster search.").apply(change)
        context.getSharedPreferences("updates", 0).edit().putString("release", manifest.toString()).commit()
        return Updates.cached(context)
    }

    @Test
    fun onlyANewerReleaseOfThisAppFromAKnownHttpsHostIsOffered() {
        // The baseline is offered; each later case changes one field: another package, plain http,
        // another host, or a lower versionCode.
        assertEquals(AppRelease(12, "0.8.0", "https://releases.example/story-shelf.apk", "Faster search."), cached {})
        assertNull(cached { put("package", "world.reh.other") })
        assertNull(cached { put("url", "http://releases.example/story-shelf.apk") })
        assertNull(cached { put("url", "https://elsewhere.example/story-shelf.apk") })
        assertNull(cached { put("versionCode", 11) })
    }

    /**
     * Produces the lowercase hex digest, 64 characters long, which is the form used by both
     * revision and sha256.
     */
    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    /** Installs the sample catalogue with its title changed, under a manifest as the server makes it, changed by change. */
    private fun install(title: String, change: JSONObject.() -> Unit = {}): File {
        // Swapping the title gives each pack different content, so its revision differs from the
        // previous install's.
        val json = File("stubs/catalogue.json").readText().replace("Pigeons from Hell", title).toByteArray()
        // use closes the gzip stream before the bytes are taken, so the gzip trailer is written
        // and the pack is complete.
        val pack = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(json) } }.toByteArray()
        val file = File(context.cacheDir, "pack.gz").apply { writeBytes(pack) }
        // revision hashes the plain JSON, while sha256 and bytes describe the compressed pack, so
        // the two hashes cover different data.
        val info = JSONObject().put("schema", 1).put("min_app_code", 11).put("revision", sha256(json)).put("sha256", sha256(pack))
            .put("bytes", pack.size).put("encoding", "gzip").put("generated_at", "2026-12-18T09:00:00+01:00")
            .put("counts", JSONObject(String(json)).getJSONObject("counts")).apply(change)
        return CatalogueUpdates.install(context, info, file)
    }

    @Test
    fun aVerifiedCatalogueIsInstalledAndAnyMismatchIsRefused() {
        val installed = install("Pigeons from Hell, revised")
        assertEquals(installed, CatalogueUpdates.activeFile(context))
        val catalogue = Catalogue(context).apply { reload(installed) }
        assertEquals("Pigeons from Hell, revised", catalogue.entry("w:103")?.title)
        // 09:00 at +01:00 is 08:00 UTC on the same day, so the listing date is 18 December in
        // either zone.
        assertEquals("18 December 2026", catalogue.listingDate)
        // Each change spoils exactly one check: a wrong pack hash, a size one byte too large, a
        // wrong revision, or a work count that differs from the content.
        listOf<JSONObject.() -> Unit>(
            { put("sha256", "0".repeat(64)) },
            { put("bytes", getLong("bytes") + 1) },
            { put("revision", "0".repeat(64)) },
            { put("counts", JSONObject(getJSONObject("counts").toString()).put("work", 4)) },
        ).forEach { change ->
            assertThrows(IllegalArgumentException::class.java) { install("Pigeons from Hell, again", change) }
            // A refused pack leaves the earlier install active.
            assertEquals(installed, CatalogueUpdates.activeFile(context))
        }
    }
}
