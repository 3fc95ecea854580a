/*
 * Shows a dialog where the user ticks tags in a list, narrows the list by typing, and in EDIT mode
 * can add the typed text as a new tag. tagList holds every tag and selectedTagList the chosen
 * ones. buildTagList and showFoundTags turn these into adapter rows and tick a row when a selected
 * tag has the same name. Callers create the dialog through instance(mode), pass data with
 * setTagList and setSelectedTagList, and supply onSelected and onTagAdd, which receive callbacks
 * to continue.
 */
package com.garrorel.app.common.tagselector

import android.animation.LayoutTransition
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.LinearLayoutManager
import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.hideKeyboard
import com.garrorel.app.extentions.spannable
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Tag
import eu.davidea.flexibleadapter.FlexibleAdapter
import kotlinx.android.synthetic.main.dialog_edit_tags.*

class TagSelectorDialog : BaseScreen(), FlexibleAdapter.OnItemClickListener {
    // Set only in instance(); a dialog built with the bare constructor throws when onTagEntered
    // reads mode.
    private lateinit var mode :SelectorMode
    // Receives the selected list and a close callback, so the dialog stays open unless the handler
    // calls it.
    var onSelected: ((List<Tag>, () -> Unit) -> Unit)? = null
    // Receives a Tag with id 0 and a callback that expects the stored tag, which is then added to
    // both lists.
    var onTagAdd: ((Tag, (Tag) -> Unit) -> Unit)? = null
    val tagList = mutableListOf<Tag>()
    val selectedTagList = mutableListOf<Tag>()
    // Built with the fragment, so the setters can rebuild rows before the view exists; this dialog
    // is its click listener.
    val tagsAdapter = FlexibleAdapter<TagItem>(emptyList(), this)

    companion object {
        fun instance(mode: SelectorMode): TagSelectorDialog {
            val dialog = TagSelectorDialog()
            dialog.mode = mode
            return dialog
        }
    }

    enum class SelectorMode {
        EDIT,         //  Режим редактирования тегов.
        SELECT        //  Режим выбора тега из списка.
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_edit_tags, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)
        // Animates the visibility switches between list and addNewTagLayout.
        container.layoutTransition = LayoutTransition()
        list.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = tagsAdapter
            setHasFixedSize(true)
            itemAnimator = null
        }
        newTagEdit.hint = getString(R.string.dialog_edit_tags_search_hint)
        // Clearing the text afterwards fires onTextChanged with an empty query, which rebuilds the
        // full list.
        newTagEdit.setOnEditorActionListener { textView, i, _ ->
            if(i ==  EditorInfo.IME_ACTION_DONE) {
                onTagEntered(textView.text.toString())
                newTagEdit.text.clear()
                true
            } else {
                false
            }
        }
        newTagEdit.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(edit: Editable) { }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }
            // Matching is a case-insensitive substring test, e.g. "ar" keeps "Art" and "Garden".
            // With no match, the list is hidden and the query is offered as a new tag.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                val query = p0?.toString() ?: ""
                if(query.isNotEmpty()) {
                    val foundTagList = mutableListOf<Tag>()
                    tagList.forEach { tag ->
                        if(tag.name.contains(query, ignoreCase = true)) {
                            foundTagList.add(tag)
                        }
                    }
                    clearEdit.visible()
                    if(foundTagList.isNotEmpty()) {
                        showFoundTags(foundTagList)
                        addNewTagLayout.gone()
                        list.visible()
                    } else {
                        list.gone()
                        onTagEntered(query)
                    }
                } else {
                    buildTagList()
                    clearEdit.gone()
                    addNewTagLayout.gone()
                    list.visible()
                }
            }
        })
        back.setOnClickListener {
            closeSelf()
        }
        ok.setOnClickListener {
            onSelected?.invoke(selectedTagList) {
                closeSelf()
            }
        }
        // newTagText is the last non-empty text given to onTagEntered. The row appears only once
        // onTagAdd calls back, while the view reset below runs at once.
        addNewTag.setOnClickListener {
            if (!newTagText.isNullOrEmpty()){
                val tag = Tag(id = 0, name = newTagText!!)
                onTagAdd?.invoke(tag) {
                    tagList.add(it)
                    selectedTagList.add(it)
                    buildTagList()
                    tagsAdapter.notifyDataSetChanged()
                }
            }
            this.hideKeyboard()
            list.visible()
            addNewTagLayout.gone()
            newTagEdit.text.clear()
            newTagEdit.clearFocus()
        }
        clearEdit.setOnClickListener { newTagEdit.text.clear(); buildTagList() }
    }

    // Each time the dialog starts, it shows the full, unfiltered list.
    override fun onStart() {
        super.onStart()
        newTagEdit.text.clear()
        buildTagList()
    }

    private fun showFoundTags(foundTagList: List<Tag>) {
        tagsAdapter.clear()
        // Uses the same name-based check as buildTagList, but only over the matched subset.
        tagsAdapter.addItems(0, foundTagList.map { TagItem(it, selectedTagList.any { selectedTag -> selectedTag.name == it.name }) })
    }

    // Toggles a tag. remove relies on Tag equality, while the tick state comes from name
    // comparison. Flipping checked and rebinding the row avoids rebuilding the whole list.
    override fun onItemClick(view: View?, position: Int): Boolean {
        (tagsAdapter.getItem(position) as? TagItem)?.also { dataItem ->
            if (dataItem.checked) {
                selectedTagList.remove(dataItem.tag)
            } else {
                selectedTagList.add(dataItem.tag)
            }
            dataItem.checked = !dataItem.checked
            tagsAdapter.notifyItemChanged(position)
        }
        return true
    }

    // Copies the given tags into the field, so later changes to the caller's list do not reach the
    // dialog.
    fun setTagList(tagList: List<Tag>){
        this.tagList.clear()
        this.tagList.addAll(tagList)
        buildTagList()
    }

    fun setSelectedTagList(tagList: List<Tag>){
        this.selectedTagList.clear()
        this.selectedTagList.addAll(tagList)
       buildTagList()
    }

    // Unticks every row by rebuilding from an empty selection.
    fun clearSelectedTagList(){
        this.selectedTagList.clear()
        buildTagList()
    }

    private var newTagText : String? = null

    // Empty text is ignored. Otherwise the text is remembered for addNewTag, and a message with
    // the name in bold is shown.
    private fun onTagEntered(text: String) {
        if(text.isEmpty()) {
            return
        }
        newTagText = text
        addNewTagLayout.visible()

        val textSpan = when (mode) {
            SelectorMode.SELECT -> {
                spannable {
                    +getString(R.string.text_for_not_found_tag_first_part)
                    color(Color.parseColor("#36424C")) {
                        style(R.font.montserrat_black) {
                            +" “${newTagText}” "
                        }
                    }
                    +getString(R.string.text_for_not_found_tag_second_part)
                }
            }
            SelectorMode.EDIT -> {
                spannable {
                    // Formats with a NUL placeholder and splits on it, so the styled name can sit
                    // where the argument goes; a string "Add %s?" would give "Add " and "?".
                    val parts = getString(R.string.text_for_add_tag, "\u0000").split("\u0000")
                    +parts.first()
                    color(Color.parseColor("#36424C")) {
                        style(R.font.montserrat_black) {
                            +"“${newTagText}”"
                        }
                    }
                    +parts.drop(1).joinToString("")
                }
            }
        }
        newTagTitle.text = textSpan.toCharSequence()

        // Only EDIT mode shows the button that creates the tag; SELECT mode only reports that
        // nothing was found.
        when(mode) {
            SelectorMode.SELECT -> {
                addNewTag.gone()
                newTagTitle.text = textSpan.toCharSequence()
            }
            SelectorMode.EDIT -> {
                addNewTag.visible()
                newTagTitle.text = textSpan.toCharSequence()
            }
        }
    }

    // A row is ticked when any selected tag shares its name. A selected Tag(5, "Art") therefore
    // ticks the "Art" row even when that row's tag has another id.
    internal fun buildTagList(){
        tagsAdapter.clear()
        tagsAdapter.addItems(0, tagList.map { TagItem(it, selectedTagList.any { selectedTag -> selectedTag.name == it.name }) })
    }
}
