/*
 * On each edit a TextWatcher strips everything but digits, keeps no more than the mask has '#',
 * rebuilds the text through the mask, writes it back, moves the cursor to the end and reports both
 * forms. The formatting flag stops the write-back from re-entering the watcher. Because the text
 * is rebuilt from digits alone, deleting only a mask character leaves the digits unchanged and the
 * mask is redrawn.
 */
package info.zalvirex.passport.phoneview

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * A phone field that shows the typed digits in the mask; `#` stands for one digit.
 */
class MaskedEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : AppCompatEditText(context, attrs) {

    private val mask = "(###) ###-##-##"
    /**
     * Ten for this mask; any further digits are cut off.
     */
    private val digits = mask.count { it == '#' }
    private var listener: ((String, String) -> Unit)? = null
    private var formatting = false

    /** The typed digits, without the mask. */
    var unmaskedText = ""
        private set

    init {
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (formatting) return
                // For example, pasting "12345678901" keeps "1234567890", which formats as "(123)
                // 456-78-90".
                unmaskedText = s.filter { it.isDigit() }.take(digits).toString()
                val masked = format(unmaskedText)
                // replace fires this watcher again; the flag makes that nested call return at
                // once.
                formatting = true
                if (s.toString() != masked) s.replace(0, s.length, masked)
                formatting = false
                // The cursor always goes to the end, so a digit inserted in the middle leaves the
                // caret after the last digit.
                setSelection(length())
                listener?.invoke(masked, unmaskedText)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
    }

    /** The listener gets the masked text and the typed digits after each change. */
    fun setOnTextChangedListener(listener: (masked: String, unmasked: String) -> Unit) {
        this.listener = listener
    }

    private fun format(value: String): String {
        if (value.isEmpty()) return ""
        val result = StringBuilder()
        var next = 0
        for (c in mask) {
            // Stops before any mask character that follows the last digit, so "123" gives "(123"
            // and "1234" gives "(123) 4".
            if (next == value.length) break
            result.append(if (c == '#') value[next++] else c)
        }
        return result.toString()
    }
}
