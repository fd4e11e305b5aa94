package collections

/** A new empty list that can be filled (an ArrayAdapter adds to and clears it). */
object ListUtils {
    fun <T> emptyList(): MutableList<T> = ArrayList()
}
