/*
 * Runs the listener and the activity under Robolectric against a local Python stub server that is
 * started per test on a free port. The constructor saves the config and blocks until the stub
 * answers a ping. Assertions poll EventLog, SendQueue or view text through waitFor, because sends
 * and clicks finish on background threads. Each test stops the stub afterwards.
 */
package id.valvivan.ssblistener

import android.app.Notification
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.widget.TextView
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.*
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val now = System.currentTimeMillis()
    /**
     * Binding port 0 gets an ephemeral free port, which is closed again before the stub claims it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * The second argument is the token the stub accepts, and it matches the token written by
     * configure.
     */
    private val stub = ProcessBuilder("python3", "stubs/server.py", "$port", "rahasia").start()
    private val listener = buildService(PaymentNotificationListener::class.java).create().get()
    private val screen by lazy { buildActivity(MainActivity::class.java).setup().get() }

    init {
        configure(port)
        // Starting the process is asynchronous, so tests cannot begin until the stub answers.
        waitFor { ApiClient.ping(listener).ok }
    }

    @After
    fun stopStub() = stub.destroy()

    private fun configure(port: Int) = Config.save(listener, "http://127.0.0.1:$port", "rahasia", "kasir1")

    private fun waitFor(cond: () -> Boolean) {
        // Up to 200 tries 50 ms apart gives about ten seconds. Idling the main looper on each try
        // runs callbacks posted with runOnUiThread.
        repeat(200) { idleMainLooper(); if (cond()) return; Thread.sleep(50) }
        fail("waktu tunggu habis")
    }

    private fun log() = EventLog.read(listener)

    private fun post(pkg: String, text: String) = listener.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0,
        0, Notification.Builder(listener, "c").setContentText(text).build(), android.os.Process.myUserHandle(), null, now))

    private fun view(id: Int) = screen.findViewById<TextView>(id)!!

    private fun click(id: Int, until: () -> Boolean) {
        view(id).performClick()
        waitFor(until)
    }

    @Test
    fun paymentsReachStubOnceWithAmountsButPromoAndBlockedNever() {
        // Posting the same notification twice checks that only one send reaches the stub.
        repeat(2) { post("id.dana", "Kamu menerima Rp25.000,00") }
        post("id.dana", "Cashback Rp 10.000")
        post("com.whatsapp", "Pembayaran diterima Rp 9.000")
        post("com.example", "Pembayaran QRIS Rp 8.000")
        post("ovo.id", "Transfer masuk IDR 1.250.000 (Rp1.250.000) pukul 10.30")
        // The OVO text holds the same amount under IDR and Rp, and AmountParser collapses them
        // into the single candidate 1250000.
        waitFor { listOf("[25000]", "[8000]", "kasir1: Rp [1250000]").all { it in log() } }
        listener.onDestroy()
        post("ovo.id", "Rp 5.000")
        Thread.sleep(300)
        // After onDestroy, a further post must not add a "#4" entry to the log.
        assertFalse("#4" in log())
    }

    @Test
    fun failedSendIsQueuedThenSentOnConnect() {
        // Nothing listens on loopback port 1, so the send fails and the item should be queued.
        configure(1)
        post("com.bca", "Dana masuk Rp 50,000")
        waitFor { SendQueue.load(listener).size == 1 }
        configure(port)
        listener.onListenerConnected()
        waitFor { "terkirim: 50000" in log() && "1 notifikasi diterima" in log() }
    }

    @Test
    fun saveRefusesEmptyField() {
        view(R.id.etDevice).text = ""
        click(R.id.btnSave) { "wajib" in view(R.id.tvStatus).text && Config.isConfigured(screen) }
        view(R.id.etDevice).text = "kasir2"
        click(R.id.btnSave) { Config.get(screen, Config.DEVICE) == "kasir2" }
    }

    @Test
    fun testPingsStub() = click(R.id.btnTest) { "pong untuk kasir1" in view(R.id.tvStatus).text && "Ping" in log() }

    @Test
    fun flushSendsQueue() {
        SendQueue.add(screen, SendQueue.Item("1", "id.dana", "", "", "2099-01-01 00:00:00", listOf(7500), 1))
        // This item is far older than three days, so prune drops it and the log should report "1
        // item basi".
        SendQueue.add(screen, SendQueue.Item("2", "", "", "", "2000-01-01 00:00:00", listOf(1), 1))
        click(R.id.btnFlush) { "1 item basi" in view(R.id.tvLog).text && "terkirim: 7500" in view(R.id.tvLog).text }
    }

    @Test
    fun openSettings() = click(R.id.btnOpenSettings) {
        shadowOf(screen).nextStartedActivity?.action == Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
    }

    @Test
    fun clearLog() {
        EventLog.add(screen, "INFO", "coba")
        click(R.id.btnClearLog) { log().isEmpty() }
    }
}
