/*
 * Watches an EditText and rewrites its content with dashes between four-character groups, then
 * puts the cursor back near the edit point. It reformats after an edit that ends before the end of
 * the text, or after one that brings the length to a multiple of five. beforeTextChanged records
 * the slice about to be replaced into the shared AtomicReference. onTextChanged does the
 * reformatting and detaches itself while calling setText, so its own change does not re-enter it.
 */
package com.dalverix.prec.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.util.concurrent.atomic.AtomicReference

// Reformats the input into groups of four characters separated by dashes
class DashGroupingTextWatcher(
    private val ref: AtomicReference<String?>,
    private val activity: BaseActivity,
    private val editText: EditText
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        val changed = s?.subSequence(start, start + count)
        ref.set(" $changed")
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s.isNullOrEmpty()) {
            return
        }

        activity.logMessage("code: ${editText.text}")
        if (editText.text.length > 1) {
            // An edit is mid-string when start + count < s.length. At the end, a length of 5 or 10
            // means one character was typed after a full group; for example, ABCDE becomes ABCD-E.
            val isModifiedMiddle = start + count < s.length
            val isModifiedEnd = !isModifiedMiddle && s.isNotEmpty() && (s.length % 5 == 0)
            val isModified = isModifiedMiddle || isModifiedEnd

            if (isModified) {
                val withoutDash = s.toString().replace("-", "")
                val groups = withoutDash.chunked(4)
                val formatted = StringBuilder()
                for (g in groups.withIndex()) {
                    if (g.index > 0) formatted.append("-")
                    formatted.append(g.value)
                }

                editText.removeTextChangedListener(this)
                editText.setText(formatted)

                // The cursor goes to the end for edits at the end and for multi-character inserts.
                // Otherwise it is derived from start, before and count.
                if (!isModifiedMiddle || count > 1) {
                    editText.setSelection(formatted.length)
                } else {
                    if (count == 0) {
                        // For example, deleting F from ABCD-EFGH gives start 6 and before 1. idx 5
                        // fails the (idx + 1) % 5 test, so the cursor goes to 6, right after E.
                        var idx: Int = start - before
                        if ((idx + 1) % 5 == 0) {
                            idx = if (idx > 0) idx else 0
                            editText.setSelection(idx)
                        } else {
                            idx = idx + 1
                            editText.setSelection(if ((idx > formatted.length)) formatted.length else idx)
                        }
                    } else {
                        if ((start - before + count) % 5 == 0) {
                            val idx = start + count - before + 1
                            editText.setSelection(if (idx >= formatted.length)formatted.length else idx)
                        } else {
                            editText.setSelection(start + count - before)
                        }
                    }
                }
                editText.addTextChangedListener(this)
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {}

}
