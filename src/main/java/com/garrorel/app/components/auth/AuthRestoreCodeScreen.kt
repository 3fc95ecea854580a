/*
 * Restore-code entry screen: it inflates its layout, scrolls the inner scroll view down by
 * 50.toPx(resources) while the soft keyboard is open and back to the top when it closes, and
 * enables the continue button only once the code field holds at least 32 characters. A code passed
 * in from outside through fillCodeFromLink runs through the same text watcher, so the field
 * styling and button state follow it. The keyboard listener registered in onViewCreated is
 * released in onDestroyView, so those two calls must stay paired.
 */
package com.garrorel.app.components.auth

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.extentions.toPx

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

class AuthRestoreCodeScreen : BaseScreen() {

    /**
     * Assigned in onViewCreated; onDestroyView reads it, so it throws if that registration never
     * ran.
     */
    lateinit var unregistrar: Unregistrar

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.screen_auth_restore_code, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)
        // Scroll the content up while the keyboard is shown
        unregistrar =
                KeyboardVisibilityEvent.registerEventListener(
                        activity as Activity,
                        object : KeyboardVisibilityEventListener {
                            override fun onVisibilityChanged(isOpen: Boolean) {
                                if (isOpen) {
                                    // Views are looked up on every keyboard event through
                                    // requireView(), which throws if the event arrives while no
                                    // view exists.
                                    requireView()
                                            .findViewById<ScrollView>(R.id.rootInner)
                                            .scrollTo(0, 50.toPx(resources))
                                } else {
                                    requireView()
                                            .findViewById<ScrollView>(R.id.rootInner)
                                            .scrollTo(0, 0)
                                }
                            }
                        }
                )

        // The continue button is enabled only once the code has at least 32 characters
        requireView().findViewById<AppCompatEditText>(R.id.etConfirmCode).doOnTextChanged { text ->
            if (!text.isNullOrEmpty() && text.length >= 32) {
                // For example, a 31-character code keeps the unfilled background, a disabled
                // button and green text, and the 32nd character switches to the filled background,
                // an enabled button and white text; every change rewrites both states.
                requireView()
                        .findViewById<AppCompatEditText>(R.id.etConfirmCode)
                        .setBackgroundResource(R.drawable.bg_edittext_login_filled)
                requireView().findViewById<Button>(R.id.btContinue).let {
                    it.isEnabled = true
                    it.setTextColor(ContextCompat.getColor(it.context, android.R.color.white))
                }
            } else {
                requireView()
                        .findViewById<AppCompatEditText>(R.id.etConfirmCode)
                        .setBackgroundResource(R.drawable.bg_edittext_login_unfilled)
                requireView().findViewById<Button>(R.id.btContinue).let {
                    it.isEnabled = false
                    it.setTextColor(
                            ContextCompat.getColor(it.context, R.color.colorPrimaryGreen2)
                    )
                }
            }
        }

        requireView().findViewById<Button>(R.id.btContinue).setOnClickListener { finish() }
    }

    fun fillCodeFromLink(code: String) {
        // setText fires the text watcher, so a linked code of 32 or more characters enables the
        // continue button with no typing.
        safe { requireView().findViewById<AppCompatEditText>(R.id.etConfirmCode).setText(code) }
    }

    fun getRestoreCode(): String {
        // Returns an empty string when nothing is entered; requireView() throws if no view exists.
        return requireView().findViewById<AppCompatEditText>(R.id.etConfirmCode).text.toString()
    }

    // Calls body with the current text on every text change
    private fun EditText.doOnTextChanged(body: (CharSequence?) -> Unit) {
        addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // s is the whole current text, not just the changed range, so start, before and
                // count are not needed.
                body(s)
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })
    }

    override fun onDestroyView() {
        // Unregistering before super stops keyboard callbacks, which call requireView(), before
        // the view is torn down; each onViewCreated registers a new listener.
        unregistrar.unregister()
        super.onDestroyView()
    }

}
