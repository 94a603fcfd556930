/*
 * Writes each message to Android Log and, when an additional logger is given, sends it the same
 * tag, message and throwable. Every method uses the logger's own tag if one is set, otherwise the
 * caller's. Each method returns the value Log returned.
 */
package info.zalvirex.passport.common

import android.util.Log

// A tag set on the logger takes precedence over the tag passed by the caller
internal class BaseLogger(private val additionalLogger: IAdditionalLogger? = null) : ILogger {

    /**
     * Null by default, so callers' tags are used; after setting it to "Auth", v("Net", "x") logs
     * under "Auth".
     */
    var tag: String? = null

    override fun tag(): String? = tag

    /**
     * The also block sends the message to the additional logger only after Log has written it,
     * while keeping Log's return value as the result.
     */
    override fun v(tag: String, message: String?) = (this.tag ?: tag).let { logTag -> Log.v(logTag, message).also { additionalLogger?.v(logTag, message) } }

    override fun v(tag: String, message: String?, throwable: Throwable) = (this.tag ?: tag).let { logTag -> Log.v(logTag, message, throwable).also { additionalLogger?.v(logTag, message, throwable) } }

    override fun d(tag: String, message: String?) = (this.tag ?: tag).let { logTag -> Log.d(logTag, message).also { additionalLogger?.d(logTag, message) } }

    override fun d(tag: String, message: String?, throwable: Throwable) = (this.tag ?: tag).let { logTag -> Log.d(logTag, message, throwable).also { additionalLogger?.d(logTag, message, throwable) } }

    override fun i(tag: String, message: String?) = (this.tag ?: tag).let { logTag -> Log.i(logTag, message).also { additionalLogger?.i(logTag, message) } }

    override fun i(tag: String, message: String?, throwable: Throwable) = (this.tag ?: tag).let { logTag -> Log.i(logTag, message, throwable).also { additionalLogger?.i(logTag, message, throwable) } }

    override fun w(tag: String, message: String?) = (this.tag ?: tag).let { logTag -> Log.w(logTag, message).also { additionalLogger?.w(logTag, message) } }

    /**
     * Log.w accepts a throwable without a message, so unlike e it needs no empty message.
     */
    override fun w(tag: String, throwable: Throwable) = (this.tag ?: tag).let { logTag -> Log.w(logTag, throwable).also { additionalLogger?.w(logTag, throwable) } }

    override fun w(tag: String, message: String?, throwable: Throwable) = (this.tag ?: tag).let { logTag -> Log.w(logTag, message, throwable).also { additionalLogger?.w(logTag, message, throwable) } }

    override fun e(tag: String, message: String?) =
        (this.tag ?: tag).let { logTag -> Log.e(logTag, message).also { additionalLogger?.e(logTag, message) } }

    /**
     * Log.e and the additional logger have no (tag, throwable) overload, so an empty message is
     * passed with the throwable.
     */
    override fun e(tag: String, throwable: Throwable) =
        (this.tag ?: tag).let { logTag -> Log.e(logTag, "", throwable).also { additionalLogger?.e(logTag, "", throwable) } }

    override fun e(tag: String, message: String?, throwable: Throwable) =
        (this.tag ?: tag).let { logTag -> Log.e(logTag, message, throwable).also { additionalLogger?.e(logTag, message, throwable) } }
}
