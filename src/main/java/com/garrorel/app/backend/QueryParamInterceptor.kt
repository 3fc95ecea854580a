/*
 * Appends version, language and system query parameters to every request before passing it down
 * the chain. Language is the stored langId, or localeId when langId is the empty string.
 * addQueryParameter appends, so an existing same-named parameter is kept alongside.
 */
package com.garrorel.app.backend

import com.garrorel.app.CoralApp
import okhttp3.Interceptor
import okhttp3.Response

object QueryParamInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        // Automatically trying to get langId with fallback to localeId
        val lang = if(CoralApp.instance.storage.langId == "") CoralApp.instance.storage.localeId else CoralApp.instance.storage.langId

        val url = original.url().newBuilder()
            .addQueryParameter("version", 240025001.toString())
            .addQueryParameter("language", lang)
            .addQueryParameter("system", "android")
            .build()

        return chain.proceed(original.newBuilder().url(url).build())
    }
}
