/*
 * Runs the diagnostic checks on a background thread after a short toast, then shows all results in
 * one dialog: one line per check marked ✓ or ✗, plus an indented action line for each failed check
 * that has one.
 */
package com.soldazo.smsgateway.ui

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.soldazo.smsgateway.Diagnostics
import com.soldazo.smsgateway.R
import kotlin.concurrent.thread

object DiagUi {
    fun show(activity: FragmentActivity) {
        Toast.makeText(activity, R.string.testing, Toast.LENGTH_SHORT).show()
        // Diagnostics.run executes off the main thread; only the dialog is built on the UI thread.
        thread {
            val results = Diagnostics.run(activity)
            activity.runOnUiThread {
                // The activity may have closed while the checks ran, and a dialog can't be shown
                // on it then.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                val sb = StringBuilder()
                for (d in results) {
                    sb.append(if (d.ok) "✓ " else "✗ ").append(d.label).append(": ").append(d.detail)
                    if (!d.ok && d.action != null) sb.append("\n   → ").append(d.action)
                    sb.append("\n")
                }
                AlertDialog.Builder(activity)
                    .setTitle(R.string.diag_title)
                    .setMessage(sb.toString().trim())
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }
}
