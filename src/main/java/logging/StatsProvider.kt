package logging

/** The call statistics' log. */
interface Logger2 {
    fun info(message: String)
    fun error(message: String)
}

interface StatsProvider {
    val logger: Logger2
}
