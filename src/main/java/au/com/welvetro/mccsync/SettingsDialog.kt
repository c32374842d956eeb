package au.com.welvetro.mccsync

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.text.InputType
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

// The NTRIP login dialog: the password field is cleared on save and on dismiss,
// and the dialog window is kept out of screenshots.
internal fun ntripDialog(ctx: Context, after: () -> Unit): Unit {
  val d: Float = ctx.getResources().getDisplayMetrics().density
  val form: LinearLayout = LinearLayout(ctx)
  form.setOrientation(LinearLayout.VERTICAL)
  // Padding is in dp: at density 2, 20 becomes 40 px.
  form.setPadding((20f * d).toInt(), (8f * d).toInt(), (20f * d).toInt(), 0)
  val caster: EditText = ntripField(ctx, form, "Caster address (caster.example.com)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
  val port: EditText = ntripField(ctx, form, "Port (2101)", InputType.TYPE_CLASS_NUMBER)
  val mount: EditText = ntripField(ctx, form, "Mount point", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
  val user: EditText = ntripField(ctx, form, "User name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
  val pass: EditText = ntripField(ctx, form, "Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
  // With long-click off, the password can't be selected or copied through the text menu.
  pass.setLongClickable(false)
  val dlg: AlertDialog = AlertDialog.Builder(ctx).setTitle("NTRIP login").setView(form).setPositiveButton("Save", null as DialogInterface.OnClickListener?).setNegativeButton("Cancel", null as DialogInterface.OnClickListener?).create()
  // Save's click handler is replaced after showing so a failed check keeps the dialog open; a
  // builder listener would dismiss it on every click.
  dlg.setOnShowListener { _ ->
    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
      val r: Pair<NtripLogin?, String?> = NtripRules.check(caster.getText().toString(), port.getText().toString(), mount.getText().toString(), user.getText().toString(), pass.getText().toString())
      val login: NtripLogin? = r.first
      val reason: String = r.second.orEmpty()
      if (login == null) {
        Toast.makeText(ctx, reason, Toast.LENGTH_LONG).show()
        return@setOnClickListener
      }
      // Save reports whether the login was kept; the password field is cleared either way.
      val sealed: Boolean = NtripVault.save(ctx, login)
      pass.getText().clear()
      Toast.makeText(ctx, if (sealed) "Saved on this controller" else "This controller couldn't keep it safely, so it wasn't saved.", Toast.LENGTH_LONG).show()
      dlg.dismiss()
      after()
    }
  }
  // Cancel, back and outside taps still clear the password.
  dlg.setOnDismissListener { _ ->
    pass.getText().clear()
  }
  val w: Window? = dlg.getWindow()
  // FLAG_SECURE is set before showing, so no frame of the form can be captured.
  if (w != null) w.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
  Fullscreen.showDialog(dlg)
}

// Adds a single-line field to the form, kept out of autofill.
private fun ntripField(ctx: Context, parent: LinearLayout, hintText: String, kind: Int): EditText {
  val e: EditText = EditText(ctx)
  e.setHint(hintText)
  e.setInputType(kind)
  e.setSingleLine(true)
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO)
  parent.addView(e)
  return e
}

/** Home's settings sheet. This part offers the theme; the sheet's pages come with their own issue. */
object SettingsDialog {
  fun show(a: android.app.Activity, controller: String?, stickMode: Int?, fromHome: Boolean, changed: () -> Unit) {
    AlertDialog.Builder(a).setTitle("Settings")
      .setItems(HelmTheme.MODES.map { it.second }.toTypedArray()) { _, i ->
        HelmTheme.setMode(a, HelmTheme.MODES[i].first); HelmTheme.resolve(a); changed()
      }
      .showFull()
  }
}
