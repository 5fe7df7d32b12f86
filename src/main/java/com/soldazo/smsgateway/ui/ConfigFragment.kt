/*
 * Edits the principal profile's settings: server URL, identifier, poll seconds, zone and SIM, with
 * buttons to request SMS and phone permissions and the battery exemption. onViewCreated fills the
 * fields from Prefs. A QR scan or the clipboard can overwrite the URL and identifier through
 * applyConfigString, but nothing is stored until save. save checks a candidate Profile with
 * Profile.normalize, then writes Prefs and the SIM subId and calls ProfileStore.syncPrincipal so
 * the stored principal profile follows Prefs.
 */
package com.soldazo.smsgateway.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.soldazo.smsgateway.BatteryOpt
import com.soldazo.smsgateway.Prefs
import com.soldazo.smsgateway.Profile
import com.soldazo.smsgateway.ProfileStore
import com.soldazo.smsgateway.R
import com.soldazo.smsgateway.SimInfo
import com.soldazo.smsgateway.ZoneChoice
import com.soldazo.smsgateway.choices

/** Config: servidor, identificador, sondeo, zona y SIM del perfil principal; permisos y batería. */
class ConfigFragment : Fragment() {

    private lateinit var etBase: TextInputEditText
    private lateinit var etIdentifier: TextInputEditText
    private lateinit var etPoll: TextInputEditText
    private lateinit var spZone: Spinner
    private lateinit var spSim: Spinner
    /**
     * Values, labels and the selected index are built together, so a spinner position maps back to
     * a zone value through valueAt.
     */
    private lateinit var zones: ZoneChoice
    /** subId de cada opción de sp_sim; -1 = la predeterminada. */
    private var subIds = listOf(-1)

    /**
     * Activity Result launchers must be registered while the fragment is being constructed. A
     * cancelled scan leaves contents null or empty, and then only a toast is shown.
     */
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val txt = result.contents
        if (!txt.isNullOrEmpty()) applyConfigString(txt)
        else Toast.makeText(requireContext(), R.string.scan_cancel, Toast.LENGTH_SHORT).show()
    }

    /**
     * The grant result is ignored here; nothing reacts to which permissions were given.
     */
    private val permsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_config, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        etBase = view.findViewById(R.id.et_base)
        etIdentifier = view.findViewById(R.id.et_identifier)
        etPoll = view.findViewById(R.id.et_poll)
        spZone = view.findViewById(R.id.sp_zone)
        spSim = view.findViewById(R.id.sp_sim)

        etBase.setText(Prefs.baseUrl(ctx))
        etIdentifier.setText(Prefs.identifier(ctx))
        etPoll.setText(Prefs.pollSeconds(ctx).toString())

        // Una zona guardada que la lista no conoce se agrega como opción (ZoneChoice).
        zones = ZoneChoice.build(resources.getStringArray(R.array.zone_values).toList(),
            resources.getStringArray(R.array.zone_labels).toList(), Prefs.zone(ctx))
        spZone.adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, zones.labels)
        spZone.setSelection(zones.selected)

        val sims = SimInfo.choices(ctx)
        // Position 0 of sp_sim is the default entry, so subIds sits one ahead of sims. For
        // example, SIMs with subIds 1 and 2 give [-1, 1, 2].
        subIds = listOf(-1) + sims.map { it.subId }
        spSim.adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item,
            listOf(getString(R.string.sim_default)) + sims.map { "SIM ${it.slot + 1} · ${it.carrier}" })
        // A saved subId that is no longer listed, such as a removed SIM, gives indexOf -1, which
        // is coerced to position 0, the default entry.
        spSim.setSelection(subIds.indexOf(Prefs.subId(ctx)).coerceAtLeast(0))

        view.findViewById<MaterialButton>(R.id.btn_save).setOnClickListener { save() }
        view.findViewById<MaterialButton>(R.id.btn_scan).setOnClickListener {
            scanLauncher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt(getString(R.string.scan_prompt)).setBeepEnabled(false).setOrientationLocked(false))
        }
        view.findViewById<MaterialButton>(R.id.btn_paste).setOnClickListener {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Only the first clip item is read, as text. An empty clipboard becomes an empty
            // string, and that goes through the same parse-or-toast path.
            applyConfigString(cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)?.toString().orEmpty())
        }
        view.findViewById<MaterialButton>(R.id.btn_perms).setOnClickListener {
            permsLauncher.launch(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE))
        }
        view.findViewById<MaterialButton>(R.id.btn_battery).setOnClickListener { BatteryOpt.request(requireActivity()) }
    }

    /** `url;identificador` (QR o portapapeles) → rellena los campos; se guarda con Guardar. */
    private fun applyConfigString(txt: String) {
        // A null result means the text is not a usable url;identifier pair, so the fields are left
        // untouched.
        val pair = Prefs.parseConfigString(txt)
        if (pair == null) {
            Toast.makeText(requireContext(), "Formato: https://host;identificador", Toast.LENGTH_LONG).show()
            return
        }
        etBase.setText(pair.first)
        etIdentifier.setText(pair.second)
    }

    private fun save() {
        val ctx = requireContext()
        val base = etBase.text?.toString().orEmpty()
        val idn = etIdentifier.text?.toString().orEmpty()
        // Blank or non-numeric poll text falls back to Profile.DEFAULT_POLL instead of rejecting
        // the form.
        val poll = etPoll.text?.toString()?.trim()?.toIntOrNull() ?: Profile.DEFAULT_POLL
        val zone = zones.valueAt(spZone.selectedItemPosition)
        // Lo que el perfil principal no aceptaría no se guarda.
        if (Profile.normalize(Profile(Profile.PRINCIPAL_ID, "", base, idn, zone, true, poll)) == null) {
            Toast.makeText(ctx, R.string.onb_invalid, Toast.LENGTH_LONG).show()
            return
        }
        Prefs.save(ctx, base, idn, poll, zone)
        // getOrElse maps a position outside subIds, for example no selection (-1), to the default
        // SIM.
        Prefs.setSubId(ctx, subIds.getOrElse(spSim.selectedItemPosition) { -1 })
        // Must run after Prefs.save, because syncPrincipal copies the principal profile from
        // Prefs; Kit.configure uses the same order.
        ProfileStore.syncPrincipal(ctx)
        Toast.makeText(ctx, R.string.saved, Toast.LENGTH_SHORT).show()
    }
}
