// Stand-in for the inpulse shared logging module (vet.inpulse.shared.log): a named module handing out tagged loggers that write to standard error.
package vet.inpulse.shared.log

class LogModule(val name: String, val minimumLevel: Level = Level.DEBUG) {

    enum class Level { TRACE, VERBOSE, DEBUG, WARN }

    fun getLogger(tag: String): LoggerInterface = object : LoggerInterface {
        override fun t(message: () -> String) = log(Level.TRACE, tag, null, message)
        override fun v(message: () -> String) = log(Level.VERBOSE, tag, null, message)
        override fun d(message: () -> String) = log(Level.DEBUG, tag, null, message)
        override fun w(throwable: Throwable?, message: () -> String) = log(Level.WARN, tag, throwable, message)
    }

    private fun log(level: Level, tag: String, throwable: Throwable?, message: () -> String) {
        if (level < minimumLevel) return
        val line = "$level $name/$tag: ${message()}"
        synchronized(System.err) {
            System.err.println(line)
            throwable?.printStackTrace(System.err)
        }
    }
}
