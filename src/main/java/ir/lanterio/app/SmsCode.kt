/*
 * Finds a numeric one-time code in an SMS body after converting Arabic-script digits to ASCII.
 */
package ir.lanterio.app

object SmsCode {
    /**
     * Matches a run of 4 to 8 digits with no digit on either side, so "code 12345." gives "12345"
     * and a 9-digit run gives no match.
     */
    private val pattern = Regex("(?<![0-9])([0-9]{4,8})(?![0-9])")

    /**
     * For example, U+06F5 becomes '5', while every other character is kept unchanged.
     */
    fun normalizeDigits(text: String): String =
        buildString(text.length) {
            for (c in text) {
                append(
                    when (c.code) {
                        in 0x06F0..0x06F9 -> c.code - 0x06F0 + '0'.code
                        in 0x0660..0x0669 -> c.code - 0x0660 + '0'.code
                        else -> c.code
                    }.toChar(),
                )
            }
        }

    fun extract(message: String?): String? {
        if (message.isNullOrBlank()) return null
        // Only the first match is used, and null or blank input gives null.
        return pattern.find(normalizeDigits(message))?.groupValues?.get(1)
    }
}
