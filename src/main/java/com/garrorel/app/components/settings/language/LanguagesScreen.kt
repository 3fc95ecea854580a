/*
 * Shows a searchable list of languages whose selection the user toggles, then dispatches the
 * chosen set as a LanguagesUpdate event. The languages list must be assigned before the view is
 * created. setupRecyclerView builds one item per language, seeds selectedLanguages from each
 * language's isSelected flag and installs the adapter. Typing in the search bar rebuilds items for
 * the matching languages and passes them to that same adapter, and the apply button sends the
 * current selection.
 */
package com.garrorel.app.components.settings.language

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.models.data.Language
import com.garrorel.app.utils.AppStorage
import eu.davidea.flexibleadapter.FlexibleAdapter

class LanguagesScreen(val storage: AppStorage) : BaseScreen() {
    /**
     * Must be set before onViewCreated runs, because setupRecyclerView reads it at once and
     * reading an unset lateinit property throws.
     */
    lateinit var languages: List<Language>
    private lateinit var languagesAdapter: FlexibleAdapter<LanguageItem>
    /**
     * Both the full list's and the filtered items' click handlers change this set, and its
     * reference is sent with the apply event, so the event carries the selection as it stands at
     * the moment of the click.
     */
    private val selectedLanguages = mutableSetOf<Language>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.screen_languages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)
        requireView().findViewById<ImageView>(R.id.backPersonalData).setOnClickListener { closeSelf() }
        setupRecyclerView()

        requireView().findViewById<EditText>(R.id.searchBar).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null sequence leaves the current list as it is.
                s?.let { filterItems(it) }
            }
        })

        requireView().findViewById<Button>(R.id.btnApplyChanges).setOnClickListener {
            eventManager.dispatch(LanguagesEvents.LanguagesUpdate(selectedLanguages, this))
        }
    }

    private fun setupRecyclerView() {
        val languagesItems = ArrayList<LanguageItem>()

        for (language in languages) {
            if (language.isSelected && !selectedLanguages.contains(language)) {
                selectedLanguages.add(language)
            }

            // Toggling a language keeps selectedLanguages in sync with its selected flag
            languagesItems.add(LanguageItem(language) {
                language.isSelected = !language.isSelected
                if (language.isSelected && !selectedLanguages.contains(language)) {
                    selectedLanguages.add(language)
                } else {
                    language.isSelected = false
                    selectedLanguages.remove(language)
                }
            })
        }

        languagesAdapter = FlexibleAdapter(languagesItems, null, true)

        requireView().findViewById<RecyclerView>(R.id.rvLanguages).run {
            adapter = languagesAdapter
        }
    }

    private fun filterItems(itemsName: CharSequence) {
        val filterList = ArrayList<LanguageItem>()

        // Prefix match that ignores case: typing "en" keeps "English" but not "French", and an
        // empty query keeps every language.
        languages.filter { it.name.startsWith(itemsName, true) }.forEach { language ->
            filterList.add(LanguageItem(language) {
                language.isSelected = !language.isSelected
                if (language.isSelected && !selectedLanguages.contains(language)) {
                    selectedLanguages.add(language)
                } else {
                    language.isSelected = false
                    selectedLanguages.remove(language)
                }
            })
        }
        // The new items wrap the same Language objects, so selections made before or during
        // filtering carry over through their isSelected flags.
        languagesAdapter.filterItems(filterList)
    }
}
