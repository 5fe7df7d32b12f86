/*
 * Guides a first-time or "change" setup of the gateway's server base URL and identifier, taking
 * them either from a scanned QR string or from two text fields. Scanned input is saved straight
 * away. Manual input is first normalized and then probed with a GET on the server's mobile-tools
 * path, off the main thread. On success both paths save through Prefs and ProfileStore, may offer
 * a home-screen pin shortcut once, and then replace this screen with MainActivity. When a
 * configuration already exists and no change is requested, the screen hands over to MainActivity
 * before any view is inflated.
 */
package com.soldazo.smsgateway

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import java.net.HttpURLConnection
import java.net.URL

/**
 * Onboarding: aceita QR no formato `url;identificador` ou entrada manual,
 * verifica alcance ao servidor e oferece atalho na tela inicial.
 */
class OnboardingActivity : AppCompatActivity() {

    /**
     * These views are bound only in onCreate after the early-exit check, so no helper that touches
     * them may run when onCreate has already redirected to MainActivity.
     */
    private lateinit var etServer: TextInputEditText
    private lateinit var etIdentifier: TextInputEditText
    private lateinit var tvError: TextView
    private lateinit var progress: ProgressBar
    private lateinit var btnConnect: MaterialButton
    private lateinit var btnScan: MaterialButton

    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * which the activity result API requires. A cancelled or empty scan gives null or empty
     * contents and only shows a toast.
     */
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val txt = result.contents
        if (!txt.isNullOrEmpty()) applyConfigString(txt)
        else Toast.makeText(this, R.string.scan_cancel, Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // O extra "change" força esta tela mesmo com config salva.
        val forceChange = intent.getBooleanExtra("change", false)
        // isConfigured needs both a non-empty base URL and a non-empty identifier. Leaving here
        // before setContentView means the pin shortcut, which carries no "change" extra, lands
        // straight on MainActivity once setup is done.
        if (Prefs.isConfigured(this) && !forceChange) {
            openMain()
            return
        }
        setContentView(R.layout.activity_onboarding)

        etServer = findViewById(R.id.et_server_onb)
        etIdentifier = findViewById(R.id.et_identifier_onb)
        tvError = findViewById(R.id.tv_error_onb)
        progress = findViewById(R.id.progress_onb)
        btnConnect = findViewById(R.id.btn_connect_onb)
        btnScan = findViewById(R.id.btn_scan_onb)
        // Pré-popula com a config atual pra não precisar redigitar
        // URL/identificador — basta tocar "Conectar" se for só ajustar.
        if (Prefs.baseUrl(this).isNotEmpty()) etServer.setText(Prefs.baseUrl(this))
        if (Prefs.identifier(this).isNotEmpty()) etIdentifier.setText(Prefs.identifier(this))

        btnScan.setOnClickListener { scanQr() }
        btnConnect.setOnClickListener { connectManual() }
    }

    private fun scanQr() {
        val opts = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt(getString(R.string.scan_prompt))
            .setBeepEnabled(false)
            // Não trava a orientação do scanner.
            .setOrientationLocked(false)
        scanLauncher.launch(opts)
    }

    /** `https://host;identificador` → preenche, salva e entra. */
    private fun applyConfigString(txt: String) {
        // Scanned text that parses is saved without a reachability check (probe=false). The fields
        // are filled first, so the values are visible even though the screen then closes.
        val pair = Prefs.parseConfigString(txt)
        if (pair == null) {
            Toast.makeText(this, "Formato: https://host;identificador", Toast.LENGTH_LONG).show()
            return
        }
        etServer.setText(pair.first)
        etIdentifier.setText(pair.second)
        saveAndFinish(pair.first, pair.second, probe = false)
    }

    private fun connectManual() {
        val s = normBase(etServer.text?.toString().orEmpty())
        val i = etIdentifier.text?.toString()?.trim().orEmpty()
        if (s.isEmpty() || i.isEmpty()) {
            showError(getString(R.string.onb_invalid)); return
        }
        saveAndFinish(s, i, probe = true)
    }

    private fun saveAndFinish(base: String, identifier: String, probe: Boolean) {
        val b = normBase(base)
        if (!probe) {
            persist(b, identifier); finishOnboarding(); return
        }
        tvError.visibility = View.GONE
        // The buttons are disabled while probing, so a second tap cannot start a parallel probe
        // and a second save.
        setBusy(true)
        // The check runs on a plain background thread because HttpURLConnection must not run on
        // the main thread, and results return through runOnUiThread because views may only be
        // changed there. With both 8000 ms timeouts, a failing probe can take about 16 s.
        Thread {
            val ok = reachable("$b/mobile-tools/")
            runOnUiThread {
                setBusy(false)
                if (ok) { persist(b, identifier); finishOnboarding() }
                else showError(getString(R.string.onb_unreachable))
            }
        }.start()
    }

    private fun persist(base: String, identifier: String) {
        // The current poll interval and zone are read back and passed through unchanged, so only
        // the URL and identifier change here. save still clamps the interval and filters the zone.
        Prefs.save(this, base, identifier, Prefs.pollSeconds(this), Prefs.zone(this))
        ProfileStore.syncPrincipal(this)
    }

    private fun finishOnboarding() {
        // The shortcut request is issued before MainActivity opens and this activity finishes.
        offerShortcut()
        openMain()
    }

    /** Atalho na tela inicial ao concluir o onboarding — pedido uma vez só. */
    private fun offerShortcut() {
        // This is the same file name Prefs uses, so the "shortcut_asked" flag sits beside the
        // gateway config and is not touched by resetStats.
        val p: SharedPreferences = getSharedPreferences("soldazo_gw", Context.MODE_PRIVATE)
        if (p.getBoolean("shortcut_asked", false)) return
        // When pinning is unsupported the flag stays unset, so the check repeats on later
        // onboardings. The flag is written only after requestPinShortcut returns without throwing,
        // and any exception silently skips the offer.
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(this)) return
        try {
            // The shortcut opens this activity without the "change" extra, so once setup is done
            // it forwards to MainActivity.
            val intent = Intent(this, OnboardingActivity::class.java).setAction(Intent.ACTION_VIEW)
            val sci = ShortcutInfoCompat.Builder(this, "gateway_home")
                .setShortLabel(getString(R.string.onb_shortcut_label))
                .setIcon(IconCompat.createWithResource(this, R.drawable.ic_launcher))
                .setIntent(intent)
                .build()
            ShortcutManagerCompat.requestPinShortcut(this, sci, null)
            p.edit().putBoolean("shortcut_asked", true).apply()
        } catch (_: Exception) { /* ignora */ }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Empty input stays empty, so the caller's emptiness check still catches it. Otherwise all
     * trailing slashes are removed before the scheme check, which ignores case.
     */
    private fun normBase(raw: String): String {
        val t = raw.trim(); if (t.isEmpty()) return t
        val c = t.trimEnd('/')
        // Adiciona https:// só para URLs sem protocolo (http:// já é válido).
        return if (c.startsWith("http://", true) || c.startsWith("https://", true)) c
               else "https://$c"
    }

    private fun setBusy(on: Boolean) {
        progress.visibility = if (on) View.VISIBLE else View.GONE
        btnConnect.isEnabled = !on
        btnScan.isEnabled = !on
    }

    private fun showError(msg: String) {
        tvError.text = msg
        tvError.visibility = View.VISIBLE
    }

    /**
     * Any response code from 200 through 499 counts as reachable, and redirects are followed
     * first. Malformed URLs, timeouts and IO errors all return false, as does the -1 code
     * HttpURLConnection reports for an invalid HTTP response.
     */
    private fun reachable(url: String): Boolean = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "GET"
        c.connectTimeout = 8000
        c.readTimeout = 8000
        c.instanceFollowRedirects = true
        // The connection is disconnected whether reading the code succeeds or throws, and a throw
        // still reaches the outer catch.
        val code = try { c.responseCode } finally { c.disconnect() }
        // Sucesso = qualquer resposta de 200 a 499 (inclui 404 — servidor está vivo).
        code in 200..499
    } catch (e: Exception) { false }
}
