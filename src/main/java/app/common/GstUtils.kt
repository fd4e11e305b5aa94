package app.common

/** India's GST identification number (GSTIN) as the billing form takes it. */
object GstUtils {

    private const val CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private val FORMAT = Regex("[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]")

    /**
     * A state code, the holder's PAN, the entity number, "Z" and a check character: the last is
     * the mod-36 Luhn check of the first 14 ("27AAPFU0939F1ZV" is valid, "27AAPFU0939F1ZA" not).
     */
    fun isValidGstin(gstin: String): Boolean {
        val value = gstin.trim().uppercase()
        if (!FORMAT.matches(value)) return false
        var sum = 0
        for (i in 0 until 14) {
            val product = CHARS.indexOf(value[i]) * (if (i % 2 == 0) 1 else 2)
            sum += product / 36 + product % 36
        }
        return CHARS[(36 - sum % 36) % 36] == value[14]
    }
}
