package pl.dornedex.dss.music.data

private const val PREFIX = "SCREEN-"

/**
 * Trims and upper-cases the typed code and drops inner spaces; the bare six digits get the
 * "SCREEN-" prefix that PairingScreen prefills. Example: " screen-123456" and "123 456" both give
 * "SCREEN-123456".
 */
fun normalizePairingCode(raw: String): String {
    val code = raw.trim().uppercase().replace(" ", "")
    return if (code.startsWith(PREFIX)) code else PREFIX + code
}

/** True for "SCREEN-" followed by exactly six digits. */
fun isPairingCode(code: String): Boolean = Regex("SCREEN-[0-9]{6}").matches(code)
