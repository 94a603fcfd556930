/*
 * An EditText for the SMS code that takes only numeric input, caps it at CODE_LENGTH characters
 * and, after every text change, tells the one registered listener whether a full code has been
 * entered. The TextWatcher installed in init drives the listener, and getCode drops any non-digit
 * before the length is compared.
 */
package info.zalvirex.passport.phoneview

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** The field for the SMS code; the code is complete at CODE_LENGTH digits. */
class SMSCodeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : AppCompatEditText(context, attrs) {

    companion object {
        const val CODE_LENGTH = 4
    }

    private var codeListener: ((Boolean) -> Unit)? = null

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        // The length filter also cuts text set in code, so setting "12345" leaves "1234", as
        // PhoneActivityTest checks.
        filters = arrayOf(InputFilter.LengthFilter(CODE_LENGTH))
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                codeListener?.invoke(getCode().length == CODE_LENGTH)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
    }

    /** The listener is told after each change whether the code is complete. */
    fun setCodeListener(listener: (Boolean) -> Unit) {
        codeListener = listener
    }

    fun getCode(): String = text?.filter { it.isDigit() }?.toString() ?: ""
}
