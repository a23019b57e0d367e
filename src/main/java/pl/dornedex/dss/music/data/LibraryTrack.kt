/*
 * Track entry whose required fields are index, name, file and url, while the rest default to null
 * or false.
 */
package pl.dornedex.dss.music.data

data class LibraryTrack(
    val index: Int,
    val name: String,
    val file: String,
    val url: String,
    val bpm: Double? = null,
    val camelot: String? = null,
    val key: String? = null,
    val style: String? = null,
    val secs: Double? = null,
    val disliked: Boolean = false,
)
