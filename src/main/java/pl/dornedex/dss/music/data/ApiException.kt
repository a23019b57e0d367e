/*
 * Error carrying a status code and body, both repeated in its message.
 */
package pl.dornedex.dss.music.data

class ApiException(val code: Int, val body: String) : Exception("API $code: $body")
