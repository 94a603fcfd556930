/*
 * Logger contract shaped like android.util.Log: each level returns an Int, as Log's methods do,
 * and tag() supplies a default tag that may be null.
 */
package info.zalvirex.passport.common

interface ILogger {
    fun tag(): String?
    fun v(tag: String, message: String?): Int
    fun v(tag: String, message: String?, throwable: Throwable): Int
    fun d(tag: String, message: String?): Int
    fun d(tag: String, message: String?, throwable: Throwable): Int
    fun i(tag: String, message: String?): Int
    fun i(tag: String, message: String?, throwable: Throwable): Int
    fun w(tag: String, message: String?): Int
    fun w(tag: String, throwable: Throwable): Int
    fun w(tag: String, message: String?, throwable: Throwable): Int
    fun e(tag: String, message: String?): Int
    /**
     * Unlike IAdditionalLogger, error also has a throwable-only form.
     */
    fun e(tag: String, throwable: Throwable): Int
    fun e(tag: String, message: String?, throwable: Throwable): Int
}
