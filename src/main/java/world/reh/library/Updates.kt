/*
 * Looks for a newer build of this app in a remote JSON release manifest, keeps the manifest in
 * private preferences, and tells the user through a notification or a dialog. initialize sets up
 * the notification channel, a persisted periodic UpdateJob and a messaging topic subscription,
 * hands the caller the cached release at once, then starts a network check, so its callback runs
 * twice. check downloads and validates the manifest on a background thread, saves it, may post a
 * notification, and reports back on the main thread. Posting and cancelling both use notification
 * id 2, and the "notified" preference keeps each version from being announced more than once.
 */
package world.reh.library

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread
import org.json.JSONObject

object Updates {
    const val MANIFEST = "https://releases.example/release.json"
    private const val CHANNEL = "reh_app_updates"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("updates", Context.MODE_PRIVATE)

    /**
     * On P and later longVersionCode also carries the major version bits; older releases only have
     * the int versionCode. parse compares against this value.
     */
    fun installed(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    /**
     * Before Android 13 there is no runtime notification permission, so this is always true there.
     */
    fun notificationsAllowed(context: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * done first gets the cached result with a null error, then the result of the network check.
     */
    fun initialize(context: Context, done: (AppRelease?, String?) -> Unit) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "New versions of Story Shelf" }
        )
        val job = JobInfo.Builder(
            20261002,
            ComponentName(context, UpdateJob::class.java)
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(6 * 60 * 60 * 1000L)
            .setPersisted(true)
            .build()
        context.getSystemService(JobScheduler::class.java).schedule(job)
        FirebaseMessaging.getInstance().subscribeToTopic("reh_library_updates")
        val release = cached(context)
        // A cached manifest that is no longer newer than the installed build also gives null here.
        // For example, cached code 12 with installed code 12 clears any leftover update
        // notification.
        if (release == null) {
            manager.cancel(2)
        }
        done(release, null)
        check(context, done)
    }

    fun clearNotification(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(2)
    }

    fun cached(context: Context): AppRelease? {
        return try {
            // Missing, malformed or rejected cached data all end up as null rather than an
            // exception.
            prefs(context).getString("release", null)?.let { parse(context, JSONObject(it)) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A failed check throws IllegalStateException, which both callers catch. A valid manifest that
     * is not newer returns null: versionCode 15 with installed 15 gives null, and 16 gives a
     * release.
     */
    private fun parse(context: Context, manifest: JSONObject): AppRelease? {
        check(manifest.getString("package") == context.packageName)
        // Only accept download links served over HTTPS from known hosts.
        val url = Uri.parse(manifest.getString("url"))
        check(
            url.scheme == "https" &&
                url.host in setOf("releases.example", "downloads.example") &&
                url.userInfo == null
        )
        val release = AppRelease(
            manifest.getLong("versionCode"),
            manifest.getString("versionName"),
            url.toString(),
            manifest.optString("notes")
        )
        return release.takeIf { it.code > installed(context) }
    }

    fun check(
        context: Context,
        done: ((AppRelease?, String?) -> Unit)? = null
    ) {
        // The thread holds the application context, so it does not keep an Activity alive.
        val app = context.applicationContext
        thread {
            var release: AppRelease? = null
            var error: String? = null
            try {
                val connection = URL(MANIFEST).openConnection() as HttpsURLConnection
                try {
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000
                    // Redirects are not followed, so only the configured host can answer.
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("Cache-Control", "no-cache")
                    check(connection.responseCode == 200) { "Update server unavailable" }
                    val bytes = connection.inputStream.use { input ->
                        ByteArrayOutputStream().also { out ->
                            val buffer = ByteArray(4096)
                            while (true) {
                                val count = input.read(buffer)
                                if (count == -1) break
                                // Refuse manifests larger than 64 KiB.
                                check(out.size() + count <= 65_536)
                                out.write(buffer, 0, count)
                            }
                        }.toByteArray()
                    }
                    val manifest = JSONObject(String(bytes, Charsets.UTF_8))
                    release = parse(app, manifest)
                    // This runs only after parse accepts the manifest, so a rejected download
                    // leaves the earlier cache in place. A manifest that is not newer is still
                    // saved, and cached() judges it again later.
                    prefs(app).edit()
                        .putString("release", manifest.toString())
                        .putLong("checked", System.currentTimeMillis())
                        .apply()
                    release?.let { notify(app, it) }
                } finally {
                    connection.disconnect()
                }
            } catch (_: Exception) {
                // Every failure, including a wrong package or URL, maps to this one message.
                error = "Could not check for updates. Your offline library is still available."
            }
            if (done != null) {
                // Posting to the main looper lets callers update UI directly.
                Handler(Looper.getMainLooper()).post { done(release, error) }
            }
        }
    }

    private fun notify(context: Context, release: AppRelease) {
        if (!notificationsAllowed(context)) return
        // If 14 was recorded, release 14 is skipped and release 15 is posted and then recorded.
        // Nothing is recorded when permission is missing, so a later check can still notify.
        if (prefs(context).getLong("notified", 0) >= release.code) return
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("show_updates", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras.
        val pending = PendingIntent.getActivity(
            context,
            2,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notice = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle("Story Shelf ${release.version} is available")
            .setContentText("Tap to view the update and download it.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(2, notice)
        prefs(context).edit().putLong("notified", release.code).apply()
    }

    /**
     * parse has already limited the URL to https on the allowed hosts. ACTION_VIEW passes it to
     * whatever app handles it. When the manifest has no notes, optString yields an empty string.
     */
    fun show(activity: Activity, release: AppRelease): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle("Story Shelf ${release.version}")
            .setMessage(
                release.notes +
                    "\n\nDownload the update, then approve installation in Android. Your saved items stay on this phone."
            )
            .setPositiveButton("Download update") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.url)))
            }
            .setNegativeButton("Later", null)
            .show()
}
