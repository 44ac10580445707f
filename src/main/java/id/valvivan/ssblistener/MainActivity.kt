/*
 * Shows a settings screen whose text fields mirror Config, plus buttons to save, ping the server,
 * flush the queue, open the system listener settings and clear the log. Every button action runs
 * on a worker thread and returns an optional status string. That string is then shown on the UI
 * thread together with a fresh copy of EventLog. On each resume the status line reports whether
 * this package holds notification-listener access.
 */
package id.valvivan.ssblistener

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import kotlin.concurrent.thread

class MainActivity : Activity() {

    private val fields = mapOf(R.id.etUrl to Config.URL, R.id.etToken to Config.TOKEN, R.id.etDevice to Config.DEVICE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        for ((id, key) in fields) view(id).text = Config.get(this, key)
        onClick(R.id.btnSave) {
            // Map keys keep insertion order, so the destructured url, token and device line up
            // with etUrl, etToken and etDevice.
            val (url, token, device) = fields.keys.map { view(it).text.trim().toString() }
            if ("" in listOf(url, token, device)) "URL, token dan perangkat wajib diisi"
            else Config.save(this, url, token, device).let { "Tersimpan" }
        }
        onClick(R.id.btnTest) {
            val ping = ApiClient.ping(this)
            EventLog.add(this, if (ping.ok) "OK" else "WARN", "Ping: ${ping.message}")
            ping.message
        }
        onClick(R.id.btnFlush) { flushQueue(); "Sisa antrean: ${SendQueue.load(this).size}" }
        onClick(R.id.btnOpenSettings) { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)); null }
        onClick(R.id.btnClearLog) { EventLog.clear(this); null }
    }

    override fun onResume() {
        super.onResume()
        // The setting lists enabled listener components, and a substring match on the package name
        // is enough. It is null when none are enabled, hence orEmpty.
        val granted = packageName in Settings.Secure.getString(contentResolver, "enabled_notification_listeners").orEmpty()
        show(if (granted) "Akses notifikasi aktif" else "Akses notifikasi belum diizinkan")
    }

    /**
     * Actions may do network I/O, so they stay off the main thread. A null result leaves the
     * status text unchanged but still refreshes the log view.
     */
    private fun onClick(id: Int, action: () -> String?) =
        view(id).setOnClickListener { thread { action().let { runOnUiThread { show(it) } } } }

    private fun show(status: String?) {
        status?.let { view(R.id.tvStatus).text = it }
        view(R.id.tvLog).text = EventLog.read(this)
    }

    private fun view(id: Int) = findViewById<TextView>(id)!!
}
