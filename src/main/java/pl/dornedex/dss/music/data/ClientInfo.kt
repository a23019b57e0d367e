/*
 * Immutable description of the client device and app, where platform defaults to a fixed value.
 */
package pl.dornedex.dss.music.data

data class ClientInfo(
    val platform: String = "audio-player",
    val brand: String,
    val os: String,
    val userAgent: String,
    val screenWidth: Int,
    val screenHeight: Int,
    val appVersion: String,
)
