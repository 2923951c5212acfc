/*
 * Builds one shared Retrofit instance whose OkHttp client stores cookies in a PersistentCookieJar
 * and logs each call at BASIC level. init must run before service is read, or reading service
 * throws. clearSession empties that same jar, so later calls go out without the stored cookies.
 */
package com.obnerel.app.network

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    // Base URL da API.
    private const val BASE_URL = "https://api-host.example/"

    private var retrofit: Retrofit? = null
    private var cookieJar: PersistentCookieJar? = null

    fun init(context: Context) {
        // Repeat calls do nothing, so only the first context's application context ever backs the
        // cookie jar.
        if (retrofit != null) return

        val appCtx = context.applicationContext
        cookieJar = PersistentCookieJar(appCtx)

        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        val client = OkHttpClient.Builder()
            .cookieJar(cookieJar!!)
            .addInterceptor(logging)
            .build()

        retrofit = Retrofit.Builder()
            // The system property obnerel.api.url, when set, points the app at another server.
            .baseUrl(System.getProperty("obnerel.api.url", BASE_URL))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Each read creates a fresh service proxy from the shared Retrofit instance.
     */
    val service: ApiService get() =
        retrofit?.create(ApiService::class.java)
            ?: error("ApiClient.init(context) precisa ser chamado antes de usar.")

    fun clearSession() {
        cookieJar?.clear()
    }
}
