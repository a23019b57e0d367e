/*
 * Holds one update entry parsed by AppUpdater; blank notes become null.
 */
package pl.dornedex.dss.music.update

data class UpdateManifest(
    val version: String,
    val versionCode: Int,
    val apkUrl: String,
    val sizeBytes: Long,
    val mandatory: Boolean,
    val notes: String?
)
