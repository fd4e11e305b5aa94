package text

/** String comparisons that take a null. */
object StringUtils {
    fun equalsIgnoreCase(a: String?, b: String, ignoreCase: Boolean): Boolean = a != null && a.equals(b, ignoreCase)
}
