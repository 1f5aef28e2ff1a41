/*
 * Formats typed input as XXX-XX-XXXX by adding or trimming dashes after each edit, and its own
 * edits trigger it again. onTextChanged sets the shared backspaced flag, which afterTextChanged
 * then reads.
 */
package com.utils

import android.text.Editable
import android.text.TextWatcher

object SSNFormaterTextWatcher : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        if (s?.isEmpty() == false) {
            if (s[s.lastIndex] != '-' && s.length > 1 && s[s.lastIndex - 1] != '-' && !backspaced) {
                // Insert the separators of the XXX-XX-XXXX layout once enough characters are typed
                s.count { it.isLetterOrDigit() }.let { mapOf(3 to 3, 4 to 3, 5 to 6, 6 to 6)[it] }?.let { s.insert(it, "-") }
            } else if (s[s.lastIndex] == '-' && backspaced || listOf(0, 1, 2, 4, 5, 7, 8, 9, 10).contains(s.lastIndexOf('-'))) {
                // Removes a trailing dash left behind by a backspace, or the last character when
                // the last dash sits at an index from 0 to 10 other than 3 or 6.
                s.delete(s.length - 1, s.length)
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    var backspaced = false
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A count of 0 means the edit only removed characters.
        backspaced = count == 0
    }
}
