/*
 * Shows a two-tab panel for one note and its tags, plus an avatar filled from the user profile.
 * Picking a tab sets currentTab and dispatches TabChanged. Tapping a panel or the open icon opens
 * the note action dialog, the note editor or the tag selector, and createScreen hands the screen
 * manager the lazily built screens. Each edit, delete or tag choice is dispatched as an event
 * carrying a callback, and this fragment changes its note, date or selected tags and redraws only
 * inside that callback. update() redraws the current tab and pushes the current note and tag list
 * into those screens.
 */
package com.garrorel.app.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.common.tagselector.TagSelectorDialog
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.ScreenFragment
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Tag
import com.garrorel.app.models.enums.BottomTab
import com.garrorel.app.views.UnderlinePageIndicator
import com.google.android.material.tabs.TabLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NoteTabFragment : ScreenFragment() {
  /**
   * Read once when the fragment is built, so a later locale change does not reach the formatters
   * made from it.
   */
  private val locale = CoralApp.instance.storage.localeId

  /**
   * Goes straight to the tags TextView, so it needs a created view, since requireView throws
   * otherwise. showTagTab overwrites whatever is set here.
   */
  var tagText: String
    get() {
      val tags = requireView().findViewById<TextView>(R.id.tags)
      return tags.text.toString()
    }
    set(value) {
      val tags = requireView().findViewById<TextView>(R.id.tags)
      tags.text = value
    }

  /**
   * Note text shown in the note tab.
   */
  var note: String = ""

  /**
   * Date when note was changed.
   */
  var dateNote: Date? = null

  /**
   * The setter copies the elements into this list rather than keeping the caller's list. The
   * getter returns this live list, so callers can change it in place.
   */
  private val tagListItems = arrayListOf<Tag>()

  /**
   * Full tags list.
   */
  var tagList : MutableList<Tag>
    get() = tagListItems
    set(value) {
      tagListItems.clear()
      tagListItems.addAll(value)
    }

  /**
   * Replaced only through the setter or the TagSelected callback, which stores the chosen tags
   * sorted by id.
   */
  private val tagSelectedListItems = arrayListOf<Tag>()

  /**
   * Selected tags list.
   */
  var tagSelectedList : MutableList<Tag>
    get() = tagSelectedListItems
    set(value) {
      tagSelectedListItems.clear()
      tagSelectedListItems.addAll(value)
    }

  private var currentTab: BottomTab = BottomTab.NOTE

  /**
   * Date shown under the note text, in day, abbreviated month and year form.
   */
  private val dateFormatter = SimpleDateFormat("dd MMM yyyy", Locale(locale))

  /**
   * Built on first use and then reused. Delete sends an empty note in NoteUpdated, and only the
   * callback clears the note, redraws and shows the toast.
   */
  private val noteActionDialog: NoteActionDialog by lazy {
    NoteActionDialog().apply {
      onDeleteClick = {
        this@NoteTabFragment.eventManager.dispatch(FragmentEvents.NoteUpdated("", {
          this@NoteTabFragment.note = ""
          this@NoteTabFragment.showNoteTab()
          Toast.makeText(
              this@NoteTabFragment.context,
              this@NoteTabFragment.getString(R.string.note_deleted),
              Toast.LENGTH_SHORT
          ).show()
        }, this@NoteTabFragment))
      }
      onEditClick = this@NoteTabFragment::showNoteEditDialog
    }
  }

  /**
   * The editor's result is applied only when the NoteUpdated callback runs, which also stamps the
   * change time with the current moment and then closes the editor.
   */
  private val editNoteScreen: EditNoteScreen by lazy {
    EditNoteScreen().apply {
      onDone = { updatedNote, close ->
        this@NoteTabFragment.eventManager.dispatch(FragmentEvents.NoteUpdated(updatedNote, {
          this@NoteTabFragment.note = updatedNote
          this@NoteTabFragment.dateNote = Date()
          this@NoteTabFragment.showNoteTab()
          close()
        }, this@NoteTabFragment))
      }
    }
  }

  /**
   * Adding a tag is passed on as TagAdded with the editor's close function. A selection is
   * applied, redrawn and closed only in the TagSelected callback.
   */
  private val tagsDialog: TagSelectorDialog by lazy {
    TagSelectorDialog.instance(TagSelectorDialog.SelectorMode.EDIT).apply {
      onTagAdd = { tag, close ->
        this@NoteTabFragment.eventManager.dispatch(FragmentEvents.TagAdded(tag, close, this@NoteTabFragment))
      }
      onSelected = {
        tags, close ->
        this@NoteTabFragment.eventManager.dispatch(FragmentEvents.TagSelected(tags, {
          tagSelectedListItems.clear()
          // Sorting by id fixes the displayed order, whatever order the tags were picked in.
          tagSelectedListItems.addAll(tags.sortedBy { it.id })
          this@NoteTabFragment.showTagTab()
          close()
        }, this@NoteTabFragment))
      }
    }
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {

    return inflater.inflate(R.layout.fragment_note_tab, container, false)
  }

  override fun onViewCreated(
      view: View,
      savedInstanceState: Bundle?
  ) {

    super.onViewCreated(view, savedInstanceState)

    requireView().findViewById<TabLayout>(R.id.tabs)
        .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
          override fun onTabSelected(tab: TabLayout.Tab?) {
            // Position 0 maps to NOTE, and any other position, including a null tab, maps to TAGS.
            currentTab = when (tab?.position) {
              0 -> BottomTab.NOTE
              else -> BottomTab.TAGS
            }

            eventManager.dispatch(FragmentEvents.TabChanged(currentTab, this@NoteTabFragment))
          }

          override fun onTabUnselected(tab: TabLayout.Tab?) {
          }

          override fun onTabReselected(tab: TabLayout.Tab?) {
          }
        })

    requireView().findViewById<UnderlinePageIndicator>(R.id.indicator).underlineText = false
    requireView().findViewById<UnderlinePageIndicator>(R.id.indicator)
        .setTabLayout(requireView().findViewById(R.id.tabs))

    // An existing note offers actions first, while an empty note goes straight to the editor.
    requireView().findViewById<LinearLayout>(R.id.noteTab).setOnClickListener {
      if (note.isNotEmpty()) {
        showNoteActionDialog()
      } else {
        showNoteEditDialog()
      }
    }

    requireView().findViewById<LinearLayout>(R.id.tagTab).setOnClickListener {
      screenManager.openScreen("TAG_SELECTOR_DIALOG")
    }

    requireView().findViewById<ImageView>(R.id.open).setOnClickListener {
      when (currentTab) {
        // The open icon reuses the click handler of the panel that matches currentTab, so both
        // entry points behave the same.
        BottomTab.NOTE -> requireView().findViewById<LinearLayout>(R.id.noteTab).callOnClick()
        BottomTab.TAGS -> requireView().findViewById<LinearLayout>(R.id.tagTab).callOnClick()
      }
    }

    // request the profile; the avatar is filled once it is received
    eventManager.listen(UserProfileEvents.ProfileReceived::class.java)
    // The listener is registered before the request goes out, so a reply that arrives during the
    // dispatch can still reach handleEvents.
    eventManager.dispatch(UserProfileEvents.RequestProfile())
  }

  /**
   * ProfileReceived is the only event acted on here. It copies the profile's name, bitmap and
   * background into the child avatar fragment and redraws it with fixed border and text settings.
   */
  override fun handleEvents(event: EventBus.Event) {
    when (event) {
      is UserProfileEvents.ProfileReceived -> safe {
        val avatarFr = (childFragmentManager.findFragmentById(R.id.avatarFragment) as AvatarFragment)
        avatarFr.apply {
          name = event.profile.nameLast
          bitmap = event.profile.avatarBitmap
          backgroundResource = event.profile.avatarBackground
          hasBorder = false
          textSize = 11
          refresh()
        }
      }
    }
  }

  /**
   * Redraws whichever tab is current. The last two lines sit outside the safe block and touch the
   * lazy screens, so the first call creates them.
   */
  fun update() {
    safe {
      when (currentTab) {
        BottomTab.NOTE -> showNoteTab()
        BottomTab.TAGS -> showTagTab()
      }
      requireView().findViewById<UnderlinePageIndicator>(R.id.indicator).update(-1)
    }
    tagsDialog.setTagList(tagList)
    editNoteScreen.note = note
  }

  /**
   * An empty note hides the note container and shows the placeholder. A non-empty note shows its
   * text, and the date labels are rewritten only when dateNote is set, so without a date they keep
   * their earlier text.
   */
  fun showNoteTab() {
    safe {
      if (note.isEmpty()) {
        requireView().findViewById<ConstraintLayout>(R.id.noteContainer).gone()
        requireView().findViewById<TextView>(R.id.noteEmpty).visible()
        requireView().findViewById<TextView>(R.id.noteInvisible).text =
            getString(R.string.note_invisible)
      } else {
        requireView().findViewById<TextView>(R.id.tvNote).text = note
        if (dateNote != null) {
          requireView().findViewById<TextView>(R.id.tvDateNote).text = dateFormatter.format(dateNote!!)
          requireView().findViewById<TextView>(R.id.noteInvisible).text =
              getString(
                  R.string.note_changed,
                  SimpleDateFormat("dd.MM.yyyy", Locale(locale)).format(dateNote!!),
                  SimpleDateFormat("HH:mm", Locale(locale)).format(dateNote!!)
              )
        }
        requireView().findViewById<ConstraintLayout>(R.id.noteContainer).visible()
        requireView().findViewById<TextView>(R.id.noteEmpty).gone()
      }
      requireView().findViewById<LinearLayout>(R.id.noteTab).visible()
      requireView().findViewById<LinearLayout>(R.id.tagTab).gone()
      // TabLayout calls onTabSelected when a different tab becomes selected, which updates
      // currentTab and dispatches TabChanged again.
      requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(0)?.select()
    }
  }

  fun showTagTab() {
    safe {
      if (tagSelectedList.isEmpty()) {
        requireView().findViewById<TextView>(R.id.tags).gone()
        requireView().findViewById<TextView>(R.id.tagsEmpty).visible()
      } else {
        requireView().findViewById<TextView>(R.id.tags).text =
            tagSelectedList.joinToString { it.name }
        requireView().findViewById<TextView>(R.id.tags).visible()
        requireView().findViewById<TextView>(R.id.tagsEmpty).gone()
      }
      requireView().findViewById<LinearLayout>(R.id.tagTab).visible()
      requireView().findViewById<LinearLayout>(R.id.noteTab).gone()
      requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(1)?.select()
    }
  }

  private fun showNoteActionDialog() {
    // Dismissing first keeps the same dialog instance from being shown while it is already added.
    // With no fragment manager, nothing is shown.
    if (noteActionDialog.isAdded) noteActionDialog.dismissAllowingStateLoss()
    fragmentManager?.apply {
      noteActionDialog.show(this, NoteActionDialog::class.java.simpleName)
    }
  }

  /**
   * Also used as the action dialog's edit callback, which is why it is not private.
   */
  internal fun showNoteEditDialog() {
    screenManager.openScreen("NOTE_EDIT_DIALOG")
  }

  /**
   * Returns the same lazy instances on every call and refreshes them with the current note or tag
   * lists first. Other tags are passed to the base class.
   */
  override fun createScreen(screenTag: String): BaseScreen {
    when(screenTag){
      "NOTE_EDIT_DIALOG" -> return editNoteScreen.apply {
        note = this@NoteTabFragment.note
      }
      "TAG_SELECTOR_DIALOG" -> return tagsDialog.apply {
        setTagList(this@NoteTabFragment.tagList)
        setSelectedTagList(this@NoteTabFragment.tagSelectedList)
      }
      else -> return super.createScreen(screenTag)
    }
  }


}
