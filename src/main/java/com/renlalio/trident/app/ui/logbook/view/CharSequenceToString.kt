package com.renlalio.trident.app.ui.logbook.view

import android.text.Editable
import android.text.TextWatcher

/**
 * Watches a note field: text pasted or restored with rich spans is stored back as plain text, so
 * the field holds only the characters the user sees.
 */
class CharSequenceToString : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (s != null && s.getSpans(0, s.length, android.text.style.CharacterStyle::class.java).isNotEmpty()) {
            s.clearSpans()
        }
    }
}
