package au.com.welvetro.mccsync

import android.util.Log
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

/**
 * WebChromeClient for the map. [onPermissionRequest] denies every permission request from the
 * page. [onConsoleMessage] logs only errors and warnings (shortened) under the "HelmMap" tag and
 * always reports the message as handled.
 */
private class DcMapWebChromeClient : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) { request.deny() }
    override fun onConsoleMessage(m: android.webkit.ConsoleMessage): Boolean {
        if (m.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.ERROR ||
            m.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.WARNING) {
            // Logging failures are swallowed so a console message can never throw out of the
            // WebView callback.
            runCatching {
                // Keeps at most 300 characters of the message and 60 of the source file name.
                Log.i("HelmMap", "${m.messageLevel().name} ${m.message().take(300)} @${m.sourceId().substringAfterLast('/').take(60)}:${m.lineNumber()}")
            }
        }
        // Returning true marks every message as handled, including the info and debug levels that
        // are not logged here.
        return true
    }
}
