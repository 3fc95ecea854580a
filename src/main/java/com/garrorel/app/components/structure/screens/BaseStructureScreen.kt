/*
 * Base for the structure screens that keeps the shared filter, markup flags and current
 * calculation, and reloads the calculation list when asked. On construction it stops the progress
 * bar, starts with a fresh StructureFilter, makes the screen closable, builds a RecyclerView touch
 * interceptor for left swipes, and subscribes to RefreshData. A RefreshData event starts the
 * loader and then requests the calculation list for this screen. The filter and search child
 * screens it creates receive lastFilter and isMarkupAvailable.
 */
package com.garrorel.app.components.structure.screens

import android.view.MotionEvent
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.structure.StructureEvents
import com.garrorel.app.components.structure.StructureSearchScreen
import com.garrorel.app.components.structure.filter.StructureFilterScreen
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.StructureFilter
import com.garrorel.app.models.data.Calculation

import kotlin.math.abs

abstract class BaseStructureScreen : BaseScreen() {

    /**
     * Passed to the filter screen and used as the search screen's isForecast flag.
     */
    var isMarkupAvailable: Boolean = false

    var isMarkupMode = false

    var cc = ""
    /**
     * Starts as Calculation.empty() until a calculation is assigned.
     */
    var currentCalculation: Calculation = Calculation.empty()

    /**
     * Declared lateinit but always assigned in init, so it is set before any method reads it.
     */
    lateinit var lastFilter: StructureFilter
    protected var interceptor: RecyclerView.OnItemTouchListener
    protected var isSearchDone = true

    init {
        eventManager.dispatch(LoaderEvents.StopProgressBar())
        lastFilter = StructureFilter()

        setClosable(true)

        // Subclasses can attach this to their list so a deliberate leftward drag is claimed by the
        // list rather than by a parent or scroll gesture.
        interceptor = object : RecyclerView.OnItemTouchListener {

            var initialX = 0f
            var initialY = 0f
            var initialItemPosition = RecyclerView.NO_POSITION
            var isShifted = false

            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> {

                        initialX = e.rawX
                        initialY = e.rawY

                        // Holds the adapter position under the finger, or -1 when the touch lands
                        // between or outside children.
                        initialItemPosition = findPosition(rv, e)
                    }

                    MotionEvent.ACTION_MOVE -> {

                        // Deltas use raw screen coordinates, so scrolling the list does not shift
                        // the start point.
                        val dx = e.rawX - initialX
                        val dy = e.rawY - initialY

                        // Only a leftward drag counts: more than 40 px left with under 20 px of
                        // vertical drift; a rightward or diagonal drag is never intercepted.
                        val isHorizontalScroll = dx < -40 && abs(dy) < 20

                        // Measured from the gesture's ACTION_DOWN. For example, dx = -50, dy = 10
                        // and 150 ms is intercepted, but the same move at 80 ms is not.
                        val isLongPress = e.eventTime - e.downTime > 100

                        if (isHorizontalScroll && isLongPress) {

                            rv.requestDisallowInterceptTouchEvent(true)
                            return true  // <- буде вже рухатись сам і не буде конфліктувати
                        }
                    }
                }
                return false
            }

            private fun findPosition(
                rv: RecyclerView,
                e: MotionEvent
            ): Int {
                // Hit-tests with view-relative x/y, unlike the raw coordinates used for the
                // deltas.
                return ((e.x) to (e.y)).let{ score ->
                    rv.findChildViewUnder(score.first, score.second)
                }?.let{ view ->
                    rv.getChildAdapterPosition(view)
                } ?: -1
            }
            // Runs only after onInterceptTouchEvent returned true; moves mark the gesture as
            // shifted, and up or cancel clears the recorded start.
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) = when (e.action) {
                MotionEvent.ACTION_MOVE,  -> {
                    isShifted = true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
                    -> reset()
                else -> Unit
            }
            private fun reset() {
                if (isShifted)
                {
                    isShifted = false
                }
                initialX = 0f
                initialY = 0f
                initialItemPosition = RecyclerView.NO_POSITION
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }

        }
        // Subscribes this screen to RefreshData so that handleEvents receives it.
        eventManager.listen(CoreEvents.RefreshData::class.java)

    }

    protected fun filterAppliedVisibility(
        filter: StructureFilter,
        ivFilterApplied: ImageView,
        needToShowAlert: Boolean = true,
    ) {
        // The indicator and alert below depend only on lastFilter.isClean().
        lastFilter.copy(filter)
        if (!lastFilter.isClean()) {
            ivFilterApplied.visible()
            // Callers pass false to update the icon silently, for example when restoring a filter.
            if (needToShowAlert)
                eventManager.dispatch(
                    CoreEvents.ShowAlert(
                        requireContext().getString(R.string.structure_filter_received_title),
                        requireContext().getString(R.string.structure_filter_received_info),
                        requireContext().getString(R.string.btn_ok)
                    )
                )
        } else {
            ivFilterApplied.invisible()
        }
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.RefreshData -> {
                // The loader is started before the request so it is showing while the calculation
                // list loads.
                eventManager.dispatch(LoaderEvents.StartLoader(this))
                eventManager.dispatch(
                    StructureEvents.RequestCalcList(
                        this
                    )
                )
            }
        }
    }

    /**
     * Unknown tags fall through to the base implementation.
     */
    override fun createScreen(screenTag: String): BaseScreen {
        return when (screenTag) {
            "STRUCTURE_FILTER_SCREEN" -> StructureFilterScreen.instance(
                lastFilter,
                isMarkupAvailable
            )

            "STRUCTURE_SEARCH_SCREEN" -> StructureSearchScreen().apply {
                isForecast = isMarkupAvailable
            }

            else -> super.createScreen(screenTag)
        }
    }
}
