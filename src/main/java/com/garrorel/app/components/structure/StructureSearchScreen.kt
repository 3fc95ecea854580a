/*
 * Shows a search dialog whose field is prefilled with the last accepted query and opens the
 * keyboard. Apply, or Done on the keyboard, accepts 3 to 32 characters, stores the query,
 * dispatches a forecast or plain search request according to isForecast, starts the loader and
 * closes the screen. Tapping the container or Cancel closes it without dispatching.
 */
package com.garrorel.app.components.structure

import android.animation.LayoutTransition
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.garrorel.app.R
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.extentions.showSoftKeyboard

class StructureSearchScreen : BaseScreen() {

  companion object{
    /**
     * Kept in the companion object, so the last accepted query is shared by every instance in the
     * process and prefills the next dialog.
     */
    private var searchQuery = ""
  }
  /**
   * Read only when Apply is clicked, so a value set after the view is created still takes effect.
   */
  var isForecast = false
  private val dismissListener = View.OnClickListener {
    closeSelf()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.dialog_structure_search, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setClosable(true)
    requireView().findViewById<ConstraintLayout>(R.id.container).layoutTransition = LayoutTransition()

    requireView().findViewById<ConstraintLayout>(R.id.container).setOnClickListener(dismissListener)
    requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener(dismissListener)

    val etSearch = requireView().findViewById<EditText>(R.id.etSearch)

    // Posted so the keyboard request runs after the field is attached and laid out.
    etSearch.post {
      etSearch.showSoftKeyboard()
    }

    etSearch.setOnEditorActionListener { _, actionId, _ ->
      when (actionId) {
        // Routes Done through tvApply's click so the same length check applies; true consumes the
        // action, and other actions return false.
        EditorInfo.IME_ACTION_DONE -> {
          requireView().findViewById<TextView>(R.id.tvApply).callOnClick()
          true
        }
        else -> false
      }
    }
    etSearch.setText(searchQuery)
    etSearch.setSelection(etSearch.text.length)

    requireView().findViewById<TextView>(R.id.tvApply).setOnClickListener {
      val et = requireView().findViewById<EditText>(R.id.etSearch)
      val query = et.text
      val minQueryLength = 3
      // Text under 3 or over 32 characters is ignored and the dialog stays open; for example "ab"
      // does nothing.
      if (query.isNotEmpty()&&query.length>=minQueryLength &&query.length<=32) {
        searchQuery = query.toString()
        if(isForecast){
          eventManager.dispatch(StructureEvents.RequestForecastSearchList(query.toString()))
        }
        else{
          eventManager.dispatch(StructureEvents.RequestSearchList(query.toString()))
        }
        eventManager.dispatch(LoaderEvents.StartProgressBar())
        closeSelf()
      }
    }
  }
}
