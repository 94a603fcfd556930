/*
 * A logging sink whose methods mirror android.util.Log levels from v to e, each with and without a
 * throwable, but return nothing.
 */
package info.zalvirex.passport.common

/** A second destination that BaseLogger hands each log line to. */
interface IAdditionalLogger {
    fun v(tag: String, message: String?)
    fun v(tag: String, message: String?, throwable: Throwable)
    fun d(tag: String, message: String?)
    fun d(tag: String, message: String?, throwable: Throwable)
    fun i(tag: String, message: String?)
    fun i(tag: String, message: String?, throwable: Throwable)
    fun w(tag: String, message: String?)
    /**
     * The only level here that also takes a throwable with no message.
     */
    fun w(tag: String, throwable: Throwable)
    fun w(tag: String, message: String?, throwable: Throwable)
    fun e(tag: String, message: String?)
    fun e(tag: String, message: String?, throwable: Throwable)
}
