/*
 * Shows a searchable list of tags of one of two kinds, structure or lead, chosen with a radio
 * group, and lets the user edit or delete a tag through an action dialog. Tag lists are assigned
 * from outside through tagListLead and tagListStructure. Each setter copies its list into tagList
 * only while its kind is on screen, and buildTagList rebuilds the adapter from tagList, filtered
 * by the search text. Edits and deletes start the progress bar and go out as events on the event
 * manager. A TagUpdated event of either kind closes the edit dialog, and when filtering leaves
 * nothing, onTagEntered shows a not-found message that quotes the text.
 */
package com.garrorel.app.components.settings.tags

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.common.NoteActionDialog
import com.garrorel.app.components.lead.LeadEvents
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.components.structure.StructureEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.spannable
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Tag
import com.garrorel.app.utils.AppStorage

import eu.davidea.flexibleadapter.FlexibleAdapter

import kotlinx.android.synthetic.main.screen_settings_tags.*

class TagsScreen(val storage: AppStorage) :
    BaseScreen(),
    FlexibleAdapter.OnItemClickListener {

    // Starts empty and takes this screen as its click listener, so row taps reach onItemClick.
    private val tagsAdapter = FlexibleAdapter<SettingsTagItem>(emptyList(), this)

    private var dialog: NoteActionDialog? = null
    // Starts as STRUCTURE to match the setTagList(tagListStructure) call at the end of
    // onViewCreated. It decides which setter refreshes the list and which event family edit and
    // delete dispatch.
    private var currentTagType = TagType.STRUCTURE
    // Set on each row tap and read by the dialog callbacks, which return early while it is null.
    private var selectedTagItem: SettingsTagItem? = null
    // One lazily built instance is reused for every edit, and createScreen also returns it, so
    // openScreen with its class name shows this same object.
    private val editTagDialog: EditTagDialog by lazy { EditTagDialog() }

    // Assigning while the lead tab is showing rebuilds the list at once. Otherwise the value is
    // only stored until that tab is selected.
    var tagListLead = emptyList<Tag>()
        set(value) {
            field = value
            if (currentTagType == TagType.LEAD) {
                setTagList(value)
            }
        }
    var tagListStructure = emptyList<Tag>()
        set(value) {
            field = value
            if (currentTagType == TagType.STRUCTURE) {
                setTagList(value)
            }
        }

    // Working copy of the list for the visible tab. Both search paths filter this copy, not the
    // two public lists.
    private val tagList = mutableListOf<Tag>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.screen_settings_tags, container, false)

    @SuppressLint("ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tagsSettingsToolbar.setBackgroundResource(UserProfilePage.toolbarColor)
        YandexMetrics.tagScreen(storage.deviceImei)

        // Only these two toolbar colors change the tab text colors; any other color keeps the
        // layout's default.
        when (UserProfilePage.toolbarColor) {
            R.color.colorPrimaryGreen2 -> {
                structureTagsTab.setTextColor(
                    ContextCompat.getColorStateList(
                        context!!,
                        R.color.btn_green_text
                    )
                )
                leadsTagsTab.setTextColor(
                    ContextCompat.getColorStateList(
                        context!!,
                        R.color.btn_green_text
                    )
                )
            }
            R.color.leadInfoStateBg -> {
                structureTagsTab.setTextColor(
                    ContextCompat.getColorStateList(
                        context!!,
                        R.color.btn_red_text
                    )
                )
                leadsTagsTab.setTextColor(
                    ContextCompat.getColorStateList(
                        context!!,
                        R.color.btn_red_text
                    )
                )
            }
        }

        setClosable(true)

        // Switching tabs replaces tagList with the stored list of that kind. buildTagList still
        // reads the search field, so any typed text keeps filtering the new list.
        radio.setOnCheckedChangeListener { _, buttonId ->
            when (buttonId) {
                R.id.structureTagsTab -> {
                    setTagList(tagListStructure)
                    currentTagType = TagType.STRUCTURE
                }
                R.id.leadsTagsTab -> {
                    setTagList(tagListLead)
                    currentTagType = TagType.LEAD
                }
            }
        }
        // Animates children of the container as they are shown or hidden, such as the not-found
        // layout.
        tagsSettingsContainer.layoutTransition = LayoutTransition()
        tagsSettingsShowTagsRecycler.run {
            layoutManager = LinearLayoutManager(context)
            adapter = tagsAdapter
            isNestedScrollingEnabled = false
        }
        // Returning true marks the Done action as handled; any other action returns false and is
        // left to default handling.
        searchTagEdit.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onTagEntered(v.text.toString())

                // Clearing the field fires onTextChanged with empty text, which rebuilds the
                // unfiltered list.
                searchTagEdit.text.clear()
                true
            } else {
                false
            }
        }
        searchTagEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(edit: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null sequence becomes empty and takes the rebuild branch. With tags "Work" and
                // "Home", typing "wo" keeps only "Work", while "xy" matches nothing and shows the
                // not-found message for "xy".
                val text = s?.toString().orEmpty()
                if (text.isNotEmpty()) {
                    val filteredList = tagList.filter { it.name.contains(text, ignoreCase = true) }
                    clearSearchEdit.visible()
                    if (filteredList.isNotEmpty()) {
                        // Clearing and then inserting at position 0 replaces the visible rows with
                        // the matches.
                        tagsAdapter.clear()
                        tagsAdapter.addItems(
                            0,
                            filteredList.map(::SettingsTagItem)
                        )
                        notFoundTagLayout.gone()
                    } else {
                        onTagEntered(text)
                    }
                } else {
                    buildTagList()
                    clearSearchEdit.gone()
                    notFoundTagLayout.gone()
                }
            }
        })
        backTagsSettings.setOnClickListener {
            closeSelf()
        }
        // Empties the search field and shows the whole list for the current tab.
        clearSearchEdit.setOnClickListener {
            searchTagEdit.text.clear()
            buildTagList()
        }
        setTagList(tagListStructure)

        // Listening for both kinds means handleEvents receives an update whichever tab is active.
        eventManager.listen(StructureEvents.TagUpdated::class.java, this)
        eventManager.listen(LeadEvents.TagUpdated::class.java, this)
    }

    // Only closes the shared edit dialog. The list itself changes only through the public setters.
    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is StructureEvents.TagUpdated, is LeadEvents.TagUpdated -> screenManager.closeScreen(editTagDialog)
        }
    }

    // Replaces the working copy, rebuilds the rows and dispatches StopProgressBar, the counterpart
    // of the StartProgressBar sent by delete and update.
    private fun setTagList(tagList: List<Tag>) {
        this.tagList.clear()
        this.tagList.addAll(tagList)
        buildTagList()
        eventManager.dispatch(LoaderEvents.StopProgressBar())
    }

    // Only SettingsTagItem rows open the dialog. The method always returns true, so every tap
    // counts as handled.
    override fun onItemClick(view: View?, position: Int): Boolean {
        val settingsTagItem = tagsAdapter.getItem(position)
        if (settingsTagItem is SettingsTagItem) {
            selectedTagItem = settingsTagItem
            dialog = NoteActionDialog().also {
                it.onEditClick = ::onDialogEditClick
                it.onDeleteClick = ::onDialogDeleteClick
                it.show(childFragmentManager, TagsScreen::class.java.simpleName)
            }
        }
        return true
    }

    // Prefills the dialog with the current name and passes updateTag as the save callback, so a
    // save applies to the tag selected here.
    private fun onDialogEditClick() {
        val tag = selectedTagItem?.tag ?: return

        editTagDialog.tagName = tag.name
        editTagDialog.editDelegate = ::updateTag
        openScreen(EditTagDialog::class.java.name)
    }

    // The delete goes to the event family of the tab on screen and carries this screen along.
    private fun onDialogDeleteClick() {
        val tag = selectedTagItem?.tag ?: return

        eventManager.dispatch(LoaderEvents.StartProgressBar())
        when (currentTagType) {
            TagType.STRUCTURE -> eventManager.dispatch(
                StructureEvents.DeleteTag(
                    tag,
                    this
                )
            )
            TagType.LEAD -> eventManager.dispatch(
                LeadEvents.DeleteTag(
                    tag,
                    this
                )
            )
        }
    }

    // Keeps the id and replaces only the name, so renaming tag 7 from "Home" to "Office"
    // dispatches Tag(7, "Office").
    private fun updateTag(tagName: String) {
        val tag = selectedTagItem?.tag ?: return

        eventManager.dispatch(LoaderEvents.StartProgressBar())
        when (currentTagType) {
            TagType.STRUCTURE -> eventManager.dispatch(
                StructureEvents.UpdateTag(
                    Tag(tag.id, tagName),
                    this
                )
            )
            TagType.LEAD -> eventManager.dispatch(
                LeadEvents.UpdateTag(
                    Tag(tag.id, tagName),
                    this
                )
            )
        }
    }

    // Empty text does nothing, so an empty result with no search leaves a blank list without a
    // message. Otherwise the rows are cleared and the text is shown in curly quotes, in a fixed
    // color and font, between two string parts.
    private fun onTagEntered(text: String) {
        if (text.isEmpty()) return

        tagsAdapter.clear()
        notFoundTagLayout.visible()
        searchedTagTitle.text = spannable {
            +getString(R.string.text_for_not_found_tag_first_part)
            color(Color.parseColor("#36424C")) {
                style(R.font.montserrat_black) {
                    +" \u201c${text}\u201d "
                }
            }
            +getString(R.string.text_for_not_found_tag_second_part)
        }.toCharSequence()
    }

    // Blank text, spaces included, keeps every tag; otherwise the match is a case-insensitive
    // substring test. If no rows remain, onTagEntered shows the not-found message.
    private fun buildTagList() {
        val text = searchTagEdit?.text?.toString().orEmpty()
        tagsAdapter.clear()
        val items = tagList.mapNotNull {
            when {
                text.isBlank() -> SettingsTagItem(it)
                it.name.contains(text, true) -> SettingsTagItem(it)
                else -> null
            }
        }
        tagsAdapter.addItems(0, items)
        tagsAdapter.notifyDataSetChanged()
        if (tagsAdapter.currentItems.isEmpty()) {
            onTagEntered(text)
        }
    }

    // Every requested screen tag yields the same edit dialog instance.
    override fun createScreen(screenTag: String): BaseScreen = editTagDialog

    enum class TagType { STRUCTURE, LEAD }
}
