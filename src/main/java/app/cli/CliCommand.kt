/*
 * Declares a command that runs with a prefix, writer and arguments, and a registry holding at most
 * one command.
 */
package app.cli

import java.io.PrintWriter

interface CliCommand {

    fun execute(prefix: String, writer: PrintWriter, args: Array<String>): Boolean

    companion object CommandRegistry {
        private var command: CliCommand? = null

        fun getCommand(): CliCommand? {
            return command
        }
    }
}
