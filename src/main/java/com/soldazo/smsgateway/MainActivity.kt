/*
 * Hosts a toolbar and a bottom navigation bar that swap screen fragments into the host container.
 * Toolbar refresh re-sends the gateway event broadcast so listening screens reload. Clear asks for
 * confirmation, then wipes the store and the counters before broadcasting. Only the first
 * creation, when there is no saved state, shows the status screen and calls
 * BatteryOpt.requestOnce; after recreation the fragment manager restores the fragment that was
 * showing.
 */
package com.soldazo.smsgateway

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.soldazo.smsgateway.ui.ActividadFragment
import com.soldazo.smsgateway.ui.ConfigFragment
import com.soldazo.smsgateway.ui.EstadoFragment
import com.soldazo.smsgateway.ui.MensajesFragment

class MainActivity : AppCompatActivity() {

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setContentView(R.layout.activity_main)
        val tb = findViewById<MaterialToolbar>(R.id.toolbar)
        tb.inflateMenu(R.menu.top_menu)
        // Iconos del menu en negro explicito (nunca dependen del color por defecto).
        for (i in 0 until tb.menu.size()) tb.menu.getItem(i).icon?.setTint(0xFF000000.toInt())
        tb.setOnMenuItemClickListener {
            when (it.itemId) {
                // Refresh calls only Gw.emit, which sends the in-package broadcast without
                // changing counters or adding a log line.
                R.id.action_refresh -> { Gw.emit(this); true }
                R.id.action_clear -> { confirmClear(); true }
                else -> false
            }
        }
        val nav = findViewById<BottomNavigationView>(R.id.bottom_nav)
        // Skipped when state is restored, so rotation neither stacks a second status fragment nor
        // repeats the battery request.
        if (s == null) { show(EstadoFragment()); BatteryOpt.requestOnce(this) }
        // Each selection builds a fresh fragment instance, and any unlisted item id falls back to
        // the status screen.
        nav.setOnItemSelectedListener {
            show(
                when (it.itemId) {
                    R.id.nav_mensajes -> MensajesFragment()
                    R.id.nav_actividad -> ActividadFragment()
                    R.id.nav_config -> ConfigFragment()
                    else -> EstadoFragment()
                }
            ); true
        }
    }

    /**
     * replace keeps at most one fragment in the host, and commit is queued rather than run at
     * once.
     */
    private fun show(f: Fragment) =
        supportFragmentManager.beginTransaction().replace(R.id.host, f).commit()

    // Borra el almacen y los contadores tras confirmar.
    private fun confirmClear() {
        AlertDialog.Builder(this)
            .setTitle(R.string.clear_confirm_title)
            .setMessage(R.string.clear_confirm_msg)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                Store.clear(this); Prefs.resetStats(this); Gw.emit(this)
                // Store and counters are cleared before emit, so listeners woken by the broadcast
                // read empty data.
                Toast.makeText(this, R.string.cleared, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
