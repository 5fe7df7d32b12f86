/*
 * Robolectric tests that drive the onboarding screen, the main screen's tabs and the config screen
 * by clicking and typing into their views, and check the visible text, toasts, dialogs, started
 * activities and services, and what ends up in Prefs, ProfileStore and Store. Each test builds its
 * activity with the small helpers at the top, acts on a view, and then either reads the result at
 * once or waits with until for work that finishes later. Tests that need a reachable panel start a
 * PanelStub on a free loopback port and stop it before they end.
 */
package com.soldazo.smsgateway

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.client.android.Intents
import com.soldazo.smsgateway.Kit.app
import com.soldazo.smsgateway.Kit.until
import com.soldazo.smsgateway.ui.ConfigFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import panel.PanelStub

/**
 * The Robolectric runner runs the Android framework on the JVM; shadowOf exposes what the app
 * started or requested (activities, services, permission requests) without a device.
 */
@RunWith(RobolectricTestRunner::class)
class UiTest {

    /**
     * Expected text is read from resources, so the assertions keep matching if the strings change.
     */
    private fun str(id: Int) = app.getString(id)
    /**
     * The caller picks the view type at the call site, as in act.v<EditText>(...), so no cast is
     * needed.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    /**
     * setup() takes the activity through create, start and resume, so its views and first-launch
     * work exist before a test touches them.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Setting selectedItemId fires the bottom navigation's listener as a tap would; until is then
     * called with a condition that already holds, as after other actions in these tests, before
     * anything is read.
     */
    private fun tab(act: Activity, id: Int) { act.v<BottomNavigationView>(R.id.bottom_nav).selectedItemId = id; Kit.until { true } }
    /**
     * Nullable so a test can wait with until { dialog() != null }; the latest dialog is whichever
     * was shown last in this test.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun dialogText() = dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Three attempts in order: empty fields give the invalid-input message, a port with no
     * listener gives the unreachable message and saves nothing, and the stub's URL opens
     * MainActivity.
     */
    @Test fun onboardingProbesTheServerSavesThePrincipalAndOpensMain() {
        // Port 0 lets the system pick a free port; baseUrl() reads the one actually bound.
        val stub = PanelStub(0)
        val act = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val err = act.v<TextView>(R.id.tv_error_onb)
        act.v<View>(R.id.btn_connect_onb).performClick()
        assertEquals(str(R.string.onb_invalid), err.text)
        // Loopback port 1 normally has no listener, so the probe fails rather than hanging.
        act.v<EditText>(R.id.et_server_onb).setText("http://127.0.0.1:1")
        act.v<EditText>(R.id.et_identifier_onb).setText("gw1")
        act.v<View>(R.id.btn_connect_onb).performClick()
        until { err.text == str(R.string.onb_unreachable) }
        assertFalse(Prefs.isConfigured(app))
        // The URL is typed with a trailing slash, but the assertion below expects the stored URL
        // to equal baseUrl(), which has none.
        act.v<EditText>(R.id.et_server_onb).setText(stub.baseUrl() + "/")
        act.v<View>(R.id.btn_connect_onb).performClick()
        // peekNextStartedActivity leaves the intent in place, so the next line can still take it
        // with nextStartedActivity.
        until { shadowOf(act).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertEquals(stub.baseUrl(), ProfileStore.get(app, Profile.PRINCIPAL_ID)!!.url)
        assertEquals(1, app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.size)
        // The stub is stopped here because the checks below only look at whether onboarding
        // finishes and never reach the server.
        stub.stop()

        // Ya configurado: directo a Main, salvo con el extra "change".
        assertTrue(Robolectric.buildActivity(OnboardingActivity::class.java).setup().get().isFinishing)
        val change = Robolectric.buildActivity(OnboardingActivity::class.java, Intent().putExtra("change", true)).setup().get()
        assertFalse(change.isFinishing)
    }

    /**
     * No stub runs here, so a scan must save the principal without reaching any server.
     */
    @Test fun qrScanSavesWithoutProbeOrReportsBadTextAndCancel() {
        val act = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // Clicks scan, takes the intent it launched for a result, and answers it with the given
        // result code; the RESULT extra is set only when text is not null.
        fun scan(code: Int, text: String?) {
            act.v<View>(R.id.btn_scan_onb).performClick()
            val req = shadowOf(act).nextStartedActivityForResult
            shadowOf(act).receiveResult(req.intent, code, Intent().apply { text?.let { putExtra(Intents.Scan.RESULT, it) } })
        }
        scan(Activity.RESULT_CANCELED, null)
        assertEquals(str(R.string.scan_cancel), ShadowToast.getTextOfLatestToast())
        // Text without a ';' separator is refused with a toast and leaves the app unconfigured.
        scan(Activity.RESULT_OK, "https://panel.example")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Formato"))
        assertFalse(Prefs.isConfigured(app))
        // "url;identifier" is split into the two fields; here the identifier becomes gw9.
        scan(Activity.RESULT_OK, "https://panel.example;gw9")
        assertEquals("gw9", ProfileStore.get(app, Profile.PRINCIPAL_ID)!!.identifier)
        assertTrue(act.isFinishing)
    }

    @Test fun mainSwitchesTabsAsksBatteryOnceAndClearWipesStoreAndCounters() {
        // An incoming message and an event are stored before main opens, so the clear action has
        // data and a counter to wipe.
        Store.insert(app, Dir.IN, "+34600000001", "hola", "RECEIVED", "sms")
        Gw.event(app, Gw.RECV, "hola")
        val act = main()
        // The first main launch asks to ignore battery optimizations; the last line checks that a
        // second launch starts nothing.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(act).nextStartedActivity.action)
        tab(act, R.id.nav_config)
        assertTrue(act.supportFragmentManager.findFragmentById(R.id.host) is ConfigFragment)
        // Triggers the toolbar's clear item as if selected; it only asks for confirmation, and the
        // positive button below does the wiping.
        act.v<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_clear, 0)
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Kit.until { true }
        assertTrue(Store.recent(app, "ALL").isEmpty())
        assertEquals(0, Prefs.receivedCount(app))
        assertEquals(str(R.string.cleared), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main()).nextStartedActivity)
    }

    /**
     * Walks the status text through its steps: no config, then missing SMS permissions (the button
     * refuses with a toast and starts no service), then stopped, running and stopped again.
     */
    @Test fun estadoShowsWhatIsMissingAndStartsAndStops() {
        val act = main()
        val status = act.v<TextView>(R.id.tv_status)
        val button = act.v<TextView>(R.id.btn_startstop)
        assertEquals(str(R.string.status_need_config), status.text)
        // The empty last argument leaves no zone set.
        Prefs.save(app, "https://panel.example", "gw1", 15, ""); Gw.emit(app); Kit.until { true }
        assertEquals(str(R.string.status_need_perms), status.text)
        button.performClick()
        assertEquals(str(R.string.status_need_perms), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        Kit.grantSms(); Gw.emit(app); Kit.until { true }
        assertEquals(str(R.string.status_stopped), status.text)
        button.performClick()
        assertEquals(str(R.string.status_running), status.text)
        assertEquals(str(R.string.btn_stop), button.text)
        // The start click must have launched GatewayService.
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        button.performClick()
        assertEquals(str(R.string.status_stopped), status.text)
        assertFalse(Prefs.enabled(app))
        // startsWith because the stats line may be followed by more text; the zeros and the dash
        // are the values expected after the store was left empty.
        assertTrue(act.v<TextView>(R.id.tv_stats).text.startsWith(app.getString(R.string.stats_line, 0, 0, 0, "—")))
    }

    /**
     * The server check passes while the stub runs and fails once it is stopped; the dialog opened
     * by the diagnostics button shows the failure with its hint line.
     */
    @Test fun diagnosticsChecksEachPartAndTheDialogShowsIt() {
        val stub = PanelStub(0)
        Kit.configure(stub)
        val act = main()
        val byLabel = Diagnostics.run(act).associateBy { it.label }
        assertTrue(byLabel["Configuración"]!!.ok)
        assertFalse(byLabel["Permisos SMS"]!!.ok)
        assertTrue(byLabel["Servidor"]!!.ok)
        stub.stop()
        assertFalse(Diagnostics.run(act).single { it.label == "Servidor" }.ok)
        act.v<View>(R.id.btn_diag).performClick()
        until { dialog() != null }
        assertTrue(dialogText().contains("✗ Servidor: sin respuesta\n   → Revisar la URL del servidor"))
    }

    /**
     * Three messages: one sent, one set to FAILED with a reason, one incoming; filter chips narrow
     * the list and a row click opens the detail.
     */
    @Test fun mensajesFiltersAndShowsDetail() {
        Store.insert(app, Dir.OUT, "+34600000001", "uno", "SENT", "otp")
        val failed = Store.insert(app, Dir.OUT, "+34600000002", "dos", "SENDING", "otp")
        // setResult changes the SENDING row to FAILED with a reason, which the error filter then
        // selects and the detail dialog shows.
        Store.setResult(app, failed, "FAILED", "generic (código 1)", "failed", "generic")
        Store.insert(app, Dir.IN, "+34600000003", "tres", "RECEIVED", "sms")
        val act = main()
        tab(act, R.id.nav_mensajes)
        val rv = act.v<RecyclerView>(R.id.rv_messages)
        assertEquals(3, rv.adapter!!.itemCount)
        act.v<View>(R.id.chip_err).performClick(); Kit.until { true }
        assertEquals(1, rv.adapter!!.itemCount)
        // Without a measure and layout pass the RecyclerView creates no child rows, and
        // getChildAt(0) would return null.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        rv.getChildAt(0).performClick()
        assertTrue(dialogText().contains("Motivo: generic (código 1)"))
        act.v<View>(R.id.chip_in).performClick(); Kit.until { true }
        assertEquals(1, rv.adapter!!.itemCount)
    }

    @Test fun actividadShowsEventsNewestFirstOrTheEmptyText() {
        val act = main()
        tab(act, R.id.nav_actividad)
        val log = act.v<TextView>(R.id.tv_log)
        assertEquals(str(R.string.log_empty), log.text.toString())
        Gw.event(app, Gw.INFO, "primero"); Gw.event(app, Gw.SENT, "segundo"); Kit.until { true }
        // The later event must appear before the earlier one in the log text.
        assertTrue(log.text.indexOf("segundo") < log.text.indexOf("primero"))
        assertEquals(1, Prefs.sentCount(app))
    }

    /**
     * Zone "7" is stored before main opens; the spinner still shows it as "+7", and it survives a
     * later save.
     */
    @Test fun configSavesToThePrincipalKeepsAnUnknownZoneAndRefusesABadIdentifier() {
        Prefs.save(app, "https://viejo.example", "gw1", 15, "7")
        ProfileStore.ensureMigrated(app)
        val act = main()
        tab(act, R.id.nav_config)
        val zone = act.v<Spinner>(R.id.sp_zone)
        assertEquals("+7", zone.selectedItem)
        assertEquals(str(R.string.sim_default), act.v<Spinner>(R.id.sp_sim).selectedItem)
        // The space makes the identifier invalid, so the save is refused and the stored identifier
        // stays gw1.
        act.v<EditText>(R.id.et_identifier).setText("gw 2")
        act.v<View>(R.id.btn_save).performClick()
        assertEquals(str(R.string.onb_invalid), ShadowToast.getTextOfLatestToast())
        assertEquals("gw1", Prefs.identifier(app))
        // The clipboard holds "url;identifier"; the paste button fills both fields from it, as the
        // profile assertions below show.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "https://nuevo.example;gw5"))
        act.v<View>(R.id.btn_paste).performClick()
        act.v<EditText>(R.id.et_poll).setText("30")
        act.v<View>(R.id.btn_save).performClick()
        assertEquals(str(R.string.saved), ShadowToast.getTextOfLatestToast())
        val p = ProfileStore.get(app, Profile.PRINCIPAL_ID)!!
        assertEquals(listOf("https://nuevo.example", "gw5", "7", 30), listOf(p.url, p.identifier, p.zone, p.pollSeconds))
        // The default SIM choice is stored as subscription id -1.
        assertEquals(-1, Prefs.subId(app))
        act.v<View>(R.id.btn_perms).performClick()
        assertTrue(shadowOf(act).lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.SEND_SMS))
    }
}
