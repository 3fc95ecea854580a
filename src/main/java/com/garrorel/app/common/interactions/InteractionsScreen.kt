/*
 * Shows one lead's interaction notes in a list and lets the user add, edit or delete them, talking
 * to the rest of the app only through the event manager. On view creation it asks for the user
 * profile and the lead's interactions, and the replies land in handleEvents, which updates
 * interactionList and rebuilds the adapter through syncList. Tapping a note stores it in
 * selectedNote and opens an action dialog; Edit loads it into the text field, and the keyboard's
 * Done action then sends an update if a note is selected or an add otherwise. A date picker child
 * screen sets dateActive, the date given to the next saved note.
 */
package com.garrorel.app.common.interactions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.LinearLayoutManager
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.common.AvatarFragment
import com.garrorel.app.common.DatePickerDialog
import com.garrorel.app.common.NoteActionDialog
import com.garrorel.app.components.lead.LeadEvents
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.hideKeyboard
import com.garrorel.app.models.data.LeadInteraction
import com.garrorel.app.models.data.Profile
import eu.davidea.flexibleadapter.FlexibleAdapter
import kotlinx.android.synthetic.main.screen_interactions.view.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Registers itself as the adapter's click listener, so taps on notes come back through
 * onItemClick.
 */
class InteractionsScreen : BaseScreen(), FlexibleAdapter.OnItemClickListener {

    /**
     * Read only inside syncList's mapping lambda, so it has to be set before any non-empty list is
     * synced; an empty list never touches it.
     */
    private lateinit var profile: Profile
    /**
     * When non-null, Done updates this note instead of adding one, and a delete targets it; it is
     * cleared after an update, a delete reply or a dialog cancel.
     */
    private var selectedNote: ItemNote? = null
    private var noteActions: NoteActionDialog? = null
    /**
     * Date attached to the next added or edited note; it is reset to now after every Done.
     */
    private var dateActive = Date()
    private var leadId = 0

    private val notesAdapter by lazy { FlexibleAdapter(listOf<ItemNote>(), this, true) }
    private val interactionList = mutableListOf<LeadInteraction>()
    /**
     * Formats as day, month and four-digit year joined by dots, using the locale id kept in the
     * app's storage.
     */
    private val dateFormatter = SimpleDateFormat("dd.MM.yyyy", Locale(CoralApp.instance.storage.localeId))

    companion object {
        private const val DATE_PICKER = "DATE_PICKER"

        // Sets the lead id on a fresh instance; without it the screen requests interactions for
        // lead 0.
        fun instance(leadId: Int): InteractionsScreen {
            return InteractionsScreen().apply {
                this.leadId = leadId
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.screen_interactions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setClosable(true)
        requireView().list.also { list ->
            list.adapter = notesAdapter
            list.layoutManager = LinearLayoutManager(list.context)
        }
        requireView().back.setOnClickListener {
            closeSelf()
        }
        requireView().pickDate.setOnClickListener {
            openScreen(DATE_PICKER)
        }

        // Turning off horizontal scrolling and lifting the line limit lets long notes wrap onto as
        // many lines as they need.
        requireView().noteText.setHorizontallyScrolling(false)
        requireView().noteText.setMaxLines(Integer.MAX_VALUE)
        // Returning false leaves default editor handling in place. On empty text nothing is
        // dispatched, but the field is still cleared and the date reset.
        requireView().noteText.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val text = view.text.toString()
                if (text.isNotEmpty()) {
                    if (selectedNote != null) {
                        // The selected note's interaction is changed in place before dispatch; the
                        // InteractionUpdated branch does not call syncList.
                        selectedNote!!.interaction.content = text
                        selectedNote!!.interaction.date = dateActive
                        // The one-shot listener is registered before dispatch so a reply sent
                        // straight away is not missed.
                        eventManager.listenOnce(LeadEvents.InteractionUpdated::class.java, this)
                        eventManager.dispatch(
                            LeadEvents.UpdateInteraction(
                                leadId,
                                selectedNote!!.interaction,
                                this
                            )
                        )
                    } else {
                        // New interactions go out with id 0; the list only grows when
                        // InteractionAdded returns the stored interaction.
                        val interaction = LeadInteraction(0, text, dateActive)
                        eventManager.listenOnce(LeadEvents.InteractionAdded::class.java, this)
                        eventManager.dispatch(
                            LeadEvents.AddInteraction(
                                leadId,
                                interaction,
                                this
                            )
                        )
                    }
                    // Each of the added, updated and deleted handlers stops this progress bar.
                    eventManager.dispatch(LoaderEvents.StartProgressBar())
                    hideKeyboard()
                }
                view.setText("")
                view.clearFocus()
                dateActive = Date()
                requireView().date.text = dateFormatter.format(dateActive)
            }
            false
        }

        requireView().date.text = dateFormatter.format(dateActive)

        // The profile listener is the only one registered without this screen as the second
        // argument.
        eventManager.listen(UserProfileEvents.ProfileReceived::class.java)
        eventManager.listen(LeadEvents.InteractionListReceived::class.java, this)
        eventManager.listen(CoreEvents.FinishScreen::class.java, this)
        eventManager.dispatch(UserProfileEvents.RequestProfile())
        eventManager.dispatch(LeadEvents.RequestInteractionList(leadId, this))
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is UserProfileEvents.ProfileReceived -> {
                profile = event.profile
                syncProfile()
                syncList()
            }
            is LeadEvents.InteractionListReceived -> {
                interactionList.clear()
                interactionList.addAll(event.interactionList)
                syncList()
            }
            is LeadEvents.InteractionAdded -> {
                interactionList.add(event.interaction)
                syncList()
                eventManager.dispatch(LoaderEvents.StopProgressBar())
            }
            is LeadEvents.InteractionUpdated -> {
                selectedNote = null
                eventManager.dispatch(LoaderEvents.StopProgressBar())
            }
            is LeadEvents.InteractionDeleted -> {
                // Depends on selectedNote still being set when the delete reply arrives; the
                // interaction is removed by equality.
                interactionList.remove(selectedNote!!.interaction)
                selectedNote = null
                syncList()
                eventManager.dispatch(LoaderEvents.StopProgressBar())
            }
            is CoreEvents.FinishScreen -> {
                // Only the date picker's finish is handled here; other finished screens are not
                // closed by this branch.
                when (event.screen.screenTag) {
                    DATE_PICKER                -> {
                        event.screen.let { screen ->
                            if(screen is DatePickerDialog) {
                                dateActive = screen.currentCalendar.time
                                requireView().date.text = dateFormatter.format(dateActive)
                            }
                        }
                        screenManager.closeScreen(event.screen)
                    }
                }
            }
        }
    }

    private fun syncList() {
        // Sorts oldest first; lists of zero or one item skip sorting. A null date compares below
        // any date, so undated notes come first.
        if (interactionList.size > 1) {
            interactionList.sortBy { it.date }
        }
        // The whole adapter is cleared and refilled, so every note is rebuilt from interactionList
        // on each sync.
        notesAdapter.clear()
        notesAdapter.addItems(
            0,
            interactionList.map { ItemNote(it, profile) }
        )
    }

    private fun syncProfile() {
        // Assumes the avatar fragment exists in the layout; the cast fails otherwise.
        val avatar = childFragmentManager.findFragmentById(R.id.avatarFragment) as AvatarFragment
        avatar.name = profile.nameLast
        avatar.bitmap = profile.avatarBitmap
        avatar.backgroundResource = profile.avatarBackground
        avatar.textSize = 13
        avatar.hasBorder = true
        avatar.borderColor = "#FFFFFF"
        avatar.borderWidth = 2
        avatar.refresh()
    }

    /**
     * Does nothing without a selected note; otherwise it starts the loader and waits once for the
     * delete reply.
     */
    private fun deleteInteraction() {
        selectedNote?.let {
            eventManager.dispatch(LoaderEvents.StartProgressBar())

            eventManager.listenOnce(LeadEvents.InteractionDeleted::class.java, this)
            eventManager.dispatch(
                LeadEvents.DeleteInteraction(
                    leadId,
                    selectedNote!!.interaction.id,
                    this
                )
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismisses the action dialog only if it is currently added, then finishes the screen.
        noteActions?.let {
            if (it.isAdded) {
                it.dismiss()
            }
        }
        finish()
    }

    override fun onItemClick(view: View?, position: Int): Boolean {
        // A null item leaves selectedNote null, so a later Done would add rather than update.
        // Returning true consumes the click.
        selectedNote = notesAdapter.getItem(position) as ItemNote?
        showNoteActionsDialog()
        return true
    }

    private fun showNoteActionsDialog() {
        // The dialog is built once and reused, with its callbacks bound at creation; the isAdded
        // check prevents showing it twice.
        if (noteActions == null) {
            noteActions = NoteActionDialog().apply {
                onEditClick = {
                    onEditClicked()
                }
                onDeleteClick = {
                    deleteInteraction()
                }
                onCanceled = {
                    onCanceled()
                }
            }
        }
        noteActions?.apply {
            if (!isAdded) show(
                this@InteractionsScreen.childFragmentManager,
                NoteActionDialog::class.java.simpleName
            )
        }
    }

    /**
     * Appending after clearing puts the cursor at the end of the loaded text; a note with no date
     * keeps the current dateActive.
     */
    private fun onEditClicked() {
        selectedNote?.let {
            requireView().noteText.text.clear()
            requireView().noteText.append(it.interaction.content)
            requireView().date.text = dateFormatter.format(it.interaction.date ?: dateActive)
            dateActive = it.interaction.date ?: dateActive
        }
    }

    private fun onCanceled() {
        selectedNote = null
    }

    /**
     * The picker opens on dateActive, so it shows the date of the note being edited or the last
     * chosen date.
     */
    override fun createScreen(screenTag: String): BaseScreen {
        return when (screenTag) {
            DATE_PICKER -> {
                DatePickerDialog().apply {
                    currentCalendar.time = dateActive
                }
            }

            else        -> {
                super.createScreen(screenTag)
            }
        }
    }

}
