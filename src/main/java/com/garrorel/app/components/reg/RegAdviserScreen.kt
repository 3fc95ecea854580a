/*
 * Shows the registration step where the user picks an adviser, either from an automatic match or
 * by typing a card code or phone number to look one up. onViewCreated reads isFromAutoChoose,
 * adviser and type once, so these must be set before the view is created. In manual mode a text
 * watcher keeps canContinue in step with the typed digits, and the bottom button either dispatches
 * RegEvents.RequestAdviser or finishes. The reply arrives through handleEvents: ReceivedAdviser
 * fills the adviser card and stores adviser, while a 400 or 404 Error marks the field as failed. A
 * keyboard listener shifts the layout while the keyboard is hidden and is unregistered in
 * onDestroyView.
 */
package com.garrorel.app.components.reg

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.garrorel.app.R
import com.garrorel.app.common.AvatarFragment
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.reg.AdviserSearchType.CC
import com.garrorel.app.components.reg.AdviserSearchType.PHONE
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.hideKeyboard
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.showSoftKeyboard
import com.garrorel.app.extentions.toPx
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.RegistrationAdviser
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

class RegAdviserScreen : BaseScreen() {

    /**
     * Upper bound on input length: 7 for CC and 15 for PHONE in manual mode. Any other type leaves
     * the previous value, which is 0 on a fresh instance, and a LengthFilter of 0 rejects all
     * typing.
     */
    private var maxLength: Int = 0

    /**
     * Kept so onDestroyView can unregister the listener; otherwise the callback would call
     * requireView after the view is gone, and requireView throws once there is no view.
     */
    private var translationEvent: Unregistrar? = null

    /**
     * Null means no adviser has been chosen yet. In manual mode a non-null value turns the button
     * press into "save and finish" instead of a new lookup. It is set by ReceivedAdviser and
     * cleared by Error, by the edit button and at the start of manual mode.
     */
    var adviser: RegistrationAdviser? = null
    var isFromAutoChoose = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        eventManager.listen(RegEvents.ReceivedAdviser::class.java, this)
        eventManager.listen(CoreEvents.Error::class.java, this)

        eventManager.dispatch(LoaderEvents.StopProgressBar())

        setClosable(true)


        // In auto mode the text watcher and the edit button are never wired, so the screen only
        // displays the match result.
        if (isFromAutoChoose) {                // Переход после авто сопоставления

            requireView().findViewById<EditText>(R.id.etValue).invisible()

            if (adviser != null) {                      // Сопоставленный пользователь

                // A color resource is used as a drawable here, which gives a flat background
                // behind the button.
                requireView().findViewById<FrameLayout>(R.id.btnContainer).background =
                        requireContext().getDrawable(R.color.colorMainBackground)

                requireView().findViewById<ConstraintLayout>(R.id.adviserContainer).visible()
                requireView().findViewById<TextView>(R.id.tvMessage).visible()
                requireView().findViewById<EditText>(R.id.etValue).isEnabled = false

                requireView().findViewById<TextView>(R.id.tvMessage).text =
                        resources.getString(R.string.reg_adviser_title)

                hideKeyboard()

                // The safe cast means a missing or different fragment is simply skipped, leaving
                // the avatar unchanged.
                val fragment = childFragmentManager.findFragmentById(R.id.avatarFragment) as? AvatarFragment
                if (fragment != null) {
                    fragment.name = "${adviser?.nameLastLetter}"
                    fragment.textSize = 13
                    fragment.hasBorder = false
                    fragment.bitmap = adviser?.avatarBitmap
                    fragment.refresh()
                }

                // For example, nameFirst "Name" and nameLastLetter "L" produce "Name L.".
                requireView().findViewById<TextView>(R.id.tvName).text =
                        String.format("%s %s.", adviser?.nameFirst, adviser?.nameLastLetter)

                requireView().findViewById<TextView>(R.id.tvCancel).setText(R.string.btn_continue)

                // Only the matched case gets a click action; in the not-found branch the button is
                // hidden instead.
                requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener {
                    finish()
                }

            } else {                                    // Нет сопоставленного пользователя

                requireView().findViewById<FrameLayout>(R.id.btnContainer).background =
                        requireContext().getDrawable(R.color.bgRegistration)

                requireView().findViewById<TextView>(R.id.tvMessage).visible()
                requireView().findViewById<TextView>(R.id.tvMessage).text =
                        resources.getString(R.string.reg_adviser_not_found_title)

                requireView().findViewById<ConstraintLayout>(R.id.adviserContainer).gone()
                requireView().findViewById<TextView>(R.id.tvCancel).gone()
            }

        } else {                                    // Заполнение консультанта вручную

            // Clears any adviser left from earlier use, so the first valid press always triggers a
            // lookup rather than finishing at once.
            adviser = null

            requireView().findViewById<EditText>(R.id.etValue).visible()

            requireView().findViewById<ConstraintLayout>(R.id.adviserContainer).gone()

            when (type) {

                CC -> {
                    requireView().findViewById<ImageView>(R.id.ivPhoneIcon).gone()
                    requireView().findViewById<ImageView>(R.id.ivCardIcon).visible()

                    requireView().findViewById<EditText>(R.id.etValue).inputType = InputType.TYPE_CLASS_NUMBER
                    requireView().findViewById<EditText>(R.id.etValue).hint =
                            resources.getString(R.string.auth_cc)

                    maxLength = 7
                }

                PHONE -> {
                    requireView().findViewById<ImageView>(R.id.ivPhoneIcon).visible()
                    requireView().findViewById<ImageView>(R.id.ivCardIcon).gone()

                    requireView().findViewById<EditText>(R.id.etValue).inputType = InputType.TYPE_CLASS_PHONE
                    requireView().findViewById<EditText>(R.id.etValue).hint =
                            resources.getString(R.string.reg_adviser_enter_phone_number)

                    maxLength = 15
                }

                else -> {
                }
            }

            // The filter counts every character, including '+'. The check in onTextChanged removes
            // '+' first, so "+123456" is 7 characters long here but counts as 6 there.
            requireView().findViewById<EditText>(R.id.etValue).filters =
                    arrayOf(InputFilter.LengthFilter(maxLength))

            requireView().findViewById<EditText>(R.id.etValue).addTextChangedListener(object : TextWatcher {

                // Empty text before a change means the first character is being entered, so the
                // field switches to the bold, spaced style used for typed values. afterTextChanged
                // switches back once the text is empty again. The elvis fallback keeps the current
                // typeface if the font cannot be loaded.
                override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
                    if (sequence?.isEmpty() == true) {

                        requireView().findViewById<EditText>(R.id.etValue).typeface =
                                ResourcesCompat.getFont(view.context, R.font.montserrat_semi_bold)
                                        ?: requireView().findViewById<EditText>(R.id.etValue).typeface

                        requireView().findViewById<EditText>(R.id.etValue).letterSpacing = 0.5f
                    }
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The length without '+' must be between MIN_LENGTH and maxLength. For CC,
                    // "12345" gives 5, so canContinue is false; "123456" gives 6, so it is true.
                    canContinue = MIN_LENGTH <= requireView().findViewById<EditText>(R.id.etValue)
                            .text.toString().replace("+", "").length && maxLength >= requireView().findViewById<EditText>(R.id.etValue)
                            .text.toString().replace("+", "").length

                    requireView().findViewById<TextView>(R.id.tvCancel).text =
                            resources.getString(if (canContinue) R.string.btn_continue else R.string.btn_cancel)

                    // A non-zero level is the error state set by the Error handler (level 1). The
                    // first edit after a failure resets it and hides the "not found" message.
                    if (requireView().findViewById<EditText>(R.id.etValue).background.level != 0) {
                        requireView().findViewById<EditText>(R.id.etValue).background.level = 0

                        requireView().findViewById<TextView>(R.id.tvMessage).gone()
                    }
                }

                override fun afterTextChanged(editable: Editable?) {
                    if (editable?.isEmpty() == true) {
                        requireView().findViewById<EditText>(R.id.etValue).typeface =
                                ResourcesCompat.getFont(view.context, R.font.montserrat_regular)
                                        ?: requireView().findViewById<EditText>(R.id.etValue).typeface

                        requireView().findViewById<EditText>(R.id.etValue).letterSpacing = 0f
                    }
                }
            })

            // Starts the field in its normal, non-error state.
            requireView().findViewById<EditText>(R.id.etValue).background.level = 0
            requireView().findViewById<EditText>(R.id.etValue).showSoftKeyboard()

            requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener {
                if (canContinue) {
                    if (adviser == null) {
                        eventManager.dispatch(LoaderEvents.StartProgressBar())
                        // All non-digits are stripped before the request, so "+7 900" is sent as
                        // "7900". The reply comes back through handleEvents.
                        eventManager.dispatch(
                            RegEvents.RequestAdviser(
                                requireView().findViewById<EditText>(R.id.etValue).text.toString()
                                    .replace("[\\D]*".toRegex(), ""), this@RegAdviserScreen
                            )
                        )
                    } else {
                        // This runs when an adviser was found and is being confirmed. For PHONE
                        // the raw text, including any '+', is stored; for other types the phone is
                        // cleared to an empty string.
                        adviser?.phone = if (type == PHONE)
                            requireView().findViewById<EditText>(R.id.etValue)
                                .text.toString() else
                            ""

                        finish()
                    }
                } else {
                    // Below the valid length the button acts as cancel, which matches its
                    // btn_cancel label.
                    closeSelf()
                }
            }

            // Reopens the field for another search. Clearing adviser makes the next valid press
            // request again instead of finishing.
            requireView().findViewById<ImageView>(R.id.edit).setOnClickListener {
                requireView().findViewById<ConstraintLayout>(R.id.adviserContainer).gone()
                requireView().findViewById<TextView>(R.id.tvMessage).gone()

                requireView().findViewById<EditText>(R.id.etValue).isEnabled = true
                requireView().findViewById<EditText>(R.id.etValue).showSoftKeyboard()

                adviser = null
            }
        }

        // The cast throws if the fragment has no activity.
        translationEvent = KeyboardVisibilityEvent.registerEventListener(activity as Activity,
            object : KeyboardVisibilityEventListener {
                override fun onVisibilityChanged(isOpen: Boolean) {
                    // The translation is applied only while the keyboard is hidden: both views
                    // move up by BACKGROUND_TRANSLATE and CONTAINER_TRANSLATE converted with toPx,
                    // and they go back to 0 when the keyboard opens.
                    if (!isOpen) {
                        requireView().findViewById<View>(R.id.ivBackground).translationY =
                            -BACKGROUND_TRANSLATE.toPx(resources).toFloat()
                        requireView().findViewById<ConstraintLayout>(R.id.container).translationY =
                            -CONTAINER_TRANSLATE.toPx(resources).toFloat()
                    } else {
                        requireView().findViewById<View>(R.id.ivBackground).translationY = 0f
                        requireView().findViewById<ConstraintLayout>(R.id.container).translationY = 0f
                    }
                }
            })

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            closeSelf()
        }
    }

    override fun onDestroyView() {
        // Unregistering before super keeps the listener from firing during teardown.
        translationEvent?.unregister()
        super.onDestroyView()
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {

            is RegEvents.ReceivedAdviser -> {
                // adviser and StopProgressBar are set after the safe block, outside it, rather
                // than inside.
                safe {
                    requireView().findViewById<ConstraintLayout>(R.id.adviserContainer).visible()
                    requireView().findViewById<TextView>(R.id.tvMessage).visible()
                    requireView().findViewById<EditText>(R.id.etValue).isEnabled = false

                    requireView().findViewById<TextView>(R.id.tvMessage).text =
                            resources.getString(R.string.reg_adviser_title)

                    hideKeyboard()

                    val fragment = childFragmentManager.findFragmentById(R.id.avatarFragment) as? AvatarFragment
                    if (fragment != null) {
                        // Unlike auto mode, the value is passed directly here, without string
                        // interpolation.
                        fragment.name = event.adviser.nameLastLetter
                        fragment.textSize = 13
                        fragment.hasBorder = false
                        fragment.bitmap = event.adviser.avatarBitmap
                        fragment.refresh()
                    }

                    requireView().findViewById<TextView>(R.id.tvName).text =
                            String.format("%s %s.", event.adviser.nameFirst, event.adviser.nameLastLetter)
                }

                adviser = event.adviser
                eventManager.dispatch(LoaderEvents.StopProgressBar())

            }

            is CoreEvents.Error -> {

                // Only 400 and 404 are handled. Other errors, or errors without backendError, do
                // nothing in this branch, because only the else branch forwards events to super.
                if (event.backendError?.httpCode == 400 || event.backendError?.httpCode == 404) {

                    safe {
                        requireView().findViewById<ConstraintLayout>(R.id.adviserContainer).gone()
                        requireView().findViewById<TextView>(R.id.tvMessage).visible()

                        requireView().findViewById<EditText>(R.id.etValue).isEnabled = true
                        // Level 1 selects the error look of the field background. The next text
                        // change resets it to 0.
                        requireView().findViewById<EditText>(R.id.etValue).background.level = 1

                        requireView().findViewById<TextView>(R.id.tvMessage).text =
                                resources.getString(R.string.reg_adviser_not_found)
                    }

                    adviser = null

                    eventManager.dispatch(LoaderEvents.StopProgressBar())
                }
            }

            else -> super.handleEvents(event)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.screen_registration_adviser, container, false)
    }

    /**
     * Recomputed on every text change. It drives both the button label and what the button does.
     */
    private var canContinue: Boolean = false

    /**
     * Chooses the icon, keyboard, hint and maxLength in manual mode, and whether the phone is
     * saved on confirm. The default is CC.
     */
    var type = CC

    companion object {
        /**
         * Minimum number of characters, not counting '+', needed to enable continue.
         */
        private const val MIN_LENGTH = 6
        /**
         * Offsets in units passed to toPx, applied as upward shifts while the keyboard is hidden.
         */
        private const val BACKGROUND_TRANSLATE = 142
        private const val CONTAINER_TRANSLATE = 51
    }
}
