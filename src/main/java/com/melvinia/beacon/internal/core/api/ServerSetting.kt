package com.melvinia.beacon.internal.core.api

import okhttp3.HttpUrl

/**
 * The server setting: the system property beacon.server.url (for example
 * http://localhost:8080/). When set, every request goes to its scheme, host and port instead of
 * the host the code names. It is read on every call, so it can be set after start-up.
 */
internal object ServerSetting {

    const val PROPERTY = "beacon.server.url"

    /**
     * Null when the property is unset or blank; a value that is not a URL throws.
     */
    fun url(): HttpUrl? = System.getProperty(PROPERTY)
        ?.takeIf { it.isNotBlank() }
        ?.let { HttpUrl.get(it) }

    /**
     * Keeps path and query and swaps scheme, host and port; unchanged when the setting is unset.
     */
    fun rewrite(url: HttpUrl): HttpUrl {
        val server = url() ?: return url
        return url.newBuilder()
            .scheme(server.scheme())
            .host(server.host())
            .port(server.port())
            .build()
    }
}
