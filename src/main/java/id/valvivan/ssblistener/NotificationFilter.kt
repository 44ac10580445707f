/*
 * Decides whether a posted notification looks like an incoming payment and returns a verdict with
 * a reason string. decide first rejects on the package and on empty content. It then rejects on
 * any negative phrase in the lowercased title and text. Only after that does it accept, if the
 * package is a known payment app or a positive phrase appears. Negative phrases therefore override
 * both the package list and positive phrases.
 */
package id.valvivan.ssblistener

import java.util.Locale

/**
 * Menentukan apakah notifikasi relevan untuk dideteksi pembayaran.
 *  - harus dari app pembayaran ATAU teks mengandung indikator pembayaran masuk.
 *  - teks promo / cashback (bukan transaksi nyata) ditolak.
 */
object NotificationFilter {

    // Package aplikasi e-wallet / bank / merchant Indonesia.
    val PAYMENT_PACKAGES = setOf(
        "id.dana",
        "com.gojek.gopay",
        "com.gojek.merchant",
        "ovo.id",
        "com.shopee.id",
        "com.shopee.id.id",
        "com.bca",
        "id.co.bri.brimo",
        "com.bri.brimo",
        "id.co.bankmandiri.mandirimobile",
        "com.bni.mobile",
        "com.linkaja.mobile",
        "id.co.bankbkemobile.digital",
        "com.jago.digitalbanking",
        "id.co.permata.mypermata",
        "com.cimbniaga.mobile",
        "id.co.saqu.digital",
        "com.palapa.seabank",
    )

    // Kata kunci masuk (pembayaran aktual diterima).
    private val POSITIVE = listOf(
        "pembayaran diterima", "pembayaran berhasil", "pembayaran masuk",
        "transfer masuk", "uang masuk", "dana masuk", "saldo masuk",
        "kamu menerima", "anda menerima", "telah menerima", "menerima pembayaran",
        "qris", "berhasil dibayar", "pembayaran qris", "paid",
    )

    // Kata kunci yang mematikan: promo, cashback, hadiah, tagihan, OTP, dll.
    private val NEGATIVE = listOf(
        "cashback", "diskon", "promo", "voucher", "kupon", "poin", "gratis",
        "bonus", "ambil saldo", "saldo gratis", "hadiah", "undian",
        "klaim", "kesempatan", "jangan lewatkan", "cek sekarang",
        "daftar sekarang", "berakhir", "syarat dan ketentuan",
        "tagihan anda", "jatuh tempo", "akan jatuh tempo", "pengingat",
        "otp", "kode verifikasi", "verifikasi", "login", "password",
        "gagal", "dibatalkan", "pending", "menunggu pembayaran",
        "pembayaran keluar", "transfer keluar", "pembelian", "top up berhasil",
    )

    // Package sistem / tidak pernah pembayaran → langsung tolak.
    private val BLOCKED_PACKAGES = setOf(
        "android",
        "com.android.systemui",
        "com.whatsapp",
        "org.telegram.messenger",
        "com.google.android.gm",          // Gmail
    )

    /**
     * accept tells the caller whether to go on, and reason is a short human-readable label naming
     * the rule that fired, such as the matched keyword.
     */
    data class Decision(val accept: Boolean, val reason: String)

    /**
     * Checks run in a fixed order and the first match wins; for example, "Cashback QRIS Rp5.000"
     * from id.dana is rejected with "kata negatif: cashback" even though both acceptance
     * conditions hold.
     */
    fun decide(pkg: String, title: String, text: String): Decision {
        if (pkg.isEmpty()) return Decision(false, "paket kosong")
        if (pkg in BLOCKED_PACKAGES) return Decision(false, "paket diblokir: $pkg")
        // An empty title with non-empty text still goes on, since only both being empty is
        // rejected.
        if (title.isEmpty() && text.isEmpty()) return Decision(false, "teks kosong")

        // Joining with a space keeps the last word of the title from running into the first word
        // of the text, and Locale.ROOT makes the lowercasing independent of the device locale.
        val combined = (title + " " + text).lowercase(Locale.ROOT)

        // Matching is plain substring search, so a keyword also hits when it sits inside a longer
        // word.
        for (kw in NEGATIVE) {
            if (combined.contains(kw)) {
                return Decision(false, "kata negatif: $kw")
            }
        }

        // Either condition alone is enough: a listed payment app needs no positive phrase, and an
        // unlisted app passes with one.
        val fromPayment = pkg in PAYMENT_PACKAGES
        val positive = POSITIVE.any { combined.contains(it) }

        return if (fromPayment || positive) {
            // When both conditions hold, the reason names the app.
            Decision(true, if (fromPayment) "app pembayaran" else "kata kunci pembayaran")
        } else {
            Decision(false, "bukan app pembayaran & tanpa kata kunci")
        }
    }
}
