package com.obnerel.app.network

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * CookieJar simples, persistido em SharedPreferences, para manter a sessao
 * entre aberturas do app. Os cookies sao agrupados por host.
 */
class PersistentCookieJar(context: Context) : CookieJar {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("teixugo_cookies", Context.MODE_PRIVATE)

    /**
     * In-memory copy keyed by host. loadForRequest reads only this map, never prefs.
     */
    private val cache: MutableMap<String, MutableList<Cookie>> = mutableMapOf()

    init {
        // Each prefs key is taken as a host and its value as its cookie strings, one per line.
        // Non-string entries are skipped.
        for ((host, raw) in prefs.all) {
            val stored = raw as? String ?: continue
            // Parsed against an https URL for the stored host. Strings that fail to parse return
            // null and are dropped.
            for (line in stored.lines()) {
                val cookie = Cookie.parse(
                    HttpUrl.Builder()
                        .scheme("https")
                        .host(host)
                        .build(),
                    line
                )
                if (cookie != null) {
                    cache.getOrPut(host) { mutableListOf() }.add(cookie)
                }
            }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        // This response's cookies replace the host's cookies of the same name, domain and path;
        // the others stay.
        cache[host] = (cache[host].orEmpty().filterNot { old ->
            cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path }
        } + cookies).toMutableList()
        val editor = prefs.edit()
        editor.putString(host, cache.getValue(host).joinToString("\n"))
        editor.apply()
    }

    /**
     * Matches the exact host only, so subdomains get no cookies from their parent.
     */
    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        cache[url.host] ?: emptyList()

    @Synchronized
    fun clear() {
        cache.clear()
        prefs.edit().clear().apply()
    }
}
