/*
 * Shows a note editor that fills its text field from note on the first start and hands the typed
 * text to onDone when the keyboard's Done action fires. It also asks for the user profile over the
 * event bus and, when the profile arrives, draws the avatar in a child fragment. noteShown links
 * onViewCreated and onStart, so each new view is filled once and later restarts keep the user's
 * edits.
 */
package com.garrorel.app.common

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.garrorel.app.R
import com.garrorel.app.components.profile.UserProfileEvents.ProfileReceived
import com.garrorel.app.components.profile.UserProfileEvents.RequestProfile
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.showSoftKeyboard

class EditNoteScreen : BaseScreen() {

    var note = ""
    private var noteShown = false
    /**
     * Receives the text and closeSelf, so the receiver decides when the screen closes.
     */
    var onDone: ((String, () -> Unit) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_edit_note, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is reset for each new view, so the next onStart fills the fresh field again.
        noteShown = false
        setClosable(true)
        val text = requireView().findViewById<EditText>(R.id.noteText)
        // The text wraps onto any number of lines instead of scrolling sideways.
        text.setHorizontallyScrolling(false);
        text.setMaxLines(Integer.MAX_VALUE);
        text.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only Done is consumed; every other action returns false and keeps its default
                // handling.
                return if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onDone?.invoke(textView.text.toString(), ::closeSelf)
                    text.clearFocus()
                    true
                } else false
            }
        })
        text.showSoftKeyboard()
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener { closeSelf() }
        // The listener is registered before the request goes out, so a reply that is delivered
        // straight away still reaches handleEvents.
        eventManager.listen(ProfileReceived::class.java)
        eventManager.dispatch(RequestProfile())
    }

    override fun handleEvents(event: EventBus.Event) {
        if (event is ProfileReceived) {
            val profile = event.profile
            (childFragmentManager.findFragmentById(R.id.avatarFragment) as AvatarFragment)
                .apply {
                    name = profile.nameLast
                    bitmap = profile.avatarBitmap
                    backgroundResource = profile.avatarBackground
                    textSize = 13
                    hasBorder = true
                    borderColor = "#FFFFFF"
                    borderWidth = 2
                    refresh()
                }
        }
    }

    override fun onStart() {
        super.onStart()
        if (noteShown) return
        noteShown = true
        requireView().findViewById<EditText>(R.id.noteText).run {
            // On the first start, the field is filled with note; later starts keep the user's edits.
            text.clear()
            append(note)
        }
    }
}
