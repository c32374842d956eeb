/*
 * check fetches and parses the release record on a background thread, then stores the result in
 * latest and the matching APK path in apkPath before calling done on that same thread. run reads
 * both fields, so it has nothing to do until a check has filled latest. The download thread posts
 * progress, failures and the final hand-over to the main looper. handOver either opens the
 * installer or keeps the file in pendingApk, and resumePending hands it over once installing is
 * allowed.
 */
package au.com.welvetro.mccsync

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

// Reads Helm's published release record, downloads its APK with a progress bar,
// proves it (size and sha-256, then ApkCheck.ours) and hands it to Android's
// installer. When Helm's own record can't be read, the older record is read instead.
object HelmUpdate
{
    // Helm's own record and APK; the OLD_ pair is the fallback.
    const val JSON_PATH = "/downloads/welvetro-helm.json"
    const val APK_PATH = "/downloads/welvetro-helm.apk"
    const val OLD_JSON_PATH = "/downloads/welvetro-cockpit.json"
    const val OLD_APK_PATH = "/downloads/welvetro-cockpit.apk"

    // When built by parse, sha256 is always 64 lowercase hex digits and size is between 1 and
    // 400,000,000 bytes.
    data class Release(val versionCode: Int, val versionName: String, val sha256: String, val size: Long, val notes: String)

    // Null for anything that isn't a well-formed release record.
    fun parse(body: String?): Release?
    {
        /**
         * A null or blank body makes JSONObject throw, so the caller gets null instead of an
         * exception.
         */
        val o = try { JSONObject((body ?: "").trim()) } catch (e: Exception) { return null }
        val code = o.optInt("version_code", 0)
        val sha = o.optString("sha256", "").trim().lowercase()
        val size = o.optLong("size", 0L)
        /**
         * Any one of these rejects the record: a version_code of 0 or less, a hash that isn't 64
         * hex digits after lowercasing (63 digits fails), or a size of 0 or above 400,000,000.
         */
        if (code <= 0 || !sha.matches(Regex("^[0-9a-f]{64}$")) || size <= 0 || size > 400_000_000L) return null
        /**
         * A missing version_name falls back to the code as text, so 270 gives "270". The name is
         * cut to 20 characters and the notes to 2000.
         */
        return Release(code, o.optString("version_name", code.toString()).trim().take(20), sha, size,
            o.optString("notes", "").trim().take(2000))
    }

    // Only the check thread writes this. It is null after a check that could read neither record.
    @Volatile var latest: Release? = null
        private set
    // Zero means never checked, or a forced check. check compares it with the clock to apply the
    // throttle.
    @Volatile private var checkedAt: Long = 0
    // This is true from the start of a check until its thread ends, so checked stays false while a
    // fetch is in flight.
    @Volatile private var checking = false
    // The APK name that goes with the record last read; the download pulls from it.
    @Volatile private var apkPath = APK_PATH

    val checked get() = checkedAt > 0L && !checking
    // handOver sets this when installing isn't allowed yet. It is cleared when the installer is
    // started or when the file has gone.
    @Volatile var pendingApk: File? = null
        private set

    // The Home card's words.
    fun homeWords(r: Release) = "Update available: Helm ${r.versionName}"

    // The About → Updates line.
    fun aboutWords(r: Release?, running: Int, checked: Boolean) =
        if (r != null && r.versionCode > running) "Update available: Helm ${r.versionName}"
        else if (checked) "Helm is up to date"
        else "Not checked yet"

    // One logcat line describing what a check found.
    fun checkLine(r: Release?, running: Int, newName: Boolean) =
        if (r == null) "Home check: no release read, running $running"
        else if (r.versionCode > running) "Home check: Helm ${r.versionName} (${r.versionCode}) published, running $running" + (if (newName) "" else " (old file name)")
        else "Home check: up to date, running $running, published ${r.versionCode}"

    // A check that ignores the half-hour throttle.
    fun checkNow(ctx: Context, done: () -> Unit)
    {
        // With the timestamp at zero, check's throttle test is false, so a fetch always starts.
        checkedAt = 0
        check(ctx, done)
    }

    // A line only when a strictly newer published code names itself.
    fun line(r: Release?, running: Int): String? = r?.takeIf { it.versionCode > running }?.let { "Helm ${it.versionName} available" }

    // Trailing slashes are stripped so they don't double up with the leading slash of each path.
    private fun base(ctx: Context) = WebPolicy.siteBase(App.store(ctx).pairing()?.url).trimEnd('/')

    fun check(ctx: Context, done: () -> Unit)
    {
        val now = System.currentTimeMillis()
        // Within 30 minutes (1,800,000 ms) of the last start, check returns without ever calling
        // done. A call 10 minutes after the last one does nothing.
        if (now - checkedAt < 30 * 60 * 1000L && checkedAt > 0) return
        // The time is stamped before fetching, so a failed fetch also starts the 30-minute wait.
        checkedAt = now
        val base = base(ctx)
        checking = true
        Thread {
            // Helm's own record first; only when it can't be read does the old one count.
            val fresh = parse(fetchText(base, JSON_PATH))
            var rel = fresh
            // If neither record parses, latest becomes null and apkPath keeps whatever value it
            // had before.
            if (rel == null)
            {
                rel = parse(fetchText(base, OLD_JSON_PATH))
                if (rel != null) apkPath = OLD_APK_PATH
            }
            else apkPath = APK_PATH
            latest = rel
            // 292 is the running build's version code.
            try { Log.i("HelmUpdate", checkLine(latest, 292, fresh != null)) } catch (e: Throwable) { }
            checking = false
            // done runs on this background thread, not on the main thread.
            done()
        }.start()
    }

    private fun fetchText(base: String, path: String): String? = try
    {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.connectTimeout = 10000
        c.readTimeout = 10000
        c.setRequestProperty("User-Agent", App.userAgent())
        // A non-200 status, a 10-second connect or read timeout, or any exception gives null,
        // which parse also turns into null.
        if (c.responseCode == 200) c.inputStream.use { String(it.readBytes(), Charsets.UTF_8) } else null
    }
    catch (e: Exception) { null }

    // Download (with a real progress bar), prove, and hand to Android's installer.
    fun run(act: Activity)
    {
        // Nothing is shown unless a check has already read a release.
        val r = latest ?: return
        val d = act.resources.displayMetrics.density
        // The bar counts tenths of a percent, from 0 to 1000.
        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000; isIndeterminate = false }
        val words = TextView(act).apply { textSize = 14f; setTextColor(HelmTheme.ink); text = "Downloading Helm ${r.versionName}..." }
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * d).toInt(), (12 * d).toInt(), (24 * d).toInt(), 0)
            addView(words)
            addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (24 * d).toInt()).apply { topMargin = (10 * d).toInt() })
        }
        if (r.notes.isNotBlank())
        {
            val scroll = ScrollView(act).apply {
                val note = TextView(act).apply { textSize = 13f; setTextColor(HelmTheme.ink); text = "What's new in Helm ${r.versionName}" + System.lineSeparator() + r.notes }
                addView(note)
            }
            box.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = (14 * d).toInt() })
        }
        // Close only dismisses the dialog. The download thread keeps running and posts to the
        // views anyway.
        val dialog = AlertDialog.Builder(act).setTitle("Update Helm").setView(box).setNegativeButton("Close", null).setCancelable(false).showFull()
        val ui = Handler(Looper.getMainLooper())
        val ctx = act.applicationContext
        Thread {
            val dir = Updates.dir(ctx).apply { mkdirs() }
            // Both files are named by version code, so a finished or partial file from an earlier
            // run of the same release is found again.
            val apk = File(dir, "${r.versionCode}.home.apk")
            val part = File(dir, "${r.versionCode}.home.part")
            try
            {
                // An existing APK is kept only when its size and hash match the record. Otherwise
                // it is deleted and fetched again into the .part file.
                if (!(apk.isFile && apk.length() == r.size && Records.sha256Hex(apk.inputStream()) == r.sha256))
                {
                    apk.delete()
                    var lastPct = -1
                    try { Log.i("HelmUpdate", "Home download: Helm ${r.versionName} (${r.versionCode}) ${if (part.isFile && part.length() > 0) "from ${UpdateDownload.mb(part.length())} " else ""}of ${UpdateDownload.mb(r.size)}") } catch (e: Throwable) { }
                    try
                    {
                        UpdateDownload.fetch(base(ctx) + apkPath, part, r.size, App.userAgent(), 15000, 60000) { got ->
                            val pct = (got * 1000 / r.size).toInt().coerceIn(0, 1000)
                            // Posting only when the tenth-percent value changes avoids a
                            // main-thread post for every chunk.
                            if (pct != lastPct) { lastPct = pct; ui.post { bar.progress = pct; words.text = progressText(r.versionName, got, r.size) } }
                        }
                    }
                    catch (e: UpdateDownload.TooLarge)
                    {
                        // The oversized part is dropped so a retry starts fresh. The rethrow
                        // reaches the outer catch, which reports it.
                        part.delete()
                        throw e
                    }
                    if (part.length() == r.size && Records.sha256Hex(part.inputStream()) == r.sha256)
                    {
                        // The file only takes the .apk name after it has been verified. A failed
                        // rename leaves no file behind.
                        if (!part.renameTo(apk))
                        {
                            part.delete()
                            return@Thread failure(ui, dialog, act, "Helm's update couldn't be kept on this controller. Try again.")
                        }
                    }
                    else
                    {
                        part.delete()
                        return@Thread failure(ui, dialog, act, "The download didn't match its check, so nothing was installed. Try again.")
                    }
                }
                ui.post { words.text = "Checking Helm ${r.versionName}..."; bar.isIndeterminate = true }
                // This runs again whether the APK was just renamed or reused, right before
                // ApkCheck.ours.
                if (!(apk.length() == r.size && Records.sha256Hex(apk.inputStream()) == r.sha256))
                {
                    apk.delete()
                    return@Thread failure(ui, dialog, act, "The download didn't match its check, so nothing was installed. Try again.")
                }
                // A file that matches the size and hash but fails ApkCheck.ours for this version
                // code is still deleted.
                if (!ApkCheck.ours(ctx, apk, r.versionCode))
                {
                    apk.delete()
                    return@Thread failure(ui, dialog, act, "That file isn't Helm from WelveTro, so nothing was installed.")
                }
                // Dismissing and handing over run on the main thread. Dismiss is skipped if Close
                // already shut the dialog.
                ui.post {
                    if (dialog.isShowing) dialog.dismiss()
                    handOver(act, apk)
                }
            }
            catch (e: Exception)
            {
                // Network errors and the rethrown TooLarge land here. The message falls back to
                // the exception's class name when it has no text.
                failure(ui, dialog, act, "Helm's update didn't download (${e.message ?: e.javaClass.simpleName}). Check the internet and try again.")
            }
        }.start()
    }

    private fun failure(ui: Handler, dialog: AlertDialog, act: Activity, message: String)
    {
        // Every failure offers Retry, which starts the whole run again.
        ui.post {
            // The progress dialog is closed first, so it never shows alongside the failure dialog.
            if (dialog.isShowing) dialog.dismiss()
            AlertDialog.Builder(act).setTitle("Update Helm")
                .setMessage(message)
                .setPositiveButton("Retry") { _, _ -> run(act) }
                .setNegativeButton("Close", null)
                .showFull()
        }
    }

    // Locale.ROOT keeps a dot as the decimal point. For example, 30,000,000 of 120,000,000 gives
    // "30.0 of 120.0 MB  25%". A total of zero shows 0% instead of dividing by zero.
    fun progressText(name: String, got: Long, total: Long) =
        "Downloading Helm %s  %.1f of %.1f MB  %d%%".format(Locale.ROOT, name, got / 1_000_000.0, total / 1_000_000.0,
            if (total > 0L) (got * 100 / total).toInt() else 0)

    private fun handOver(act: Activity, apk: File)
    {
        if (!Updates.canInstall(act))
        {
            // Installing isn't allowed yet: keep the APK and send the user to the
            // setting; resumePending carries on once it is allowed.
            pendingApk = apk
            AlertDialog.Builder(act).setTitle("Update Helm")
                .setMessage("Android needs your OK for Helm to install its update. Turn on \"Allow from this source\", then come back - the update carries on by itself.")
                .setPositiveButton("Open Android settings") { _, _ -> try { act.startActivity(Updates.unknownSourcesIntent(act)) } catch (e: Exception) { } }
                .setNegativeButton("Not now", null)
                .showFull()
            return
        }
        // This is cleared before the installer opens, so resumePending won't hand the same file
        // over twice.
        pendingApk = null
        try { act.startActivity(Updates.installIntent(act.applicationContext, apk)) }
        catch (e: Exception)
        {
            // Retry calls handOver with the same file, which tests the install permission again.
            AlertDialog.Builder(act).setTitle("Update Helm")
                .setMessage("Android's installer didn't open (${e.javaClass.simpleName}).")
                .setPositiveButton("Retry") { _, _ -> handOver(act, apk) }
                .setNegativeButton("Close", null)
                .showFull()
        }
    }

    // Hands over a waiting APK once installing is allowed.
    fun resumePending(act: Activity)
    {
        val p = pendingApk ?: return
        // If the file has been deleted since it was kept, the pending state is dropped.
        if (!p.isFile) { pendingApk = null; return }
        // If installing is still not allowed, the file stays pending for the next call.
        if (Updates.canInstall(act)) handOver(act, p)
    }
}
