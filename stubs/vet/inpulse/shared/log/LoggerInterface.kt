// Stand-in for the inpulse shared logging module (vet.inpulse.shared.log): the logger interface, with lazily built messages.
package vet.inpulse.shared.log

interface LoggerInterface {
    fun t(message: () -> String)
    fun v(message: () -> String)
    fun d(message: () -> String)
    fun w(throwable: Throwable? = null, message: () -> String)
}
