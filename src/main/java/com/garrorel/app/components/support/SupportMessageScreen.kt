/*
 * Runs a support-request form where the user writes a message, attaches files and gives contact
 * details, either taken from the loaded profile or typed in, then sends it through the event bus.
 * onCreate builds the attachment adapter and restores any saved attachments. onViewCreated wires
 * the listeners, subscribes to the profile and send-result events, then asks for the profile.
 * handleEvents fills in the profile or reports the send result. The send button is disabled on
 * click and enabled again only by showSuccess or showError, which also stop the progress bar.
 */
package com.garrorel.app.components.support

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.common.AvatarFragment
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.isVisible
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Profile
import com.garrorel.app.utils.AppStorage
import com.garrorel.app.utils.FileUriInfo
import com.garrorel.app.utils.FileUtils
import com.garrorel.app.utils.totalSize

/**
 * Also acts as the adapter's click listener, so the adapter's add tile leads into onAddItemClicked
 * and the file picker.
 */
class SupportMessageScreen(val storage: AppStorage): BaseScreen(),
    AttachedFilesAdapter.OnItemClickListener {

    companion object {
        /**
         * The two request codes tell the file-picker result apart from the permission result; the
         * state key stores the attachment list across recreation.
         */
        const val REQ_CODE_ATTACH_FILE = 101
        const val REQ_CODE_PERMISSIONS = 102
        const val STATE_ATTACHED_FILES = "state.attached_files"
    }

    /**
     * Created in onCreate, before any view exists, so it must be set before onViewCreated or
     * onSaveInstanceState touch it; its items list is the single store of attachments.
     */
    private lateinit var filesAdapter: AttachedFilesAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        filesAdapter = AttachedFilesAdapter(this)
        // Saved attachments go straight into the adapter's list before the recycler is attached,
        // so no change notification is needed here.
        savedInstanceState?.let {
            it.getParcelableArrayList<FileUriInfo>(STATE_ATTACHED_FILES)?.let {
                filesAdapter.items.addAll(it)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList(STATE_ATTACHED_FILES, filesAdapter.items)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.page_support_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setClosable(true)

        setupMessageEditHighlighting()

        view.findViewById<FrameLayout>(R.id.toolbar).setBackgroundResource(UserProfilePage.toolbarColor)

        view.findViewById<ImageView>(R.id.backButtonSupportMessage).setOnClickListener {
            closeSelf()
        }

        // Touching the message field lets it scroll itself; touching elsewhere gives scrolling back to the page
        view.findViewById<ScrollView>(R.id.parent_scroll).setOnTouchListener { _, _ ->
            view.findViewById<EditText>(R.id.messageEditText).let {
                it.parent.requestDisallowInterceptTouchEvent(false)
            }

            // Returning false lets the scroll view still handle the touch normally.
            false
        }
        view.findViewById<EditText>(R.id.messageEditText).setOnTouchListener { v, _ ->
            v.parent.requestDisallowInterceptTouchEvent(true)
            false
        }

        view.findViewById<RecyclerView>(R.id.recycler).let { recycler ->
            recycler.adapter = filesAdapter
            // Attachments are shown as one horizontal strip.
            recycler.layoutManager = LinearLayoutManager(recycler.context, LinearLayoutManager.HORIZONTAL, false)
            recycler.setHasFixedSize(true)
        }

        view.findViewById<LinearLayout>(R.id.profile_snippet).setOnClickListener {
            showEditContactsForm()
        }

        view.findViewById<Button>(R.id.btn_send).setOnClickListener {
            // Disabled to block a second send while one is pending; every branch below ends in
            // showError or the send event, whose result reaches showSuccess or showError, which
            // enable it again.
            view.findViewById<Button>(R.id.btn_send).isEnabled = false

            val messageText = view.findViewById<EditText>(R.id.messageEditText).text
            val files = filesAdapter.items

            // The snippet's visibility picks the source: once showEditContactsForm hides it, the
            // typed fields are read instead of the profile texts.
            val userName = if (view.findViewById<LinearLayout>(R.id.profile_snippet).isVisible) {
                view.findViewById<TextView>(R.id.profile_name).text
            } else {
                view.findViewById<EditText>(R.id.edit_contacts_name).text
            }
            val userPhone = if (view.findViewById<LinearLayout>(R.id.profile_snippet).isVisible) {
                view.findViewById<TextView>(R.id.profile_phone).text
            } else {
                view.findViewById<EditText>(R.id.edit_contacts_phone).text
            }
            val userEmail = if (view.findViewById<LinearLayout>(R.id.profile_snippet).isVisible) {
                view.findViewById<TextView>(R.id.profile_email).text
            } else {
                view.findViewById<EditText>(R.id.edit_contacts_email).text
            }
            // Any state other than the phone radio being checked yields "email".
            val pref = if (view.findViewById<RadioButton>(R.id.communication_method__phone).isChecked) {
                "phone"
            } else {
                "email"
            }

            // Checked in order: message, then name, then email; only the first failure is
            // reported, and the phone is not checked.
            if (messageText.isBlank()) {
                    // Marks the message field red; setupMessageEditHighlighting clears it again.
                    setMessageInputStateError()
                    val errorMessage = getString(R.string.text_for_empty_field_message)
                    showError(errorMessage)

            } else if (userName.isBlank()) {
                val errorMessage = getString(R.string.text_for_username_error)
                showError(errorMessage)
            } else if (userEmail.isBlank()) {
                val errorMessage = getString(R.string.text_for_user_email_error)
                showError(errorMessage)
            } else {
                // Loader timeout grows with the attachment count, e.g. 3 files give 3 × 5000 =
                // 15000; with no files -1 is passed.
                val allowedUploadTimePerFile = 5000L
                val timeout = if (filesAdapter.items.size == 0) {
                    -1L
                } else {
                    allowedUploadTimePerFile * filesAdapter.itemCount
                }
                eventManager.dispatch(LoaderEvents.StartProgressBar(timeout))
                // Blank contact values fall back to the field hints, which renderProfile sets to
                // the shown profile values; context!! throws if the screen is detached.
                eventManager.dispatch(
                    SupportEvents.SendMessage(
                        context!!,
                        messageText.toString(),
                        files,
                        nvl(userName.toString(), view.findViewById<EditText>(R.id.edit_contacts_name).hint.toString()),
                        nvl(userPhone.toString(), view.findViewById<EditText>(R.id.edit_contacts_phone).hint.toString()),
                        nvl(userEmail.toString(), view.findViewById<EditText>(R.id.edit_contacts_email).hint.toString()),
                        pref,
                        this
                    )
                )
            }
        }

        // Listeners are registered before the profile is requested, so a reply delivered at once
        // is not missed.
        eventManager.listen(UserProfileEvents.ProfileReceived::class.java)
        eventManager.listen(SupportEvents.MessageSended::class.java, this)
        eventManager.dispatch(UserProfileEvents.RequestProfile())

        // Records a metrics event for opening this screen.
        YandexMetrics.supportScreen(storage.deviceImei)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is UserProfileEvents.ProfileReceived -> {
                renderProfile(event.profile)
            }
            is SupportEvents.MessageSended -> {
                // Success leads to a form reset through the alert's action; failure shows the
                // response's own message.
                if (event.response.isSuccess) {
                    YandexMetrics.supportSendSuccess(storage.deviceImei)
                    showSuccess()
                } else {
                    YandexMetrics.supportSendFailed(storage.deviceImei)
                    showError(event.response.message)
                }
            }
        }
    }

    /**
     * Removes the red error background once the field gains focus or holds non-blank text; typing
     * only spaces leaves the error shown.
     */
    private fun setupMessageEditHighlighting() {
        requireView().findViewById<EditText>(R.id.messageEditText).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                setMessageInputStateOk()
            }
        }
        requireView().findViewById<EditText>(R.id.messageEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.trim().isNotEmpty()) {
                    setMessageInputStateOk()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun setMessageInputStateOk() {
        requireView().findViewById<EditText>(R.id.messageEditText).setBackgroundResource(R.drawable.bg_edittext_grey_when_no_focus)
    }

    private fun setMessageInputStateError() {
        requireView().findViewById<EditText>(R.id.messageEditText).setBackgroundResource(R.drawable.bg_light_grey_with_red_bottom_border)
    }

    /**
     * Returns the fallback when str is empty or whitespace only, e.g. nvl("  ", "hint") gives
     * "hint".
     */
    private fun nvl(str: String, strIfNoStr: String): String {
        return if (str.isBlank()) {
            strIfNoStr
        } else str
    }

    private fun renderProfile(profile: Profile) {
        // The avatar is built from the last name, while the name line below shows the first name.
        safe {
            (childFragmentManager.findFragmentById(R.id.avatarFragment) as AvatarFragment).apply {
                this.name = profile.nameLast
                this.bitmap = profile.avatarBitmap
                this.backgroundResource = profile.avatarBackground
                this.hasBorder = false
                // Sets the avatar's text size before refresh redraws it.
                this.apply {
                    this.textSize = 13
                }
                this.refresh()
            }
        }

        requireView().findViewById<TextView>(R.id.profile_name).text = profile.nameFirst

        // A blank phone, or a null or blank email, is shown as the not-exists text.
        requireView().findViewById<TextView>(R.id.profile_phone).text =
            if (profile.phone.isNotBlank()) {
                profile.phone
            } else {
                getString(R.string.text_for_not_exists)
            }

        requireView().findViewById<TextView>(R.id.profile_email).text =
            if (profile.email.isNullOrBlank()) {
                getString(R.string.text_for_not_exists)
            } else {
                profile.email
            }

        // Hints copy the texts just shown, so a missing value's hint is the not-exists text, and
        // that hint becomes the send fallback.
        requireView().findViewById<EditText>(R.id.edit_contacts_name).hint = requireView().findViewById<TextView>(R.id.profile_name).text
        requireView().findViewById<EditText>(R.id.edit_contacts_phone).hint = requireView().findViewById<TextView>(R.id.profile_phone).text
        requireView().findViewById<EditText>(R.id.edit_contacts_email).hint = requireView().findViewById<TextView>(R.id.profile_email).text
    }

    /**
     * A one-way switch: nothing in this screen shows the snippet again, so later sends read the
     * typed fields.
     */
    private fun showEditContactsForm() {
        requireView().findViewById<LinearLayout>(R.id.profile_snippet).gone()
        requireView().findViewById<LinearLayout>(R.id.edit_contacts_form).visible()
    }

    /**
     * Called only from the success alert's action; it leaves the snippet or edit form as it was.
     */
    private fun resetForm() {
        requireView().findViewById<EditText>(R.id.messageEditText).setText("")
        filesAdapter.items.clear()
        // The list was changed directly, so the adapter must be told to redraw.
        filesAdapter.notifyDataSetChanged()

        requireView().findViewById<EditText>(R.id.edit_contacts_name).setText("")
        requireView().findViewById<EditText>(R.id.edit_contacts_phone).setText("")
        requireView().findViewById<EditText>(R.id.edit_contacts_email).setText("")
    }

    /**
     * Without read permission it asks for it; onRequestPermissionsResult calls this again once the
     * permission is granted, which then opens the picker.
     */
    override fun onAddItemClicked() {
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                // Any MIME type is offered; type and size are checked after the file is picked.
                type = "*/*"
            }
            startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_a_file)), REQ_CODE_ATTACH_FILE)
        } else {
            ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQ_CODE_PERMISSIONS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is checked because a single permission is requested.
        if (requestCode == REQ_CODE_PERMISSIONS && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onAddItemClicked()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // Other request codes go to the base class; a cancelled pick does nothing.
        if (requestCode == REQ_CODE_ATTACH_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                handleFileResult(resultData)
            }
        } else super.onActivityResult(requestCode, resultCode, resultData)
    }

    private fun handleFileResult(resultData: Intent?) {
        // A null result intent is ignored silently, while a missing URI or unreadable file info
        // shows a toast.
        resultData?.let { data ->
            data.data?.let { uri ->
                FileUtils.getFileUriInfo(activity!!, uri)?.let { uriInfo ->
                    if (filesAdapter.items.totalSize() + uriInfo.size > 10 * 1024 * 1024) {
                        val errorMessage = getString(R.string.text_for_total_volume)
                        showError(errorMessage)
                    } else if (!accept(uriInfo.extension)) {
                        val errorMessage = getString(R.string.text_for_correct_types)
                        showError(errorMessage)
                    } else {
                        // Appends the accepted file to the adapter's list.
                        filesAdapter.addItem(uriInfo)
                    }
                } ?: run {
                    Toast.makeText(activity, getString(R.string.text_for_no_info), Toast.LENGTH_SHORT).show()
                }
            } ?: run {
                Toast.makeText(activity, getString(R.string.text_for_no_result_data), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Case-insensitive allow-list, so "PDF" and "Jpeg" pass while "gif" is rejected.
     */
    private fun accept(ext: String): Boolean {
        return ext.equals("pdf", true)
                || ext.equals("doc", true)
                || ext.equals("docx", true)
                || ext.equals("xls", true)
                || ext.equals("xlsx", true)
                || ext.equals("jpg", true)
                || ext.equals("jpeg", true)
                || ext.equals("png", true)
    }

    private fun showSuccess() {
        // Stops the loader that the send click started.
        eventManager.dispatch(LoaderEvents.StopProgressBar())
        eventManager.dispatch(CoreEvents.ShowAlert(
            getString(R.string.text_for_sent_message),
            getString(R.string.text_for_wait_answer),
            getString(R.string.btn_ok),
            isClosable = true,
            action = { resetForm() }
        ))

        // Enables the button again so a new message can be sent.
        requireView().findViewById<Button>(R.id.btn_send).isEnabled = true
    }

    private fun showError(errorMessage: String) {
        // Also used for validation and file errors, where no loader was started.
        eventManager.dispatch(LoaderEvents.StopProgressBar())
        eventManager.dispatch(CoreEvents.ShowAlert(
            getString(R.string.text_for_password_restore_error),
            errorMessage,
            getString(R.string.text_to_fix),
            isClosable = true
        ))

        requireView().findViewById<Button>(R.id.btn_send).isEnabled = true
    }
}
