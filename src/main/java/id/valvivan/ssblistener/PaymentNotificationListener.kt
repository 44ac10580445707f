/*
 * Listens for posted notifications, sends the ones that look like payments to a server, and queues
 * any send that fails. onNotificationPosted reads the title and text from the notification extras
 * and checks configuration. It then runs NotificationFilter, drops duplicates by a fingerprint,
 * extracts amount candidates and sends on an IO coroutine. On connect the service first retries
 * the queue through flushQueue and then pings the server, logging both to EventLog. All network
 * work runs in one service-owned scope that is cancelled in onDestroy.
 */
package id.valvivan.ssblistener

import android.app.Notification
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * NotificationListenerService: membaca notifikasi e-wallet / bank / merchant
 * yang masuk, memfilter promo & tagihan, mengekstrak nominal, lalu mengirim ke
 * server — langsung bila berhasil, masuk antrean bila gagal; antrean dikirim
 * ulang saat listener tersambung.
 */
class PaymentNotificationListener : NotificationListenerService() {

    /**
     * SupervisorJob keeps one failed send from cancelling the other coroutines, and Dispatchers.IO
     * keeps network calls off the thread that delivers the callbacks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onListenerConnected() {
        super.onListenerConnected()
        EventLog.add(this, "INFO", "Listener tersambung")
        // The queue is flushed before the ping, so the ping result does not gate the retry.
        scope.launch {
            flushQueue()
            val ping = ApiClient.ping(this@PaymentNotificationListener)
            EventLog.add(this@PaymentNotificationListener,
                if (ping.ok) "OK" else "WARN", "Ping: ${ping.message}")
        }
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        try {
            // Ongoing notifications are skipped before any parsing.
            if (sbn.isOngoing) return
            val pkg = sbn.packageName ?: return
            val extras = sbn.notification.extras ?: return
            val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
            // Text, big text, sub text and summary are joined with spaces, so keywords and amounts
            // in any of them are seen; missing fields are skipped.
            val text = buildString {
                for (key in listOf(Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT,
                    Notification.EXTRA_SUB_TEXT, Notification.EXTRA_SUMMARY_TEXT)) {
                    extras.getCharSequence(key)?.toString()?.let { append(it).append(' ') }
                }
            }.trim()

            if (!Config.isConfigured(this)) return

            val dec = NotificationFilter.decide(pkg, title, text)
            if (!dec.accept) return

            // postTime is formatted to whole seconds, so the fingerprint separates identical
            // content posted at different seconds.
            val postedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(sbn.postTime))
            val fingerprint = "$pkg|$title|$text|$postedAt"
            if (!Dedupe.isNew(this, fingerprint)) return

            // Amounts are parsed from title and text together, in the same way the filter reads
            // them.
            val candidates = AmountParser.candidates(title + " " + text)
            if (candidates.isEmpty()) {
                EventLog.add(this, "SKIP", "$pkg: tidak ada nominal terdeteksi")
                return
            }

            // The surrounding try covers only the synchronous part, so exceptions thrown inside
            // this coroutine are not caught by it.
            scope.launch {
                val r = ApiClient.sendNotification(this@PaymentNotificationListener,
                    pkg, title, text, postedAt, candidates)
                if (r.ok) {
                    EventLog.add(this@PaymentNotificationListener, "OK",
                        "$pkg ${candidates.joinToString("/")} -> ${r.message}")
                } else {
                    EventLog.add(this@PaymentNotificationListener, "QUEUE",
                        "$pkg ${candidates.joinToString("/")} gagal (${r.message}), masuk antrean")
                    // The queued item starts with an attempt count of 1. Its id comes from the
                    // fingerprint's hash, and flushQueue later uses that id to remove the item or
                    // bump its attempts.
                    SendQueue.add(this@PaymentNotificationListener,
                        SendQueue.Item(fingerprint.hashCode().toString(), pkg, title, text, postedAt, candidates, 1))
                }
            }
        } catch (e: Exception) {
            // Any failure while reading or filtering is logged and the notification is dropped.
            Log.e(TAG, "onNotificationPosted error: ${e.message}")
        }
    }

    companion object { private const val TAG = "SsbListener" }
}

/**
 * Defined as an extension on Context so any Context can run it; it calls
 * ApiClient.sendNotification directly on the calling thread.
 */
fun Context.flushQueue() {
    // Stale items are pruned before loading so they are not resent.
    val pruned = SendQueue.prune(this)
    if (pruned > 0) EventLog.add(this, "INFO", "Antrean: $pruned item basi dibuang")
    val items = SendQueue.load(this)
    if (items.isEmpty()) return
    EventLog.add(this, "INFO", "Mengirim ulang ${items.size} antrean")
    // Items are sent in load order. A success removes the item. The first failure bumps that
    // item's attempts and stops the pass, leaving later items for the next flush.
    for (it in items) {
        val r = ApiClient.sendNotification(this, it.pkg, it.title, it.text, it.postedAt, it.candidates)
        if (r.ok) {
            SendQueue.remove(this, it.id)
            EventLog.add(this, "OK", "Antrean terkirim: ${it.candidates.joinToString("/")}")
        } else {
            SendQueue.bumpAttempts(this, it.id)
            break // gagal kirim → hentikan pada item pertama yang gagal
        }
    }
}
