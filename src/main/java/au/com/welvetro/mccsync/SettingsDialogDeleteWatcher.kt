/*
 * Watches the confirmation field and re-checks the given button on each text change; the before
 * and after hooks do nothing.
 */
package au.com.welvetro.mccsync

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

// Enables the confirm button only once "DELETE" has been typed.
internal class SettingsDialogDeleteWatcher(private val ok: Button) : TextWatcher {
  public override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
  }

  public override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    // The text is trimmed and then compared case by case: " DELETE " enables the button, while
    // "delete" disables it.
    val entered: String? = s?.toString()?.trim()?.toString()
    ok.setEnabled(entered == "DELETE")
  }

  public override fun afterTextChanged(e: Editable?) {
  }
}
