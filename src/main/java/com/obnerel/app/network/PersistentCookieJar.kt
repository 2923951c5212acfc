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
        // Each prefs key is taken as a host and its value as a cookie string. Non-string entries
        // are skipped.
        for ((host, raw) in prefs.all) {
            val s = raw as? String ?: continue
            val cookieHost = host
            // Parsed against an https URL for the stored host. Strings that fail to parse return
            // null and are dropped.
            val cookie = Cookie.parse(
                HttpUrl.Builder()
                    .scheme("https")
                    .host(cookieHost)
                    .build(),
                s
            )
            if (cookie != null) {
                cache.getOrPut(cookieHost) { mutableListOf() }.add(cookie)
            }
        }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        // Replaces the host's whole cookie list with this response's cookies.
        cache[host] = cookies.toMutableList()
        val editor = prefs.edit()
        for (c in cookies) {
            editor.putString(host, c.toString())
        }
        editor.apply()
    }

    /**
     * Matches the exact host only, so subdomains get no cookies from their parent.
     */
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        cache[url.host] ?: emptyList()

    fun clear() {
        cache.clear()
        prefs.edit().clear().apply()
    }
}
