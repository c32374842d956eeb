package au.com.welvetro.mccsync

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.TextViewCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {

    private val handler = Handler(Looper.getMainLooper())

    private lateinit var unpaired: View
    private lateinit var paired: View
    private lateinit var revokedNote: TextView
    private lateinit var scanButton: Button
    private lateinit var codeInput: EditText
    private lateinit var pairMessage: TextView
    private lateinit var connectedTo: TextView
    private lateinit var lastSync: TextView
    private lateinit var counts: TextView
    private lateinit var lastError: TextView
    private lateinit var accessBox: View
    private lateinit var accessText: TextView
    private lateinit var accessButton: Button
    private lateinit var flyNote: TextView
    private lateinit var disconnect: TextView
    private lateinit var updateButton: Button

    /**
     * 0 means nothing has been offered yet. Otherwise this holds the version code of the last
     * update this instance offered.
     */
    private var offeredUpdateVersion = 0
    // Set while a pairing ping is in flight; an overlapping pair is dropped.
    @Volatile private var pairing = false
    // When the firmware watch started for the current DJI stretch (0 = not armed).
    @Volatile private var fwSince = 0L

    /**
     * The ticker re-renders the screen and the live line every 2000 ms on the main looper, from
     * onStart until onStop.
     */
    private val ticker = object : Runnable {
        override fun run() {
            render()
            liveLine()
            handler.postDelayed(this, 2000)
        }
    }

    // The QR scanner (zxing, in-process).
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { pairWith(it) }
    }

    /**
     * Whatever the answer, the access state is re-read by render() and sync is kicked.
     */
    private val readPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { render(); kick() }

    private val returnFromSettings =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { render(); kick() }

    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * A result without a "code" extra is ignored. Any returned code is copied into the field, but
     * pairing only starts on RESULT_OK.
     */
    private val codeEntry =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val pick = res.data?.getStringExtra("code") ?: return@registerForActivityResult
            codeInput.setText(pick)
            if (res.resultCode == Activity.RESULT_OK) pairWith(pick)
        }

    private fun openCodeEntry() {
        // The current field text goes along as "code", so the entry screen starts from it.
        codeEntry.launch(
            Intent(this, CodeEntryActivity::class.java)
                .putExtra("code", codeInput.text?.toString().orEmpty()),
        )
    }

    /**
     * The install only resumes if permission to install from this app was granted while away.
     */
    private val returnFromUnknownSources =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (Updates.canInstall(this)) startInstall()
        }

    private val folderPicker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            res.data?.data?.let {
                // Taking the persistable grant keeps read access to the picked folder across
                // restarts. A pick that offers no persistable grant throws SecurityException,
                // which is ignored.
                try {
                    contentResolver.takePersistableUriPermission(
                        it,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                } catch (_: SecurityException) {
                }
            }
            // A cancelled pick still re-renders and kicks, so the access box reflects the current
            // state.
            render()
            kick()
        }

    override fun onDestroy() {
        // Only a real finish stops the RTSP share, not a configuration change.
        if (isFinishing) RtspShare.stop(this)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        HelmTheme.applyTo(this)
        super.onCreate(savedInstanceState)

        // A relaunch onto an already-running Helm finishes this instance
        // before any of the startup below runs.
        if (LaunchRules.alreadyRunning(isTaskRoot, intent?.action, intent?.categories)) {
            finish()
            return
        }
        setContentView(R.layout.activity_main)

        unpaired = findViewById(R.id.unpaired)
        paired = findViewById(R.id.paired)
        revokedNote = findViewById(R.id.revokedNote)
        scanButton = findViewById(R.id.scanButton)
        codeInput = findViewById(R.id.codeInput)
        pairMessage = findViewById(R.id.pairMessage)
        connectedTo = findViewById(R.id.connectedTo)
        lastSync = findViewById(R.id.lastSync)
        counts = findViewById(R.id.counts)
        lastError = findViewById(R.id.lastError)
        accessBox = findViewById(R.id.accessBox)
        accessText = findViewById(R.id.accessText)
        accessButton = findViewById(R.id.accessButton)
        flyNote = findViewById(R.id.flyNote)
        disconnect = findViewById(R.id.disconnect)
        disconnect.paintFlags = disconnect.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // No camera at all means no scanner.
        val hasCamera = packageManager.hasSystemFeature(
            android.content.pm.PackageManager.FEATURE_CAMERA_ANY,
        )
        // A phone reporting a camera yet offering none gets no scanner either.
        val usableCameras = try {
            (getSystemService(Context.CAMERA_SERVICE) as CameraManager)
                .cameraIdList.size
        } catch (_: Exception) {
            // Any failure reading the camera list counts as no cameras.
            0
        }
        if (!hasCamera || usableCameras == 0) scanButton.visibility = View.GONE

        scanButton.setOnClickListener {
            scanLauncher.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt(getString(R.string.scan_prompt))
                    .setBeepEnabled(false)
                    .setOrientationLocked(false),
            )
        }
        findViewById<Button>(R.id.pasteButton).setOnClickListener {
            // Only the first clip item is used, coerced to text. An empty clipboard or blank text
            // does nothing.
            val pasted = getSystemService(ClipboardManager::class.java)
                ?.primaryClip
                ?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)?.coerceToText(this)?.toString()
            if (!pasted.isNullOrBlank()) {
                codeInput.setText(pasted)
                pairWith(pasted)
            }
        }
        // The code line is not edited in place: a tap opens the code entry screen.
        codeInput.isFocusable = false
        codeInput.isFocusableInTouchMode = false
        codeInput.isCursorVisible = false
        codeInput.isLongClickable = false
        codeInput.setOnClickListener { openCodeEntry() }
        findViewById<Button>(R.id.connectButton).setOnClickListener {
            // An empty code line opens the entry screen instead of trying to pair.
            if (codeInput.text.isNullOrBlank()) openCodeEntry() else
            pairWith(codeInput.text.toString())
        }
        disconnect.setOnClickListener { confirmDisconnect() }
        findViewById<Button>(R.id.routesButton).setOnClickListener {
            startActivity(Intent(this, RoutesActivity::class.java).putExtra("library", true))
        }
        findViewById<Button>(R.id.cameraViewButton).setOnClickListener {
            val ctx = this
            // The job is read only when the build wants jobs. It is indexed by position: [0] is
            // sent as "job" and [2] as "site".
            val job = if (JobsActivity.wanted(ctx)) JobContext.get(ctx) else null
            when {
                // A job build without a chosen job goes to the job picker;
                // a chosen but unstarted job opens that job.
                JobsActivity.wanted(ctx) && job == null ->
                    startActivity(Intent(ctx, JobsActivity::class.java))
                job != null && !JobContext.isStarted(ctx) -> startActivity(
                    Intent(ctx, JobsActivity::class.java)
                        .putExtra("job", job[0]).putExtra("site", job[2]),
                )
                else -> startActivity(
                    Intent(ctx, RoutesActivity::class.java).putExtra("camera", true),
                )
            }
        }
        // Any Throwable from the SDK gives a null state, which lets RadarStart fall back to the
        // last kept start.
        findViewById<Button>(R.id.droneCheckButton).setOnClickListener {
            // A failed SDK start leaves the radar without aircraft state.
            val state = try {
                (application as App).takeIf { it.aircraftStarted() }?.aircraft?.state()
            } catch (_: Throwable) { null }
            // The radar start comes from the aircraft state or the last one kept.
            val cluster = RadarStart.pick(state, RadarStart.last(this))
            val pair = App.store(this).pairing()
            WebScreenActivity.open(
                this,
                WebPolicy.droneCheckUrlAt(pair?.url, cluster),
                "Radar",
                "‹ Back",
            )
        }
        findViewById<Button>(R.id.mccButton).setOnClickListener {
            val pair = App.store(this).pairing()
            // Without a Mothership URL, the tap does nothing.
            WebPolicy.mothershipUrl(pair?.url)?.let {
                WebScreenActivity.open(this, it, "Mothership", "‹ Back")
            }
        }
        findViewById<Button>(R.id.albumButton).setOnClickListener {
            startActivity(Intent(this, AlbumActivity::class.java))
        }
        findViewById<Button>(R.id.recordsButton).setOnClickListener {
            startActivity(Intent(this, RecordsActivity::class.java))
        }
        findViewById<Button>(R.id.portalButton).setOnClickListener {
            // Without a label from the store, the Portal tap does nothing.
            val label = App.store(this).portalTile() ?: return@setOnClickListener
            WebPolicy.portalUrl(App.store(this).pairing()?.url)?.let {
                WebScreenActivity.open(this, it, label, "‹ Back")
            }
        }
        // Appearance: one tap flips day/night and the page repaints in place.
        findViewById<ImageView?>(R.id.themeButton)?.let { b ->
            fun paint() {
                b.setImageDrawable(HomeSettings.themeIcon(this))
                b.contentDescription = ThemeIcon.words(HelmTheme.dark)
            }
            paint()
            b.setOnClickListener {
                // The theme is toggled first, so paintHome() and paint() read the new colours.
                HelmTheme.toggle(this)
                paintHome()
                paint()
                // The aircraft card's labels are painted in code - repaint
                // it, and invalidate the settings sheet too.
                aircraftPanel()
                window.decorView.invalidate()
                window.decorView.findViewWithTag<View?>("home-settings")?.invalidate()
            }
        }
        // The homescreen settings drawer (see HomeSettings).
        HomeSettings.mount(this) { HomeSettings.open(this) { aircraftPanel() } }
        findViewById<TextView>(R.id.about).apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener { startActivity(Intent(this@MainActivity, AboutActivity::class.java)) }
        }
        paintHome()

        // Live flight data to the chosen target.
        val dp = resources.displayMetrics.density
        findViewById<Switch?>(R.id.liveSwitch)?.apply {
            isChecked = LiveLink.isOn(this@MainActivity)
            setOnCheckedChangeListener { _, on ->
                LiveLink.setOn(this@MainActivity, on); liveLine()
            }
        }
        updateButton = findViewById(R.id.updateButton)
        updateButton.setOnClickListener {
            // Helm's own newer release wins; otherwise install the parked update.
            val hu = HelmUpdate.latest
            // Only a Helm release with a version code above 292 replaces the parked install.
            if (hu != null && hu.versionCode > 292) HelmUpdate.run(this)
            else startInstall()
        }
        askNotificationsOnce()

        // Logs once whether the installed APK carries our signer.
        Thread {
            // runCatching keeps a failing check from crashing the thread. The explanation is
            // computed only when the signer does not match.
            runCatching {
                val ours = ApkCheck.ours(
                    this, File(applicationInfo.sourceDir), 292,
                )
                Log.i("HelmUpdate", "signer self-check: $ours" +
                    if (ours) "" else " - ${ApkCheck.explain(this, File(applicationInfo.sourceDir), 292)}")
            }
        }.start()

        handleIncoming(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An accessory attached while this instance is running arrives here, so the SDK is started
        // before the intent is handled.
        if (SdkGate.accessoryPresent(this, intent)) (application as App).startDji()
        handleIncoming(intent)
    }

    /** A link or text arriving from another app (share sheet, a tapped
     *  link) asks before linking to it. A plain open with no data or text
     *  is left alone. */
    private fun handleIncoming(intent: Intent?) {
        // A request to install the parked update starts the install; the
        // intent is cleared so it doesn't run again.
        if (intent?.getBooleanExtra("install_update", false) == true) {
            // The intent is replaced before installing, so a recreation of the activity does not
            // deliver install_update again.
            setIntent(Intent(this, MainActivity::class.java))
            startInstall()
            return
        }
        // VIEW supplies the link as the data string and SEND supplies it as EXTRA_TEXT. Any other
        // action, or a missing value, returns and leaves the intent as it is.
        val text = when (intent?.action) {
            Intent.ACTION_VIEW -> intent.dataString
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            else -> null
        } ?: return
        // Clear it so a rotation/relaunch doesn't re-ask for the same link.
        setIntent(Intent(this, MainActivity::class.java))
        confirmIncoming(text)
    }

    private fun confirmIncoming(text: String) {
        val parsed = PairingParser.parse(text)
        // A Bad parse shows its message. Any other non-Ok result is dropped silently.
        if (parsed !is PairingParse.Ok) {
            if (parsed is PairingParse.Bad) showPairMessage(parsed.message)
            return
        }
        // A URL that cannot be parsed or has no host ends the confirmation without a dialog.
        val incomingHost = try { URI(parsed.pairing.url).host } catch (_: Exception) { null }
            ?: return
        // With no current pairing, the "currently linked" clause is left out of the message.
        val currentHost = App.store(this).pairing()?.url?.let {
            try { URI(it).host } catch (_: Exception) { null }
        }
        AlertDialog.Builder(this)
            .setTitle("Link this controller?")
            .setMessage(
                "Link this controller to $incomingHost?" +
                    (currentHost?.let { " (currently linked to $it)" } ?: ""),
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Link") { _, _ -> pairWith(text, fromOtherApp = true) }
            .showFull().getButton(AlertDialog.BUTTON_NEGATIVE)?.requestFocus()
    }

    override fun onStart() {
        super.onStart()
        // Retry a failed SDK start on re-entry; idempotent once started.
        Msdk.retryIfNeeded()
        // Store changes arrive on any thread, so they are posted to the main looper. The listener
        // is set here and cleared in onStop, so it only fires while the screen is started.
        App.store(this).onChange = {
            handler.post {
                if (!isFinishing) {
                    render()
                    // A background download that finished while this
                    // screen was open: ask now, not at the next open.
                    offerWaitingUpdate()
                }
            }
        }
        // Removing the ticker first keeps a repeated onStart from running two tickers at once.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    // Keep the system bars hidden on the homescreen too.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) Fullscreen.on(this)
    }

    override fun onStop() {
        super.onStop()
        App.store(this).onChange = null
        handler.removeCallbacks(ticker)
    }

    override fun onResume() {
        // Start the SDK when an accessory is attached but the SDK hasn't
        // started yet; this runs before super.onResume().
        if (!SdkGate.started && SdkGate.accessoryPresent(this, intent)) {
            (application as App).startDji()
        }
        // A theme that no longer matches the system night mode recreates the page.
        if (HelmTheme.dark != HelmTheme.isDark(HelmTheme.mode(this),
                (resources.configuration.uiMode and
                    android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES)) {
            // super.onResume() still has to be called before recreate(), because Android throws if
            // an activity skips it. The return then stops the rest of the resume work on a page
            // that is about to be rebuilt.
            super.onResume(); recreate(); return
        }
        super.onResume()
        HelmUpdate.resumePending(this)
        Fullscreen.on(this)
        // After a minute away, let the update check run again.
        val store = App.store(this)
        // If the last check was 90 000 ms ago, it is reset to 0 so the next check can run. A check
        // within the last 60 000 ms is left as it is.
        if (System.currentTimeMillis() - store.lastUpdateCheck() > 60_000)
            store.setLastUpdateCheck(0)
        kick()
        // Returning here is a moment to offer a waiting update.
        offerWaitingUpdate()
    }

    /** Offers a downloaded update once per version, and only while the
     *  aircraft is idle. startInstall's own checks still decide whether
     *  the installer opens. */
    private fun offerWaitingUpdate() {
        val store = App.store(this)
        // The offer is recorded before startInstall(), so a declined or failed install is not
        // offered again by this instance. A recreated activity starts again from 0 and may offer
        // it once more.
        val u = store.updateReady() ?: return
        if (u.versionCode <= 292) return
        if (offeredUpdateVersion == u.versionCode) return
        // offeredUpdateVersion is left untouched here, which keeps the offer open for a later
        // entry.
        if (!Updates.aircraftIdle(this)) return // re-asks on the next safe entry
        offeredUpdateVersion = u.versionCode
        startInstall()
    }

    /** Android 13's runtime notification permission, asked once and never again. */
    private fun askNotificationsOnce() {
        // API level 33 is the first level with the POST_NOTIFICATIONS runtime permission. Older
        // releases need no request.
        if (Build.VERSION.SDK_INT < 33) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return
        val prefs = getSharedPreferences("ui", MODE_PRIVATE)
        if (prefs.getBoolean("askedNotifications", false)) return
        // The flag is written before the request launches, so a dismissed or denied prompt is
        // never shown again.
        prefs.edit().putBoolean("askedNotifications", true).apply()
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Installs the parked update once the file is there, is ours, and
     *  installs from this app are allowed. */
    private fun startInstall() {
        val ctx = this
        val store = App.store(ctx)
        val u = store.updateReady() ?: return
        val apk = File(u.path)
        // A vanished APK clears the reference and invites a fresh check.
        if (!apk.isFile) {
            store.clearUpdateReady()
            store.setLastUpdateCheck(0)
            render()
            return
        }
        // The signer and version have to match before anything is installed.
        if (!ApkCheck.ours(ctx, apk, u.versionCode)) {
            Updates.dropReady(ctx); render(); return
        }
        // Without permission to install, send the pilot to the setting first.
        if (!Updates.canInstall(ctx)) {
            AlertDialog.Builder(ctx)
                .setMessage(getString(R.string.update_allow_installs))
                .setPositiveButton(R.string.access_all_files_button) { _, _ ->
                    try {
                        // A settings screen that cannot be opened is ignored, and the dialog
                        // simply closes.
                        returnFromUnknownSources.launch(Updates.unknownSourcesIntent(this))
                    } catch (_: Exception) {
                    }
                }
                .setNegativeButton("Cancel", null).showFull()
            return
        }
        // When the installer cannot open, say so instead of crashing.
        try {
            startActivity(Updates.installIntent(this, apk))
        } catch (e: Exception) {
            Toast.makeText(ctx,
                "Couldn't open the installer (${e.javaClass.simpleName})",
                Toast.LENGTH_LONG).show()
        }
    }

    /** Live-stream status line. */
    private fun liveLine() {
        val tv = findViewById<TextView?>(R.id.liveStatus) ?: return
        tv.text = LiveLink.status(application as App)
        // A tap on the status line opens the live stream camera dialog.
        findViewById<TextView?>(R.id.liveStatus)?.setOnClickListener {
            if (Proven.STREAM_CAMERA_SWITCH) StreamCamDialog.show(this, application as App)
        }
    }

    private fun kick() {
        val ctx = this
        // A revoked pairing counts as unlinked and schedules no sync work.
        if (App.store(ctx).status().let { it.pairing != null && !it.revoked }) {
            // Only a live pairing schedules sync work.
            SyncScheduler.ensurePeriodic(ctx)
            SyncScheduler.runNow(ctx)
        }
    }

    /** Pair on a background thread: one network call, then the result. */
    private fun pairWith(text: String, fromOtherApp: Boolean = false) {
        // The flag blocks a second pair while a ping is in flight. It is only set once parsing
        // succeeds and is only cleared on the UI thread after the result arrives.
        if (pairing) return
        when (val parsed = PairingParser.parse(text)) {
            is PairingParse.Bad -> { showPairMessage(parsed.message); return }
            is PairingParse.Ok -> {
                pairing = true
                showPairMessage("Connecting to ${parsed.pairing.name}...")
                Thread {
                    // ping() is a network call, so it runs off the main thread.
                    val ping = MccClient(parsed.pairing, App.userAgent()).ping()
                    runOnUiThread {
                        pairing = false
                        finishPairing(parsed.pairing, ping, fromOtherApp)
                    }
                }.start()
            }
        }
    }

    private fun finishPairing(p: Pairing, ping: PingResult, fromOtherApp: Boolean = false) {
        val store = App.store(this)
        when (ping) {
            // A revoked code saves nothing.
            is PingResult.Revoked -> {
                showPairMessage("This code is more than a day old or was cancelled. Make a new one in Mothership's Settings.")
                return
            }
            is PingResult.Ok -> {
                // The operator the server returns replaces the parsed one only when it is
                // non-null.
                val stored = if (ping.operator == null) p else p.copy(name = ping.operator)
                store.savePairing(stored)
                store.setProducts(ping.portal, ping.portalPlus, ping.mothership)
                store.setUnits(ping.units, ping.unitsEach)
            }
            // A link from another app that gets no answer changes nothing.
            is PingResult.Failed -> {
                if (fromOtherApp) {
                    showPairMessage("Mothership didn't answer, so nothing changed: ${ping.message}")
                    return
                }
                // A failed ping from this screen still saves the pairing and records the error.
                // The kick() below then schedules sync against it.
                store.savePairing(p)
                store.setError(ping.message)
            }
        }
        // This is reached only for Ok, and for Failed when the code came from this screen.
        codeInput.setText("")
        pairMessage.visibility = View.GONE
        render()
        kick()
    }

    private fun showPairMessage(msg: String) {
        pairMessage.text = msg
        pairMessage.visibility = View.VISIBLE
    }

    private fun confirmDisconnect() {
        val ctx = this
        val name = App.store(ctx).status().pairing?.name ?: "Mothership"
        AlertDialog.Builder(ctx)
            .setMessage("Disconnect from $name? Flight records will stop uploading.")
            .setPositiveButton("Disconnect") { _, _ ->
                // Best effort, fired and forgotten: tell the server we're leaving.
                App.store(ctx).pairing()?.let { old ->
                    Thread { runCatching { MccClient(old, App.userAgent()).unlink() } }.start()
                }
                SyncScheduler.cancelAll(ctx)
                MapMarks.forget(ctx)
                App.store(ctx).disconnect()
                // Drop the web sessions of the old pairing.
                runCatching {
                    // removeAllCookies(null) runs asynchronously. flush() writes the cookie store
                    // to disk.
                    CookieManager.getInstance().removeAllCookies(null)
                    CookieManager.getInstance().flush()
                }
                runCatching { WebStorage.getInstance().deleteAllData() }
                render()
            }
            .setNegativeButton("Cancel", null)
            .showFull()
    }

    private fun render() {
        val ctx = this
        val s = App.store(ctx).status()
        // A revoked pairing shows the unpaired layout but still keeps the revoked note and the
        // disconnect link.
        val isPaired = s.pairing != null && !s.revoked
        unpaired.visibility = if (isPaired) View.GONE else View.VISIBLE
        paired.visibility = if (isPaired) View.VISIBLE else View.GONE

        // The link line speaks about whatever is actually showing.
        findViewById<TextView?>(R.id.linkChip)?.text = when {
            isPaired -> ""
            // A non-null but revoked pairing reads as disconnected on the server side.
            s.pairing != null -> "Disconnected in Mothership"
            else -> "Not linked: everything here works on its own"
        }

        // The icon is drawn at 26 dp and only when the button has none. The listener is also
        // attached only once.
        findViewById<ImageView?>(R.id.accountButton)?.let { btn ->
            if (btn.drawable == null) btn.setImageDrawable(
                P2Icon(P2Icon.Kind.PERSON, HelmTheme.muted,
                    (26 * resources.displayMetrics.density).toInt()))
            // A freshly inflated button has no listener yet: wire it too.
            if (!btn.hasOnClickListeners())
                btn.setOnClickListener { startActivity(Intent(this, AccountActivity::class.java)) }
        }
        // The aircraft panel is independent of link state.
        aircraftPanel()
        val st = try {
            (application as App).aircraft.state()
        } catch (_: Throwable) {
            AircraftState()
        }
        findViewById<Button?>(R.id.cameraViewButton)?.visibility = View.VISIBLE
        findViewById<TextView?>(R.id.jobButton)?.let { b ->
            val wanted = JobsActivity.wanted(ctx)
            val job = if (wanted) JobContext.get(ctx) else null
            val shown = JobShortcut.homeButton(
                if (job != null) JobContext.name(ctx) else null,
                job?.get(3),
            )
            b.visibility = if (wanted) View.VISIBLE else View.GONE
            // render runs every two seconds, so the text is only reassigned when it actually
            // changes.
            if (b.text.toString() != shown) { b.text = shown; b.contentDescription = shown }
            // The fit follows the phone's animator scale: marquee-scroll the
            // name, or end it with an ellipsis.
            val fit = runCatching {
                // Any failure reading the setting falls back to a scale of 1.
                Settings.Global.getFloat(
                    contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
            }.getOrDefault(1f)
            if (JobShortcut.homeButtonFit(fit) == "marquee") {
                if (b.ellipsize != TextUtils.TruncateAt.MARQUEE) {
                    b.ellipsize = TextUtils.TruncateAt.MARQUEE
                    // A repeat limit of -1 makes the marquee scroll forever.
                    b.marqueeRepeatLimit = -1
                }
                // A marquee only scrolls while its view is selected.
                b.isSelected = true
            } else if (b.ellipsize != TextUtils.TruncateAt.END) {
                b.ellipsize = TextUtils.TruncateAt.END
            }
            if (b.paintFlags and Paint.UNDERLINE_TEXT_FLAG == 0)
                b.paintFlags = b.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            if (!b.hasOnClickListeners()) b.setOnClickListener {
                val c = this
                val i = Intent(c, JobsActivity::class.java)
                JobContext.get(c)?.let { i.putExtra("job", it[0]).putExtra("site", it[2]) }
                startActivity(i)
            }
        }
        // The live row shows when paired or a custom target is chosen, unless
        // a connected aircraft can't stream live.
        val liveSupported = !(st.connected && !Capabilities.of(st).live)
        for (id in listOf(R.id.liveSwitch, R.id.liveStatus))
            findViewById<View?>(id)?.visibility =
                if ((isPaired || LiveCustom.chosen(ctx)) && liveSupported) View.VISIBLE else View.GONE
        findViewById<Switch?>(R.id.liveSwitch)?.text =
            if (LiveCustom.chosen(ctx)) "Live to your server (${LiveCustom.shown(LiveCustom.url(ctx))})"
            else "Live to ${App.store(ctx).liveTarget()} (camera and position)"
        revokedNote.visibility = if (s.pairing != null && s.revoked) View.VISIBLE else View.GONE
        disconnect.visibility = if (s.pairing != null) View.VISIBLE else View.GONE
        findViewById<Button?>(R.id.mccButton)?.visibility =
            if (s.pairing != null && App.store(ctx).hasMothership()) View.VISIBLE else View.GONE

        // The Portal tile shows only when the store has a label for it.
        App.store(ctx).portalTile().also { label ->
            findViewById<Button?>(R.id.portalButton)?.apply {
                visibility = if (label != null) View.VISIBLE else View.GONE
                if (label != null) text = label
            }
        }

        homeTiles(st)
        if (isPaired) {
            // isPaired requires a non-null pairing, so the !! here always has a value.
            connectedTo.text = "Connected to ${s.pairing!!.name}"
            // A lastSyncAt of 0 or less means no sync has happened yet.
            lastSync.text = if (s.lastSyncAt > 0) "Last sync: ${formatTime(s.lastSyncAt)}" else "Last sync: not yet"
            // An SDK problem is listed with the counts.
            val active = HomeCounts.lines(s.sent, s.waiting, s.tooBig, s.note).toMutableList()
            // The SDK problem line is appended after the count lines.
            Msdk.problem()?.let(active::add)
            counts.text = active.joinToString("\n")
            lastError.text = s.lastError.orEmpty()
            lastError.visibility = if (s.lastError.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        val need = StorageAccess.need(ctx)
        when (need) {
            null -> accessBox.visibility = View.GONE
            StorageAccess.Need.READ_PERMISSION -> showAccess(R.string.access_read, R.string.access_read_button) {
                readPermission.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            StorageAccess.Need.ALL_FILES -> showAccess(R.string.access_all_files, R.string.access_all_files_button) {
                try {
                    returnFromSettings.launch(StorageAccess.allFilesIntent(this))
                } catch (_: Exception) {
                    // Without the per-app page, fall back to the general list.
                    returnFromSettings.launch(StorageAccess.allFilesFallbackIntent())
                }
            }
            StorageAccess.Need.FLY_FOLDER -> showAccess(R.string.access_fly, R.string.access_fly_button) {
                folderPicker.launch(StorageAccess.flyFolderIntent())
            }
        }

        // Shown while the Fly folder is blocked and not yet seen (see StorageAccess.flyBlocked).
        flyNote.visibility =
            if (StorageAccess.flyBlocked(ctx) && !s.flySeen) View.VISIBLE else View.GONE

        // A parked update newer than this build.
        val pending = s.update?.takeIf { it.versionCode > 292 }
        // Helm's own newer release labels the button first; otherwise a
        // parked update does; otherwise it hides.
        HelmUpdate.check(ctx) { runOnUiThread { render() } }
        // The lambda ends in an assignment, so it returns Unit rather than null, and the elvis
        // branch runs only when no Helm release above 292 is known. A qualifying Helm release
        // always takes the button ahead of a parked update.
        HelmUpdate.latest?.takeIf { it.versionCode > 292 }?.let {
            updateButton.text = HelmUpdate.homeWords(it)
            updateButton.visibility = View.VISIBLE
        } ?: if (pending != null) {
            updateButton.text = "Update ready: ${pending.versionName} - Install"
            updateButton.visibility = View.VISIBLE
        } else {
            updateButton.visibility = View.GONE
        }
    }

    /** Everything the homescreen paints that isn't state: fills, keys and
     *  card colours for the current theme. Runs from onCreate and again on
     *  the day/night toggle; state-dependent visibility goes through render(). */
    private fun paintHome() {
        val dp = resources.displayMetrics.density

        window.decorView.setBackgroundColor(HelmTheme.bg)

        // The actions read as cockpit keys: one style per kind.
        for ((id, kind) in listOf(
            R.id.routesButton to CockpitUi.Kind.PRIMARY,
            R.id.cameraViewButton to CockpitUi.Kind.PRIMARY,
            R.id.albumButton to CockpitUi.Kind.PRIMARY,
            R.id.recordsButton to CockpitUi.Kind.PRIMARY,
            R.id.scanButton to CockpitUi.Kind.PRIMARY,
            R.id.connectButton to CockpitUi.Kind.PRIMARY,
            R.id.updateButton to CockpitUi.Kind.PRIMARY,
            R.id.pasteButton to CockpitUi.Kind.SECONDARY,
            R.id.droneCheckButton to CockpitUi.Kind.SECONDARY,
        )) findViewById<Button?>(id)?.also {
            // The 20 dp side padding replaces whatever padding the style set.
            CockpitUi.style(it, kind, dp)
            val hpad = (20 * dp).toInt()
            it.setPadding(hpad, 0, hpad, 0)
        }

        // The aircraft card and the pairing card share one rounded, stroked fill.
        findViewById<View?>(R.id.aircraftPanel)?.background = GradientDrawable().apply {
            cornerRadius = 14 * dp
            setColor(HelmTheme.card)
            setStroke((dp * 1.5f).toInt(), HelmTheme.line)
        }
        (unpaired.parent as? View)?.background = GradientDrawable().apply {
            cornerRadius = 14 * dp
            setColor(HelmTheme.card)
            setStroke((1.5f * dp).toInt(), HelmTheme.line)
        }

        HelmTheme.recolor(window.decorView)
        findViewById<ViewGroup?>(android.R.id.content)
            ?.getChildAt(0)?.setBackgroundColor(HelmTheme.bg)

        // The "open elsewhere" buttons keep their own fills:
        // radar green, Mothership red, Portal blue.
        for ((id, fill, ink) in listOf(
            Triple(R.id.droneCheckButton, 0xFF00AA00.toInt(), Color.WHITE),
            Triple(R.id.mccButton, 0xFFE4002B.toInt(), Color.WHITE),
            Triple(R.id.portalButton, 0xFF0032A0.toInt(), Color.WHITE),
        )) {
            findViewById<Button?>(id)?.also {
                CockpitUi.style(it, CockpitUi.Kind.PRIMARY, dp)
                (it.background as? GradientDrawable)?.setColor(fill)
                it.setTextColor(ink)
                val hpad = (20 * dp).toInt()
                it.setPadding(hpad, 0, hpad, 0)
            }
        }

        // Fit the paste and connect buttons to each other once laid out.
        findViewById<Button?>(R.id.pasteButton)?.let { paste ->
            findViewById<Button?>(R.id.connectButton)?.let { connect ->
                paste.post { PairRow.fit(paste, connect, dp) }
            }
        }

        findViewById<View?>(R.id.aircraftPanel)?.let { recolorCard(it) }

        // The tiles share one text size, between 12 and 18.
        val tiles = listOf(
            R.id.routesButton, R.id.albumButton, R.id.droneCheckButton,
            R.id.mccButton, R.id.recordsButton, R.id.portalButton,
        ).mapNotNull { findViewById<Button?>(it) }
        for (b in tiles) {
            val hpad = (10 * dp).toInt()
            b.setPadding(hpad, 0, hpad, 0)
        }
        // All tiles share one size, chosen no larger than 18 and no smaller than 12.
        CockpitUi.fitGroup(tiles, 18f, 12f)
    }

    /** Repaints the card's hand-set light/grey text and divider fills in
     *  theme colours, remembering each view's original colour in a tag. */
    private fun recolorCard(v: View) {
        if (v is TextView && v !is Button) {
            // The first colour a view shows is kept in a tag and compared from then on. Without
            // the tag, a second day/night toggle would read the already-themed colour, match
            // neither case and leave the view unchanged.
            val orig = v.getTag(R.id.orig_text) as? Int
                ?: (v.currentTextColor.also { v.setTag(R.id.orig_text, it) })
            when (orig) {
                -4668210 -> v.setTextColor(HelmTheme.muted)
                -1 -> v.setTextColor(HelmTheme.ink)
            }
        }
        val d = v.background
        if (d is ColorDrawable) {
            // The background colour is captured the same way, so a divider is recognised again on
            // every later toggle.
            val col = v.getTag(R.id.orig_bg) as? Int
                ?: (d.color.also { v.setTag(R.id.orig_bg, it) })
            if (col == 0xFF5A6470.toInt()) v.setBackgroundColor(HelmTheme.line)
        }
        // Children are visited recursively, so nested rows are recoloured too.
        if (v is ViewGroup) for (i in 0 until v.childCount) recolorCard(v.getChildAt(i))
    }

    /** The care mark and the model swap button on the aircraft card. */
    private fun homeExtras(st: AircraftState, d: Float) {
        if (st.connected) (application as App).aircraft.deviceRecord()
        findViewById<TextView?>(R.id.djiCare)?.let { care ->
            care.setTextColor(HelmTheme.muted)
            // Redraw the mark only when the theme colour changed.
            if (care.tag != HelmTheme.muted) {
                care.tag = HelmTheme.muted
                val mark = CareMark(HelmTheme.muted)
                val size = (16 * d).toInt()
                mark.setBounds(0, 0, size, size)
                care.setCompoundDrawables(mark, null, null, null)
            }
            if (!care.hasOnClickListeners()) care.setOnClickListener { careSheet() }
        }
        val swap = findViewById<ImageView?>(R.id.modelSwap) ?: return
        // The model swap only makes sense with no aircraft connected.
        swap.visibility = if (st.connected) View.GONE else View.VISIBLE
        if (swap.tag != HelmTheme.ink) {
            swap.tag = HelmTheme.ink
            swap.setImageDrawable(SwapMark(HelmTheme.ink))
        }
        if (!swap.hasOnClickListeners()) swap.setOnClickListener { pickModel() }
        val picture = findViewById<View?>(R.id.aircraftPicture) ?: return
        // Once laid out, hang the swap button over the picture's lower edge.
        picture.post {
            val panel = findViewById<View?>(R.id.aircraftPanel) ?: return@post
            val pictureAt = IntArray(2)
            val panelAt = IntArray(2)
            picture.getLocationInWindow(pictureAt)
            panel.getLocationInWindow(panelAt)
            // The offset is relative to the panel. With the picture 40 px below the panel top, 200
            // px tall and a 48 px swap button, top = 40 + 200 - 36 = 204, so the button hangs a
            // quarter of its height below the picture's lower edge. A negative result is clamped
            // to 0.
            val top = (pictureAt[1] - panelAt[1] + picture.height - swap.height * 0.75f)
                .toInt().coerceAtLeast(0)
            val lp = swap.layoutParams as? FrameLayout.LayoutParams
            // Layout params are only reassigned when the margin differs, which avoids requesting a
            // new layout on every tick.
            if (lp != null && lp.topMargin != top) {
                lp.topMargin = top
                swap.layoutParams = lp
            }
        }
    }

    /** The aircraft's DJI Care and maintenance rows, refreshed while open. */
    private fun careSheet() {
        fun msg(elapsed: Long): String {
            val record = (application as App).aircraft.deviceRecord()
            val rows = record?.let {
                DeviceRecordWords.rows(it, Units.distanceImperial(Units.kind("distance")))
            } ?: emptyList()
            return when {
                record == null -> "Connect the aircraft to see its DJI Care and maintenance information."
                // For the first 8000 ms an empty record reads as still loading. After that it
                // reads as a failure.
                rows.isEmpty() && elapsed < CARE_WAIT_MS -> "Reading the aircraft's DJI Care and maintenance information..."
                rows.isEmpty() -> "The aircraft hasn't sent its maintenance information. Close this and try again."
                else -> rows.joinToString("\n") { "${it.first}:  ${it.second}" }
            }
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Device information").setMessage(msg(0L))
            .setPositiveButton("Close", null).showFull()
        val opened = System.currentTimeMillis()
        // The message refreshes every 500 ms and stops once the dialog is no longer showing.
        val poll = Handler(mainLooper)
        poll.postDelayed(object : Runnable {
            override fun run() {
                if (!dialog.isShowing) return
                dialog.setMessage(msg(System.currentTimeMillis() - opened))
                poll.postDelayed(this, 500)
            }
        }, 500)
    }

    private fun pickModel() {
        AircraftArt.pick(this) { aircraftPanel() }
    }

    /** The controller's role, and linking as the other role when allowed. */
    private fun roleSheet() {
        val aircraft = (application as App).aircraft
        val st = try {
            aircraft.state()
        } catch (_: Throwable) {
            AircraftState()
        }
        // With no reported role this controller counts as A, and the other role is then B.
        val role = aircraft.rcRole() ?: "A"
        val other = if (role == "B") "A" else "B"
        // The role can change only on the ground with the motors off.
        val canLink = aircraft.multiControlSupported() == true && !st.flying && !st.motorsOn
        val message = if (aircraft.multiControlSupported() == true)
            "This controller is Remote Controller $role." +
                (if (!canLink) " The role can be changed with the aircraft on the ground and its motors off." else "")
        else "This controller is Remote Controller $role."
        val builder = AlertDialog.Builder(this)
            .setTitle("Remote Controller $role")
            .setMessage(message)
            .setPositiveButton("View messages") { _, _ ->
                startActivity(Intent(this, HmsActivity::class.java))
            }
            .setNegativeButton("Close", null)
        if (canLink) {
            builder.setNeutralButton("Link as Remote Controller $other") { _, _ ->
                AlertDialog.Builder(this)
                    .setTitle("Link as Remote Controller $other?")
                    .setMessage("While linking, this controller's status LED blinks blue and it beeps. Press and hold the power button on the aircraft for at least five seconds. Linking is done when the aircraft's status indicators blink green and this controller's status LED turns solid green.")
                    .setPositiveButton("Link") { _, _ ->
                        aircraft.linkAsRole(other) { error ->
                            runOnUiThread {
                                Toast.makeText(this,
                                    if (error != null) "Linking didn't start: $error"
                                    else "Linking: press and hold the aircraft's power button",
                                    Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .showFull()
            }
        }
        builder.showFull()
    }

    private fun homeTiles(st: AircraftState) {
        val ui = getSharedPreferences("ui", MODE_PRIVATE)
        // Remember the last seen aircraft and controller so the tiles
        // survive a restart.
        val (armed, shows) = HomeTiles.remember(st)
        // A value is written only when it changed. A null keeps the last remembered value.
        armed?.let { if (ui.getString("home_supported_aircraft", null) != it)
            ui.edit().putString("home_supported_aircraft", it).apply() }
        shows?.let { if (ui.getString("home_dji_controller", null) != it)
            ui.edit().putString("home_dji_controller", it).apply() }
        HomeTiles.show(window.decorView,
            HomeTiles.flyTiles(st, ui.getString("home_supported_aircraft", null),
                ui.getString("home_dji_controller", null), (application as App).aircraft.rcPaired()),
            HomeTiles.aircraftCard(st, ui.getString("home_dji_controller", null)))
    }

    private fun aircraftPanel() {
        val st = try {
            (application as App).aircraft.state()
        } catch (_: Throwable) {
            AircraftState()
        }
        val chief = findViewById<TextView>(R.id.aircraftName) ?: return
        val health = findViewById<TextView>(R.id.healthChip)
        val lines = findViewById<TextView>(R.id.aircraftLines)
        val dp = resources.displayMetrics.density
        findViewById<ImageView?>(R.id.aircraftPicture)?.let { pic ->
            // Re-decode only when the artwork key changes - not every tick.
            val chosen = if (st.connected) null else AircraftArt.chosen(this)
            val key = AircraftArt.key(st, chosen)
            if (pic.tag != key) {
                pic.tag = key
                val d = AircraftArt.drawable(
                    this, st, (300 * dp).toInt(), (120 * dp).toInt(), chosen)
                pic.setImageDrawable(d)
                // No artwork keeps its slot, invisible.
                pic.visibility = if (d != null) View.VISIBLE else View.INVISIBLE
            }
        }

        val label = AircraftArt.nameUnder(st.connected, st.modelName,
            if (st.connected) null else AircraftArt.chosen(this))
        chief.visibility = if (label != null) View.VISIBLE else View.GONE
        chief.text = label.orEmpty()
        val disconnected = !st.connected
        health.apply {
            visibility = if (disconnected) View.VISIBLE else View.GONE
            text = "Link to Aircraft"
            setTextColor(HelmTheme.ink)
            background = GradientDrawable().apply {
                cornerRadius = 18 * dp
                setColor(HelmTheme.card)
                // The stroke never drops below 1 px. At a density of 0.75, (1 * dp).toInt() is 0,
                // so 1 is used.
                setStroke(kotlin.math.max((1 * dp).toInt(), 1), HelmTheme.line)
            }
            if (!hasOnClickListeners()) setOnClickListener { AircraftArt.link(this@MainActivity) }
        }
        // The HMS pill: Normal green / Caution amber / Warning red.
        findViewById<TextView?>(R.id.hmsPill)?.let { pill ->
            val level = HmsTiles.level(st.health)
            // Any level other than 0 or 1 reads as Warning.
            pill.text = when (level) {
                0 -> "Normal"
                1 -> "Caution"
                else -> "Warning"
            } + "  ›"
            pill.background = GradientDrawable().apply {
                cornerRadius = 4 * dp
                setColor(when (level) {
                    0 -> 0xFF1DCB6E.toInt()
                    1 -> 0xFFF0961E.toInt()
                    else -> 0xFFE5322C.toInt()
                })
            }
            if (!pill.hasOnClickListeners())
                pill.setOnClickListener { startActivity(Intent(this, HmsActivity::class.java)) }
        }

        // Payload name with a smaller "Payload 1" line under it; the divider
        // follows the payload's visibility.
        val payload = findViewById<TextView?>(R.id.payloadFact)
        val divider = findViewById<View?>(R.id.factsDivider)
        // The zenmuse name wins over model. A blank name, or no aircraft connected, hides the
        // payload row and its divider.
        val payloadName = (st.zenmuse ?: st.model)?.takeIf { st.connected && it.isNotBlank() }
        payload?.visibility = if (payloadName != null) View.VISIBLE else View.GONE
        divider?.visibility = payload?.visibility ?: View.GONE
        if (payloadName != null && payload != null) {
            val body = "$payloadName\nPayload 1"
            val sb = SpannableStringBuilder(body)
            // The spans start at payloadName.length + 1 to skip the newline. For "H20" they run
            // from index 4 to the end, which covers only "Payload 1".
            sb.setSpan(RelativeSizeSpan(0.8f), payloadName.length + 1, sb.length, 0)
            sb.setSpan(ForegroundColorSpan(HelmTheme.muted), payloadName.length + 1, sb.length, 0)
            sb.setSpan(StyleSpan(Typeface.NORMAL), payloadName.length + 1, sb.length, 0)
            payload.text = sb
        }
        findViewById<TextView?>(R.id.controllerFact)?.let {
            val role = (application as App).aircraft.rcRole() ?: "A"
            it.text = AircraftArt.controllerWords(HelmTheme.ink, HelmTheme.muted, 0.8f, role)
            if (!it.hasOnClickListeners()) it.setOnClickListener { roleSheet() }
        }
        homeExtras(st, dp)
        // A single line that auto-sizes between 12sp and 20sp.
        findViewById<Button?>(R.id.cameraViewButton)?.let { b ->
            if (b.maxLines != 1) {
                b.maxLines = 1
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(b, 12, 20, 1,
                    TypedValue.COMPLEX_UNIT_SP)
            }
        }

        Msdk.problem()?.let {
            lines.visibility = View.VISIBLE; lines.text = it
        } ?: run { lines.visibility = View.GONE; lines.text = "" }
        // The firmware assistant: a line judging the aircraft's firmware and
        // Helm's own release; tapping it shows the details.
        val aircraft = (application as App).aircraft
        val fwDji = FirmwareRules.djiHere(st)
        if (fwDji) aircraft.checkFirmware()
        HelmUpdate.check(this) { runOnUiThread { aircraftPanel() } }
        findViewById<TextView?>(R.id.firmwareLine)?.let { fw ->
            val units = if (fwDji) aircraft.firmware() else emptyList()
            val latest = HelmUpdate.latest
            val helmLine = HelmUpdate.line(latest, 292)
            // The clock starts when DJI firmware first answers and resets
            // when it goes away.
            if (!fwDji) fwSince = 0L
            else if (fwSince == 0L) fwSince = System.currentTimeMillis()
            val awayMs = if (fwSince == 0L) 0L else System.currentTimeMillis() - fwSince
            // Ask again while DJI stays unanswered, and restart the clock.
            if (fwDji && FirmwareRules.askAgain(units, awayMs)) {
                aircraft.recheckFirmware()
                fwSince = System.currentTimeMillis()
            }
            val lineText = FirmwareRules.homeLine(helmLine, units, awayMs, fwDji)
            fw.visibility = if (lineText == null) View.GONE else View.VISIBLE
            // U+FFFC is the object placeholder that the icon span at index 0..1 draws over. The
            // two spaces after it separate the mark from the text.
            fw.text = if (lineText == null) "" else SpannableString("\ufffc  $lineText").apply {
                // The mark is drawn at 1.05 times the line's text size.
                val mark = (fw.textSize * 1.05f).toInt()
                // Lit when there is something to update.
                val lit = helmLine != null ||
                    units.any { it.state == "UPGRADE_AVAILABLE" }
                setSpan(InkIconSpan(FirmwareMark(
                    if (lit) 0xFFFFC400.toInt() else HelmTheme.muted).apply { setBounds(0, 0, mark, mark) },
                    "fw-mark", lineText.take(8)), 0, 1,
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            val d = resources.displayMetrics.density
            val card = findViewById<ImageView?>(R.id.aircraftPicture)?.parent as? View
            card?.let { HomeCardRows.apply(fw, it, true, lineText != null, d) }
            // The text colour uses the same "lit" test as the mark.
            fw.setTextColor(if (helmLine != null ||
                units.any { it.state == "UPGRADE_AVAILABLE" }
            ) 0xFFFFC400.toInt() else HelmTheme.muted)
            if (!fw.hasOnClickListeners()) fw.setOnClickListener { firmwareDetails() }
        }
    }

    /** Tapping the firmware line: Helm's own update when there is one,
     *  else the per-unit details with DJI's release notes. */
    private fun firmwareDetails() {
        val app = application as App
        val units = app.aircraft.firmware()
        // Helm's own newer release is the primary action.
        val hu = HelmUpdate.latest?.takeIf { it.versionCode > 292 }
        if (hu != null) {
            val notes = hu.notes.takeIf { it.isNotBlank() }?.let { "\n\n$it" } ?: ""
            val fw = units.takeIf { it.isNotEmpty() }?.let { "\n\n" + FirmwareRules.details(it) } ?: ""
            AlertDialog.Builder(this).setTitle("Firmware")
                .setMessage("Helm 2.9.2 -> ${hu.versionName}$notes$fw")
                .setPositiveButton("Update Helm") { _, _ -> HelmUpdate.run(this) }
                .setNegativeButton("Close", null).showFull()
            return
        }
        // With no Helm update and no unit data, the tap does nothing.
        if (units.isEmpty()) return
        // The per-unit versions first, then DJI's notes for available updates.
        val fw = units.filter { it.state == "UPGRADE_AVAILABLE" && it.notes != null }.joinToString("\n\n") {
            "${FirmwareRules.partName(it.part).replaceFirstChar { c -> c.uppercase() }} ${it.latest ?: ""}:\n${it.notes}"
        }
        AlertDialog.Builder(this).setTitle("Firmware")
            .setMessage(FirmwareRules.details(units) + (if (fw.isEmpty()) "" else "\n\nDJI's release notes\n" + fw))
            .setPositiveButton("Close", null).showFull()
    }

    private fun showAccess(text: Int, button: Int, action: () -> Unit) {
        accessText.setText(text)
        accessButton.setText(button)
        CockpitUi.style(accessButton, CockpitUi.Kind.SECONDARY, resources.displayMetrics.density)
        accessButton.setPadding((16 * resources.displayMetrics.density).toInt(), 0,
            (16 * resources.displayMetrics.density).toInt(), 0)
        // The listener is replaced on each render, so the button always runs the current need's
        // action.
        accessButton.setOnClickListener { action() }
        accessBox.visibility = View.VISIBLE
    }

    /**
     * A new formatter is created on each call, in the device's default locale.
     */
    private fun formatTime(ms: Long): String =
        SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault()).format(Date(ms))
}
