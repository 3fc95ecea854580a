/*
 * Shows one lead in a fragment. It asks for the lead and the tag list over the event bus, and once
 * LeadReceived arrives it fills a header coloured by status, a sorted contact list, the creation,
 * update and invite dates, and a child note/tag fragment. The view starts transparent and a
 * progress bar starts on attach; both are undone when the lead is handled. Note and tag edits from
 * the child fragment change the in-memory lead, dispatch an update, and wait on a one-shot reply
 * before running the fragment's callback. Status actions from the options dialog change the lead
 * and dispatch UpdateLead or DeleteLead. Because lead is lateinit, anything that reads it must not
 * run before the first LeadReceived.
 */
package com.garrorel.app.components.lead.info

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.common.FragmentEvents
import com.garrorel.app.common.NoteTabFragment
import com.garrorel.app.common.interactions.InteractionsScreen
import com.garrorel.app.components.lead.LeadEditScreen
import com.garrorel.app.components.lead.LeadEvents
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Lead
import com.garrorel.app.models.enums.BottomTab
import com.garrorel.app.models.enums.ContactType
import com.garrorel.app.models.enums.LeadInfoTopTab
import com.garrorel.app.models.enums.LeadStatus
import com.garrorel.app.screens.leadinfo.adapter.ItemLeadInfoContact
import com.garrorel.app.screens.leadinfo.decoration.ContactPaddingDecoration
import com.garrorel.app.views.UnderlinePageIndicator
import com.google.android.material.tabs.TabLayout
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration
import eu.davidea.flexibleadapter.items.IFlexible
import java.text.SimpleDateFormat
import java.util.Locale

class LeadInfoScreen: BaseScreen(), FlexibleAdapter.OnItemClickListener,
        LeadInfoOptionDialog.UserActionDialogFragmentListener {

    companion object {
        /**
         * Stores the id as a plain field on the new instance rather than in the fragment's
         * arguments bundle.
         */
        fun instance(leadId: Int): LeadInfoScreen {
            val screen = LeadInfoScreen()
            screen.leadId = leadId
            return  screen
        }
    }

    /**
     * Stays 0 until instance() sets it. It serves as the key for the LeadReceived and LeadDeleted
     * listeners and is sent in every lead request.
     */
    private var leadId: Int = 0
    /**
     * Assigned only in the LeadReceived branch of handleEvents. The options dialog, the status
     * actions, note/tag updates and createScreen all read it, so they depend on a lead having
     * arrived.
     */
    lateinit var lead: Lead
        private set
    private var optionsDialog: LeadInfoOptionDialog? = null

    /**
     * Remembers the note-area and top-tab selections so onViewCreated can reapply them when the
     * view is rebuilt.
     */
    private var currentNoteTab = BottomTab.NOTE
    private var currentTab = LeadInfoTopTab.CLIENT
    /**
     * The pattern gives a two-digit day, the full month name and a four-digit year, using the
     * locale id from app storage.
     */
    private val dateFormatterFullMonth = SimpleDateFormat("dd MMMM yyyy",
            Locale(CoralApp.instance.storage.localeId))

    /**
     * Built lazily so the first access, in onViewCreated, can pass this screen as the item-click
     * listener.
     */
    private val contactAdapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>> by lazy {
        FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>(emptyList(), this, true)
    }

    /**
     * A single child fragment for the screen's lifetime. It is also the key object for the
     * fragment-event listeners registered below.
     */
    private val noteManager: NoteTabFragment by lazy {
        NoteTabFragment()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Paired with the StopProgressBar dispatched when LeadReceived is handled.
        eventManager.dispatch(LoaderEvents.StartProgressBar())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.screen_lead_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setClosable(true)

        // Keeps the screen invisible until the lead is bound; handleEvents fades it back to alpha
        // 1.
        view.alpha = 0f

        with(requireView().findViewById<RecyclerView>(R.id.leadContactList)) {
            adapter = contactAdapter

            layoutManager = LinearLayoutManager(context)

            // Converts 8 dp to pixels; at density 2.0 this is 16 px, and toInt truncates any
            // fraction.
            val padding = (8 * resources.displayMetrics.density).toInt()
            addItemDecoration(ContactPaddingDecoration(padding))
            addItemDecoration(FlexibleItemDecoration(context).withDivider(R.drawable.divider)
                    .withDrawOver(true).withTopEdge(true))
            // The contact list does not take part in nested scrolling.
            setNestedScrollingEnabled(false)
        }

        requireView().findViewById<UnderlinePageIndicator>(R.id.indicator)
                .setTabLayout(requireView().findViewById(R.id.tabs))

        requireView().findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Position 0 maps to CLIENT; any other position, including a null tab, maps to
                // INTERACTIONS.
                switchTab(if(tab?.position == 0) { LeadInfoTopTab.CLIENT } else { LeadInfoTopTab.INTERACTIONS })
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })

        addFragment(noteManager, R.id.noteManager)

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            closeSelf()
        }

        requireView().findViewById<ImageView>(R.id.options).setOnClickListener {
            showOptionsDialog()
        }

        requireView().findViewById<TextView>(R.id.btnAddContact).setOnClickListener {
            openScreen("LEAD_EDIT_SCREEN")
        }

        // Reapplies the stored selections. switchTab only opens a screen when the stored tab is
        // INTERACTIONS.
        switchBottomTab(currentNoteTab)
        switchTab(currentTab)

        // Listeners are registered before the requests at the end of this method, so the replies
        // have a receiver.
        eventManager.listen(CoreEvents.RefreshData::class.java)
        eventManager.listen(CoreEvents.Error::class.java)
        eventManager.listen(CoreEvents.FinishScreen::class.java, this)
        eventManager.listen(LeadEvents.LeadReceived::class.java, leadId)
        eventManager.listen(LeadEvents.LeadDeleted::class.java, leadId)
        eventManager.listen(LeadEvents.TagListReceived::class.java)
        eventManager.listen(FragmentEvents.TabChanged::class.java, noteManager)
        eventManager.listen(FragmentEvents.NoteUpdated::class.java, noteManager)
        eventManager.listen(FragmentEvents.TagAdded::class.java, noteManager)
        eventManager.listen(FragmentEvents.TagSelected::class.java, noteManager)

        // The reply arrives as LeadReceived, which binds the data and ends the loading state.
        eventManager.dispatch(LeadEvents.RequestLead(leadId))
        eventManager.dispatch(LeadEvents.RequestTagList())
    }

    override fun handleEvents(event: EventBus.Event) {
        when(event) {
            is CoreEvents.RefreshData -> {
                // Repeats the initial requests. StartLoader here is matched by the StopLoader in
                // the LeadReceived branch.
                eventManager.dispatch(LoaderEvents.StartLoader(this))
                eventManager.dispatch(LeadEvents.RequestLead(leadId))
                eventManager.dispatch(LeadEvents.RequestTagList())
            }

            is LeadEvents.LeadDeleted -> closeSelf()

            is LeadEvents.LeadReceived -> {
                // Replaces the previous lead on every reply; syncLead then rebuilds every bound
                // view from it.
                lead = event.lead

                syncLead()

                view?.animate()?.alpha(1f)?.start()
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                eventManager.dispatch(LoaderEvents.StopLoader(this))
            }

            is LeadEvents.TagListReceived -> {
                // Copies into a mutable list before refreshing the child fragment.
                noteManager.tagList = event.tagList.toMutableList()
                noteManager.update()
            }

            is FragmentEvents.TabChanged -> switchBottomTab(event.tab)

            is FragmentEvents.NoteUpdated -> {
                // Changes the local lead first so that the UpdateLead dispatched below carries the
                // new note.
                lead.changeNote(event.note)

                // Registered before UpdateLead is dispatched, so the LeadUpdated reply runs the
                // fragment's callback and stops the progress bar once.
                eventManager.listenOnce(LeadEvents.LeadUpdated::class.java, this) {
                    event.callback()
                    eventManager.dispatch(LoaderEvents.StopProgressBar())
                }

                eventManager.dispatch(LoaderEvents.StartProgressBar())
                eventManager.dispatch(LeadEvents.UpdateLead(lead, this))
            }

            is FragmentEvents.TagAdded -> {
                eventManager.listenOnce(LeadEvents.TagAdded::class.java, this) {
                    // The one-shot handler receives a general event, so the tag is read only after
                    // the type check.
                    if(it is LeadEvents.TagAdded) {
                        event.callback(it.tag)
                    }
                    eventManager.dispatch(LoaderEvents.StopProgressBar())
                }

                eventManager.dispatch(LoaderEvents.StartProgressBar())
                eventManager.dispatch(LeadEvents.AddTag(event.tag, this))
            }

            is FragmentEvents.TagSelected -> {
                // Replaces the lead's tags with the fragment's selection, then follows the same
                // wait-for-LeadUpdated pattern as a note update.
                lead.replaceTagList(event.tagList)

                eventManager.listenOnce(LeadEvents.LeadUpdated::class.java, this) {
                    event.callback()
                    eventManager.dispatch(LoaderEvents.StopProgressBar())
                }

                eventManager.dispatch(LoaderEvents.StartProgressBar())
                eventManager.dispatch(LeadEvents.UpdateLead(lead, this))
            }

            is CoreEvents.FinishScreen -> {
                // When the interaction screen finishes, selecting tab 0 fires onTabSelected, which
                // calls switchTab(CLIENT). The call is wrapped in safe, presumably guarding
                // against a missing view.
                when(event.screen.screenTag) {
                    "LEAD_INTERACTION_SCREEN" -> safe {
                        requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(0)?.select()
                    }
                }
            }
        }
    }

    /**
     * Only contact items open the contact dialog. The click is reported as consumed for any
     * position.
     */
    override fun onItemClick(view: View?, position: Int): Boolean {
        val item = contactAdapter.getItem(position)

        if (item is ItemLeadInfoContact) {
            eventManager.dispatch(CoreEvents.OpenContactDialog(item.contactEntry))
        }

        return true
    }

    /**
     * NEW, ARCHIVED and PAUSED become IN_WORK, and IN_WORK becomes PAUSED. Any other status leaves
     * the lead unchanged, but UpdateLead is still dispatched.
     */
    override fun onFirstActionClicked(leadStatus: LeadStatus) {
        when (leadStatus) {
            LeadStatus.NEW -> lead.changeStatus(LeadStatus.IN_WORK)
            LeadStatus.ARCHIVED -> lead.changeStatus(LeadStatus.IN_WORK)
            LeadStatus.PAUSED -> lead.changeStatus(LeadStatus.IN_WORK)
            LeadStatus.IN_WORK -> lead.changeStatus(LeadStatus.PAUSED)
            else -> {}
        }

        eventManager.dispatch(LeadEvents.UpdateLead(lead, this))
    }

    /**
     * Active statuses open the edit screen. ARCHIVED requests deletion, and the LeadDeleted reply
     * closes this screen.
     */
    override fun onSecondActionClicked(leadStatus: LeadStatus) {
        when (leadStatus) {
            LeadStatus.NEW -> openScreen("LEAD_EDIT_SCREEN")
            LeadStatus.IN_WORK -> openScreen("LEAD_EDIT_SCREEN")
            LeadStatus.PAUSED -> openScreen("LEAD_EDIT_SCREEN")
            LeadStatus.ARCHIVED -> eventManager.dispatch(LeadEvents.DeleteLead(leadId))
            else -> {}
        }
    }

    /**
     * Archives a NEW, PAUSED or IN_WORK lead. An already archived lead is left alone.
     */
    override fun onThirdActionClicked(leadStatus: LeadStatus) {
        when (leadStatus) {
            LeadStatus.NEW -> {
                lead.changeStatus(LeadStatus.ARCHIVED)
                eventManager.dispatch(LeadEvents.UpdateLead(lead, this))
            }
            LeadStatus.PAUSED -> {
                lead.changeStatus(LeadStatus.ARCHIVED)
                eventManager.dispatch(LeadEvents.UpdateLead(lead, this))
            }
            LeadStatus.IN_WORK -> {
                lead.changeStatus(LeadStatus.ARCHIVED)
                eventManager.dispatch(LeadEvents.UpdateLead(lead, this))
            }
            else -> {}
        }
    }

    /**
     * Binds everything that depends on the lead: the header, the contacts, the date rows and the
     * child fragment.
     */
    private fun syncLead() {
        setupHeaderData(lead)
        setupAdapter(lead)

        requireView().findViewById<TextView>(R.id.dateCreate).text = dateFormatterFullMonth.format(lead.dateCreate)

        // The update row is shown only when an update date exists and differs from the creation
        // date; otherwise the row and its divider are removed from the layout.
        if(lead.dateUpdate != null && lead.dateCreate != lead.dateUpdate) {
            requireView().findViewById<TextView>(R.id.dateUpdate).text = dateFormatterFullMonth.format(lead.dateUpdate)
            requireView().findViewById<LinearLayout>(R.id.dateUpdateContainer).visible()
            requireView().findViewById<View>(R.id.dateUpdateLine).visible()
        } else {
            requireView().findViewById<LinearLayout>(R.id.dateUpdateContainer).gone()
            requireView().findViewById<View>(R.id.dateUpdateLine).gone()
        }

        // The invite row and its divider appear only when an invite date exists.
        if(lead.dateInvite != null) {
            requireView().findViewById<TextView>(R.id.dateInvite).text = dateFormatterFullMonth.format(lead.dateInvite)
            requireView().findViewById<LinearLayout>(R.id.dateInviteContainer).visible()
            requireView().findViewById<View>(R.id.dateInviteLine).visible()
        } else {
            requireView().findViewById<LinearLayout>(R.id.dateInviteContainer).gone()
            requireView().findViewById<View>(R.id.dateInviteLine).gone()
        }

        // Copies the note, note date and a mutable copy of the tags into the fragment, then calls
        // update() so it redraws with the new values.
        noteManager.note = lead.note
        noteManager.dateNote = lead.dateNote
        noteManager.tagSelectedList = lead.tagList.toMutableList()

        noteManager.update()
    }

    /**
     * Chooses the badge, time label and header colour by status. NEW hides the badge and time
     * label while keeping their space. PAUSED shows daysOnPause and ARCHIVED shows daysOnArchive,
     * both through the on_pause_days string.
     */
    private fun setupHeaderData(lead: Lead) {
        when (lead.status) {
            LeadStatus.NEW -> {
                requireView().findViewById<TextView>(R.id.leadState).invisible()
                requireView().findViewById<TextView>(R.id.time).invisible()
                requireView().findViewById<LinearLayout>(R.id.leadHeader).setBackgroundResource(R.color.colorPrimary)
            }
            LeadStatus.IN_WORK -> {
                requireView().findViewById<TextView>(R.id.leadState).apply {
                    setBackgroundResource(R.color.colorPrimaryGreen2)
                    text = getString(R.string.lead_status_in_work).toLowerCase()
                    visible()
                }

                requireView().findViewById<TextView>(R.id.time).invisible()

                requireView().findViewById<LinearLayout>(R.id.leadHeader).setBackgroundResource(R.color.leadsInProgress)
            }
            LeadStatus.PAUSED -> {
                requireView().findViewById<TextView>(R.id.leadState).apply {
                    setBackgroundResource(R.color.colorPrimaryRed)
                    text = getString(R.string.lead_status_paused).toLowerCase()
                    visible()
                }

                requireView().findViewById<TextView>(R.id.time).apply {
                    text = getString(R.string.on_pause_days, lead.daysOnPause)

                    visible()
                }
                requireView().findViewById<LinearLayout>(R.id.leadHeader).setBackgroundResource(R.color.leadsPaused)
            }
            LeadStatus.ARCHIVED -> {
                requireView().findViewById<TextView>(R.id.leadState).apply {
                    setBackgroundColor(Color.parseColor("#ADBFBF"))
                    text = getString(R.string.lead_status_archived).toLowerCase()
                    visible()
                }

                requireView().findViewById<TextView>(R.id.time).apply {
                    text = getString(R.string.on_pause_days, lead.daysOnArchive)
                    visible()
                }
                requireView().findViewById<LinearLayout>(R.id.leadHeader).setBackgroundResource(R.color.leadsArchived)
            }
        }

        requireView().findViewById<TextView>(R.id.city).text = lead.city
        // Fills the username format string with the first, middle and last name, in that order.
        requireView().findViewById<TextView>(R.id.username).text = getString(R.string.username, lead.nameFirst, lead.nameMiddle, lead.nameLast)
    }

    private fun setupAdapter(lead: Lead) {
        // Phones first, then e-mails, then every other contact type
        with(contactAdapter) {
            clear()

            // Passing itemCount as the position appends after the current items. With 2 phones and
            // 1 e-mail, the phones take positions 0 and 1, the e-mail takes 2, and other types
            // start at 3.
            addItems(itemCount, lead.contactListWithPhone.filter {
                it.type == ContactType.PHONE
            }.map {
                ItemLeadInfoContact(it)
            })

            addItems(itemCount, lead.contactListWithPhone.filter {
                it.type == ContactType.EMAIL
            }.map {
                ItemLeadInfoContact(it)
            })

            addItems(itemCount, lead.contactListWithPhone.filter {
                it.type != ContactType.EMAIL && it.type != ContactType.PHONE
            }.map {
                ItemLeadInfoContact(it)
            })
        }

        val btnAddContact = requireView().findViewById<TextView>(R.id.btnAddContact)
        // The add-contact button is shown only when the lead has no contacts at all.
        if(contactAdapter.itemCount > 0) {
            btnAddContact.gone()
        } else {
            btnAddContact.visible()
        }
    }

    private fun showOptionsDialog() {
        // Dismisses a dialog that is already showing before creating a new one, so only one
        // instance is shown at a time.
        if (optionsDialog?.isAdded == true) {
            optionsDialog?.dismissAllowingStateLoss()
        }

        // The dialog is built for the current status and reports back through the three action
        // callbacks above.
        optionsDialog = LeadInfoOptionDialog.instance(lead.status, this)
        optionsDialog?.show(childFragmentManager, LeadInfoOptionDialog::class.java.simpleName)
    }

    /**
     * Records the selection so it survives a view rebuild. Tabs other than NOTE and TAGS are only
     * recorded.
     */
    private fun switchBottomTab(type: BottomTab) {
        currentNoteTab = type

        when(type) {
            BottomTab.NOTE -> noteManager.showNoteTab()
            BottomTab.TAGS -> noteManager.showTagTab()
            else -> {}
        }
    }

    /**
     * Only INTERACTIONS has an effect here, opening the interaction screen; CLIENT is simply
     * recorded.
     */
    private fun switchTab(type: LeadInfoTopTab) {
        currentTab = type

        when(type) {
            LeadInfoTopTab.INTERACTIONS -> openScreen("LEAD_INTERACTION_SCREEN")
            else -> {}
        }
    }

    /**
     * Maps the screen tags used by openScreen to instances; unknown tags go to the base class.
     */
    override fun createScreen(screenTag: String): BaseScreen {
        return when(screenTag) {
            "LEAD_INTERACTION_SCREEN" -> InteractionsScreen.instance(leadId)
            "LEAD_EDIT_SCREEN" -> {
                // The edit screen is given this screen's own lead object.
                return LeadEditScreen().apply {
                    this.lead = this@LeadInfoScreen.lead
                }
            }
            else -> super.createScreen(screenTag)
        }
    }
}
