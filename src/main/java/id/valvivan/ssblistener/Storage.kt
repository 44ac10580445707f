/*
 * Keeps all app state in private SharedPreferences files: connection settings, a rolling event
 * log, a dedupe set of fingerprint hashes, and a queue of unsent notifications. Each object
 * rereads its preference file on every call instead of caching, so callers on different threads
 * see the latest applied writes. SendQueue stores each item under its id as a positional JSON
 * array, and load and prune rebuild the list from that store.
 */
package id.valvivan.ssblistener

import android.content.Context
import java.time.LocalDateTime
import org.json.JSONArray

fun Context.prefs(name: String) = getSharedPreferences(name, Context.MODE_PRIVATE)

object Config {
    const val URL = "url"
    const val TOKEN = "token"
    const val DEVICE = "device"

    fun get(ctx: Context, key: String) = ctx.prefs("config").getString(key, "").orEmpty()

    fun save(ctx: Context, url: String, token: String, device: String) =
        ctx.prefs("config").edit().putString(URL, url).putString(TOKEN, token).putString(DEVICE, device).apply()

    fun isConfigured(ctx: Context) = listOf(URL, TOKEN, DEVICE).all { get(ctx, it).isNotEmpty() }
}

object EventLog {
    @Synchronized
    fun add(ctx: Context, level: String, message: String) {
        // On an empty log, lines() yields one empty string, so the joined text starts with a
        // newline that trim removes. Only the newest 200 lines survive.
        val lines = read(ctx).lines() + "${LocalDateTime.now().withNano(0)} [$level] $message"
        ctx.prefs("log").edit().putString("log", lines.takeLast(200).joinToString("\n").trim()).apply()
    }

    fun read(ctx: Context) = ctx.prefs("log").getString("log", "").orEmpty()

    fun clear(ctx: Context) = ctx.prefs("log").edit().clear().apply()
}

object Dedupe {
    fun isNew(ctx: Context, fingerprint: String): Boolean {
        // An empty store splits to a single empty entry, which is harmless because hash strings
        // are never empty.
        val seen = ctx.prefs("dedupe").getString("seen", "").orEmpty().split(",")
        val key = fingerprint.hashCode().toString()
        if (key in seen) return false
        // Only the latest 500 hashes are kept, so a fingerprint that falls out of that window
        // counts as new again.
        ctx.prefs("dedupe").edit().putString("seen", (seen + key).takeLast(500).joinToString(",")).apply()
        return true
    }
}

object SendQueue {
    data class Item(val id: String, val pkg: String, val title: String, val text: String,
        val postedAt: String, val candidates: List<Long>, val attempts: Int)

    /**
     * Fields are stored by position, and load reads indexes 0 to 5 in this same order, so both
     * must change together. Adding an item with an existing id overwrites it, which is how
     * bumpAttempts works.
     */
    fun add(ctx: Context, it: Item) = ctx.prefs("queue").edit().putString(it.id, JSONArray(listOf(it.pkg, it.title,
        it.text, it.postedAt, it.candidates, it.attempts)).toString()).apply()

    fun load(ctx: Context) = ctx.prefs("queue").all.map { (id, json) ->
        val a = JSONArray(json as String)
        val c = a.getJSONArray(4)
        Item(id, a.getString(0), a.getString(1), a.getString(2), a.getString(3), List(c.length()) { c.getLong(it) }, a.getInt(5))
    }.sortedBy { it.postedAt }

    fun remove(ctx: Context, id: String) = ctx.prefs("queue").edit().remove(id).apply()

    fun bumpAttempts(ctx: Context, id: String) =
        load(ctx).find { it.id == id }?.let { add(ctx, it.copy(attempts = it.attempts + 1)) }

    /** Buang item lebih dari 3 hari atau gagal 10 kali. */
    fun prune(ctx: Context): Int {
        // LocalDateTime.toString separates date and time with 'T'. Swapping in a space lets the
        // string comparison below work, but only when postedAt uses the same date-then-time
        // layout.
        val oldest = LocalDateTime.now().minusDays(3).toString().replace('T', ' ')
        val stale = load(ctx).filter { it.attempts >= 10 || it.postedAt < oldest }
        stale.forEach { remove(ctx, it.id) }
        return stale.size
    }
}
