package com.galridex.reader.models

/** Reply of /json, the caller's IP details (ReaderApiService.getIpInfo). */
class IPInfo(
    val ip: String? = null,
    val city: String? = null,
    val region: String? = null,
    val country: String? = null,
    val loc: String? = null,
    val postal: String? = null,
    val timezone: String? = null
)
