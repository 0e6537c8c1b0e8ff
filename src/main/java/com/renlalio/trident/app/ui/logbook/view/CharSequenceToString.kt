package com.renlalio.trident.app.ui.logbook.view

import android.text.Editable
import android.text.TextWatcher

/**
 * Turns a field's text into a plain string. The entry screen registers it on its number fields as
 * a text watcher, where it changes nothing: the fields are read as strings when the note is saved.
 */
class CharSequenceToString : TextWatcher, (CharSequence) -> String {
    override fun invoke(text: CharSequence): String = text.toString()

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {}
}
