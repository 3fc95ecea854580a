package com.garrorel.app.components.reg

import android.text.InputFilter
import android.text.Spanned

internal object PhoneInputFilter : InputFilter {
    // Rejects the input once the combined text would hold more than 15 digits
    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        // The accepted part of source replaces the range being edited in the current text.
        val s = StringBuilder(dest ?: "").replace(dstart, dend, source?.subSequence(start, end)?.toString() ?: "").toString()
        if (s.replace("\\D".toRegex(), "").length > 15) {
            // Returning an empty string rejects the edit; returning source accepts it unchanged.
            return ""
        }
        return source
    }
}
