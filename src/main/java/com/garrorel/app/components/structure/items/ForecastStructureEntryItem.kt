/*
 * Binds one forecast structure member into a FlexibleAdapter row and, in markup mode, lets the
 * user adjust the number shown in mutableIndexCount. bindData fills the name, avatar, rank and
 * index views. It calls updateForecast to merge any update response held by the entry and to
 * choose which controls show, then wires the increase, decrease and preset buttons. Each button
 * writes a number into mutableIndexCount and calls updateHandler, which either sends at once or
 * waits one second on goChangeHandler before setForecastValue dispatches
 * UpdateForecastStructureMember with the number read back from that text. The flags
 * isAlertWasShown and minValueWasSet and the field changedGOValue are shared by these handlers and
 * persist across rebinds, while unbindViewHolder cancels pending posts and drops the stored view.
 */
package com.garrorel.app.components.structure.items

import android.os.Handler
import android.text.SpannableString
import android.util.Log
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.structure.StructureEvents
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.core.events.EventManager
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.setChangeColor
import com.garrorel.app.extentions.setDecreaseCorrectValue
import com.garrorel.app.extentions.setImageUrlWithGlide
import com.garrorel.app.extentions.setIncreaseCorrectValue
import com.garrorel.app.extentions.setIndexes
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.ForecastMemberEntryUpdate
import com.garrorel.app.models.data.structure.ForecastStructureEntry
import com.garrorel.app.models.enums.IndexType
import com.garrorel.app.models.enums.MemberRank
import com.garrorel.app.models.enums.MemberType
import com.garrorel.app.utils.StringFormatter
import com.garrorel.app.views.sticky.StickyItem
import de.hdodenhof.circleimageview.CircleImageView
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder

class ForecastStructureEntryItem(
    val entry : ForecastStructureEntry,
    val depthLevel: Int,
    var isMarkupMode: Boolean,
    val calcId: Int
) : BaseStructureEntryItem<ForecastStructureEntryItem.ViewHolder, ForecastStructureEntryItem>(),
    StickyItem {


    /**
     * Lazily built on first dispatch; alerts, the loader start and update events from this item
     * all go through it.
     */
    private val eventManager by lazy { EventManager(::handleEvents) }
    /**
     * These five values are read once when the item is built, each falling back to 0 when
     * forecastValues is null; updateForecast later replacing entry.forecastValues does not change
     * them, so limits and labels keep the construction-time numbers.
     */
    private val MIN_VALUE = entry.forecastValues?.minValue ?: 0F
    private val MIN_VALUE_ROUNDED = entry.forecastValues?.roundedMinValue ?: 0F
    private val DEF_VALUE = entry.forecastValues?.defaultValue ?: 0F
    private val DEF_VALUE_ROUNDED = entry.forecastValues?.roundedDefValue ?: 0F
    private val FACT_VALUE = entry.forecastValues?.correctCurrentValue ?: 0F

    override fun getLayoutRes(): Int {
        return R.layout.item_structure_markup
    }

    /**
     * Slides the container back to x = 0 and turns the expand arrow to -90 degrees, using the
     * shared animation durations.
     */
    override fun onAttach(view: View) {
        view.findViewById<ConstraintLayout>(R.id.container).animate().translationX(0f)
            .setDuration(ANIMATION_TRANSlATE_DURATION)
            .start()

        view.findViewById<ImageView>(R.id.expandButton).animate().rotation(-90f)
            .setDuration(ANIMATION_ROTATE_DURATION)
            .start()
    }

    /**
     * Returns the arrow to the angle bindData would give it, 180 when expanded and 0 otherwise, so
     * it agrees with the expansion state.
     */
    override fun onDetach(view: View) {
        view.findViewById<ConstraintLayout>(R.id.container).animate()
            .setDuration(ANIMATION_TRANSlATE_DURATION)
            .start()

        view.findViewById<ImageView>(R.id.expandButton).animate()
            .rotation(if (isExpanded()) 180f else 0f)
            .setDuration(ANIMATION_ROTATE_DURATION)
            .start()
    }

    /**
     * Header binding reuses bindData, but here the arrow scrolls the list to this item instead of
     * toggling it, and the markup controls are always hidden.
     */
    override fun bindHeaderData(view: View) {

        bindData(view)

        view.findViewById<ImageView>(R.id.expandButton).setOnClickListener {
            // -1 stands for no adapter; with a null adapter the scroll call below is skipped
            // anyway.
            val whichPosition = adapter?.getGlobalPositionOf(this) ?: -1
            adapter?.smoothScrollToPosition(whichPosition)
        }

        val containerMarkup = view.findViewById<ConstraintLayout>(R.id.containerMarkupIndex)
        containerMarkup.gone()

    }

    /**
     * Keeps the adapter and the row view so getView and animateExpandBtn can reach them later; any
     * exception while binding is logged with the entry's cc and the row stays partly bound.
     */
    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any?>?
    ) {
        this.adapter = adapter
        try {
            view = holder.itemView
            // The holder itself receives arrow clicks, while its overrides below keep plain row
            // clicks from toggling.
            holder.itemView.findViewById<ImageView>(R.id.expandButton)
                .setOnClickListener(holder)
            bindData(holder.itemView)
        } catch (e: Exception) {
            Log.e("ForecastStructureEntryItem", "Failed to bind entry ${entry.cc}", e)
        }
    }

    /**
     * Fills every view from entry and the current flags. Rows are reused, so each branch sets both
     * the shown and the hidden state of the views it touches, and click listeners are replaced on
     * every bind so they capture the current view.
     */
    private fun bindData(view: View) {
        val backgroundId =
            if (isHighlighted) R.drawable.bg_structure_unit_selected else R.drawable.bg_structure_unit
        view.findViewById<ConstraintLayout>(R.id.container).background =
            ResourcesCompat.getDrawable(view.resources, backgroundId, null)

        view.findViewById<TextView>(R.id.dependenceCount).text = entry.branchLevel.toString()

        if (entry.hasBranch) {
            view.findViewById<ImageView>(R.id.expandButton).visible()
        } else {
            view.findViewById<ImageView>(R.id.expandButton).invisible()
        }

        if (entry.nameFirst == "Ivar") {
            view.findViewById<TextView>(R.id.nameCK2).text = entry.cc
            view.findViewById<TextView>(R.id.nameCK2).visible()
        }

        view.findViewById<TextView>(R.id.username).text = view.resources.getString(
            R.string.structure_full_name,
            entry.nameFirst,
            entry.nameLast
        )

        view.findViewById<TextView>(R.id.nameCK2).text = entry.cc

        view.findViewById<TextView>(R.id.nameCK2).visible()
        val name = entry.nameFirst + " " + entry.nameLast


        // When a search query is set, its first case-insensitive match in the full name is
        // underlined; contains already covers equals. Example: name "Anna Berg" and query "berg"
        // give index 5 and an underline over 5 until 9.
        query?.let {

            if (name.contains(
                    it
                    , true
                ) || name.equals(
                    it
                    , true
                )
            ) {

                val index = name.indexOf(
                    it
                    , ignoreCase = true
                )
                val spannable =
                    SpannableString(view.findViewById<TextView>(R.id.username).text.toString())
                spannable.setSpan(UnderlineSpan(), index, index + it.length, 0)

                view.findViewById<TextView>(R.id.username).text = spannable
            }
        }

        // backgroundResource and the first letter of the last name form the placeholder under the
        // image; an empty last name leaves the letters empty.
        view.findViewById<View>(R.id.avatar).findViewById<ImageView>(R.id.ivBackground)
            .background = ContextCompat.getDrawable(view.context, backgroundResource)
        view.findViewById<View>(R.id.avatar).findViewById<TextView>(R.id.tvLetters).text =
            entry.nameLast.firstOrNull()?.toString() ?: ""


        // The image URL is requested on a bind without a stored drawable. Later binds reuse the
        // drawable stored on the entry by the load callback.
        when (avatarIsLoaded && entry.avatarDrawable != null) {

            true -> view.findViewById<View>(R.id.avatar).findViewById<CircleImageView>(R.id.ivImage)
                .setImageDrawable(entry.avatarDrawable)
            false -> {
                avatarIsLoaded = true
                val ivImage = view.findViewById<View>(R.id.avatar)
                    .findViewById<CircleImageView>(R.id.ivImage)
                ivImage.setImageUrlWithGlide(entry.avatar) { drawable ->
                    entry.avatarDrawable = drawable
                }
            }
        }

        // Sets the arrow angle without animation so a reused row doesn't keep the previous item's
        // rotation.
        if (isExpanded()) {
            view.findViewById<ImageView>(R.id.expandButton).rotation = 180f
        } else {
            view.findViewById<ImageView>(R.id.expandButton).rotation = 0f
        }


        // Only non-candidates with forecast values get the rank arrow and the value controls;
        // every other entry falls to the branch that hides them.
        if (entry.type != MemberType.CANDIDATE && entry.forecastValues != null) {

            view.findViewById<TextView>(R.id.currentRank).text =
                entry.rank.currentRank.type.shortTitle

            view.findViewById<ImageView>(R.id.rankStatus).visible()
            view.findViewById<TextView>(R.id.nextRank).text =
                entry.rank.forecastRank.type.shortTitle
            view.findViewById<TextView>(R.id.nextRank).visible()

            view.context.setChangeColor(
                entry.rank.currentRank.type.value,
                entry.rank.forecastRank.type.value,
                view.findViewById<TextView>(R.id.nextRank),
                view.findViewById<ImageView>(R.id.rankStatus)
            )
            // Runs before the starting value is written below, so the GROUP_VOLUME text it sets is
            // replaced by the getItemGOValue result, which compares against the changedGOValue
            // that updateForecast just stored.
            updateForecast(view)

            //выставление начальной ГО
            view.findViewById<TextView>(R.id.mutableIndexCount).text =
                getItemGOValue(MIN_VALUE_ROUNDED).toInt().toString()

            //кнопка выставить прогнозную ГО
            view.findViewById<ConstraintLayout>(R.id.planDirectorContainer).setOnClickListener {
                // Switching from the plan button to the controls counts as choosing the minimum,
                // so a later decrease at the minimum shows the cancellation alert instead of
                // disabling.
                view.findViewById<ConstraintLayout>(R.id.planDirectorContainer).gone()
                view.findViewById<ConstraintLayout>(R.id.containerMarkupIndex).visible()
                minValueWasSet = true
                view.findViewById<TextView>(R.id.mutableIndexCount).text =
                    getItemGOValue(MIN_VALUE_ROUNDED).toInt().toString()
                updateHandler(view, true, false)
            }

            //кнопка уменьшения ГО
            view.findViewById<ImageView>(R.id.indexDecrease).setOnClickListener {

                // Empty text is read as 0, which lands in one of the first two branches below.
                val currentValue = if (view.findViewById<TextView>(R.id.mutableIndexCount).text.isNotEmpty()) {
                    view.findViewById<TextView>(R.id.mutableIndexCount).text.toString().toFloat()
                } else {
                    0F
                }

                when {
                    // Order matters: equality is tested before the 50-step window. With minimum
                    // 200: at 200 the first tap after choosing the minimum only alerts and clears
                    // minValueWasSet, and the next tap disables the forecast; at 240 or any value
                    // below 200 the text is clamped to 200; at 300 the step comes from
                    // setDecreaseCorrectValue.
                    currentValue == MIN_VALUE_ROUNDED -> {

                        if (minValueWasSet) {
                            eventManager.dispatch(
                                CoreEvents.ShowAlert(
                                    view.context.getString(R.string.entry_forecast_cancelation_title),
                                    view.context.getString(R.string.entry_forecast_second_click),
                                    view.context.getString(R.string.btn_ok)
                                )
                            )
                            isAlertWasShown = true
                            minValueWasSet = false
                        } else {
                            // Passing false shows the disabled alert at once and sends
                            // isForecastEnabled = false after the delay.
                            updateHandler(view, false, isNeedDelay = true)
                        }
                    }
                    currentValue - 50 <= MIN_VALUE_ROUNDED -> {
                        // The near-minimum alert is shown once until an increase clears
                        // isAlertWasShown.
                        if (!isAlertWasShown) {
                            eventManager.dispatch(
                                CoreEvents.ShowAlert(
                                    view.context.getString(R.string.entry_forecast_cancelation_title),
                                    view.context.getString(R.string.entry_forecast_second_click),
                                    view.context.getString(R.string.btn_ok)
                                )
                            )
                            isAlertWasShown = true
                            minValueWasSet = false
                        }
                        when {
                            else -> {
                                view.findViewById<TextView>(R.id.mutableIndexCount).text =
                                    MIN_VALUE_ROUNDED.toInt().toString()
                                updateHandler(view, isNeedDelay = true)
                            }
                        }
                    }

                    currentValue > MIN_VALUE_ROUNDED -> {
                        view.findViewById<TextView>(R.id.mutableIndexCount).text =
                            setDecreaseCorrectValue(currentValue)
                        updateHandler(view, isNeedDelay = true)
                    }
                }
            }

            //кнопка увеличения ГО
            view.findViewById<ImageView>(R.id.indexIncrease).setOnClickListener {
                // Increasing re-arms the near-minimum alert.
                isAlertWasShown = false
                // Called before the text changes, which works only because the post is delayed:
                // setForecastValue reads mutableIndexCount a second later, after the new value
                // below is in place.
                updateHandler(view, true, isNeedDelay = true)
                if (view.findViewById<TextView>(R.id.mutableIndexCount).text.isEmpty()) {
                    view.findViewById<TextView>(R.id.mutableIndexCount).text =
                        MIN_VALUE_ROUNDED.toInt().toString()
                } else {
                    view.findViewById<TextView>(R.id.mutableIndexCount).text = setIncreaseCorrectValue(
                        view.findViewById<TextView>(R.id.mutableIndexCount).text.toString()
                            .toFloat()
                    )
                }
            }

            // кнопка "ГО = минЗначение"
            view.findViewById<ConstraintLayout>(R.id.minIndexContainer)
                .setOnClickListener {
                    // Marks the minimum as chosen, so a decrease from here shows the alert first.
                    minValueWasSet = true
                    view.findViewById<TextView>(R.id.mutableIndexCount).text =
                        MIN_VALUE_ROUNDED.toInt().toString()
                    updateHandler(view, true, isNeedDelay = false)
                }

            // кнопка "ГО = дефолтный"
            view.findViewById<ConstraintLayout>(R.id.defIndexContainer)
                .setOnClickListener {
                    view.findViewById<TextView>(R.id.mutableIndexCount).text =
                        DEF_VALUE_ROUNDED.toInt().toString()
                    updateHandler(view, true, isNeedDelay = false)
                }

            // кнопка "ГО = фактическое значение"
            view.findViewById<ConstraintLayout>(R.id.factIndexContainer)
                .setOnClickListener {
                    // The fact value is floored at the minimum: fact 120 with minimum 200 shows
                    // 200, while fact 350 shows 350.
                    view.findViewById<TextView>(R.id.mutableIndexCount).text =
                        if (FACT_VALUE < MIN_VALUE_ROUNDED)
                            MIN_VALUE_ROUNDED.toInt().toString()
                        else FACT_VALUE.toInt().toString()

                    updateHandler(view, true, isNeedDelay = false)
                }

        } else {
            // Candidates show the candidate title; other entries without forecast values show
            // their current rank only.
            view.findViewById<TextView>(R.id.currentRank).text =
                if (entry.type == MemberType.CANDIDATE) MemberType.CANDIDATE.title
                else entry.rank.currentRank.type.shortTitle
            view.findViewById<ImageView>(R.id.rankStatus).gone()
            view.findViewById<TextView>(R.id.nextRank).gone()
            view.findViewById<ConstraintLayout>(R.id.planDirectorContainer).gone()
            view.findViewById<ConstraintLayout>(R.id.containerMarkupIndex).gone()
            view.findViewById<View>(R.id.lo).gone()
            view.findViewById<View>(R.id.go).gone()
            view.findViewById<View>(R.id.nso).gone()
            view.findViewById<View>(R.id.sop).gone()
            view.findViewById<View>(R.id.sop2).gone()
        }
    }

    /**
     * Debounces updates: each call cancels any pending post, so taps less than one second apart
     * end in a single dispatch carrying the last text. With isNeedDelay false the pending post is
     * dropped and the value is sent at once. A false isForecastEnabled also shows the disabled
     * alert immediately.
     */
    private fun updateHandler(view: View, isForecastEnabled: Boolean = true, isNeedDelay: Boolean) {
        if (!isForecastEnabled) {
            eventManager.dispatch(
                CoreEvents.ShowAlert(
                    view.context.getString(R.string.entry_forecast_cancelation_title),
                    view.context.getString(R.string.entry_forecast_disabled),
                    view.context.getString(R.string.btn_ok)
                )
            )
        }
        if (isNeedDelay) {
            goChangeHandler.removeCallbacksAndMessages(null)
            goChangeHandler.postDelayed({
                setForecastValue(view, isForecastEnabled)
            }, 1 * 1000L)
        } else {
            goChangeHandler.removeCallbacksAndMessages(null)
            setForecastValue(view, isForecastEnabled)
        }
    }

    /**
     * Starts the loader and sends UpdateForecastStructureMember for calcId and entry.cc. It parses
     * mutableIndexCount twice and expects it to hold a number; the parsed value is also kept in
     * changedGOValue so getItemGOValue can restore it on the next bind.
     */
    private fun setForecastValue(
        view: View,
        isForecastEnabled: Boolean
    ) {
        eventManager.dispatch(LoaderEvents.StartProgressBar())
        changedGOValue =
            view.findViewById<TextView>(R.id.mutableIndexCount).text.toString().toFloat()

        eventManager.dispatch(
            StructureEvents.UpdateForecastStructureMember(
                calcId,
                entry.cc,
                ForecastMemberEntryUpdate(
                    view.findViewById<TextView>(R.id.mutableIndexCount).text.toString().toFloat(),
                    isForecastEnabled
                )
            )
        )
    }

    /**
     * Set once the near-minimum alert has been shown and cleared by an increase; it keeps that
     * alert from repeating.
     */
    private var isAlertWasShown = false
    /**
     * True when the value stands at a minimum the user chose; a decrease from the minimum then
     * alerts once instead of disabling.
     */
    private var minValueWasSet = false

    /**
     * Returns the larger of minValue and changedGOValue and updates minValueWasSet as a side
     * effect. With minimum 200: changedGOValue 350 gives 350 and clears the flag; changedGOValue 0
     * gives 200 and sets the flag unless the alert has already been shown.
     */
    private fun getItemGOValue(minValue: Float): Float {

        return if (minValue < changedGOValue) {
            minValueWasSet = false
            changedGOValue
        } else {
            if (!isAlertWasShown) minValueWasSet = true
            minValue
        }
    }

    /**
     * Last value sent or received for this entry; set by setForecastValue, by the GROUP_VOLUME
     * branch of updateForecast and from outside through updateCurrentGOValue.
     */
    var changedGOValue: Float = 0f

    /**
     * Merges entry.responseForUpdate into the entry, refreshes the index views, labels and rank
     * arrow, and chooses which controls show in markup mode.
     */
    private fun updateForecast(view: View) {

        val forecastData = entry.responseForUpdate
        val context = view.context

        val formatter = StringFormatter(context)

        /**
         *  Во время обновления при необходимости таргет ранг
         *  присваивается рангу активного участника
         */

        if (forecastData != null) {
            entry.forecastValues = forecastData.forecastValues

            // Ranks compare by enum declaration order; below DIRECTOR the current rank follows the
            // response, while at DIRECTOR or above only the forecast rank changes.
            if (forecastData.rank.type < MemberRank.DIRECTOR) {
                entry.rank.currentRank = forecastData.rank
            }
            entry.rank.forecastRank = forecastData.rank

        }

        // All index views are hidden first so a reused row keeps none from another entry; only
        // types found in entry.indices are passed to setIndexes.
        view.findViewById<View>(R.id.lo).gone()
        view.findViewById<View>(R.id.go).gone()
        view.findViewById<View>(R.id.nso).gone()
        view.findViewById<View>(R.id.sop).gone()
        view.findViewById<View>(R.id.sop2).gone()

        for (index in entry.indices) {
            when (index.type) {
                IndexType.PERSONAL_VOLUME -> {
                    val loView = view.findViewById<View>(R.id.lo)
                    loView.setIndexes(
                        index = index
                    )
                }
                IndexType.GROUP_VOLUME -> {

                    if (forecastData != null) {
                        // A response's targetValue overwrites the stored forecastValue, which then
                        // seeds changedGOValue.
                        index.forecastValue = forecastData.targetValue
                    }

                    changedGOValue = index.forecastValue
                    view.findViewById<TextView>(R.id.mutableIndexCount).text =
                        index.forecastValue.toInt().toString()
                    val goView = view.findViewById<View>(R.id.go)
                    goView.setIndexes(
                        index = index
                    )
                }
                IndexType.CUMULATIVE_NET_VOLUME -> {
                    val nsoView = view.findViewById<View>(R.id.nso)
                    nsoView.setIndexes(
                        index = index
                    )
                }

                IndexType.NET_VOLUME -> {
                    val sopView = view.findViewById<View>(R.id.sop)
                    sopView.setIndexes(
                        index = index
                    )
                }
                IndexType.BALANCED_SOP -> {
                    val sop2View = view.findViewById<View>(R.id.sop2)
                    sop2View.setIndexes(
                        index = index
                    )
                }
                else -> {}
            }
        }

        // These labels use the constants from construction, not the merged forecastValues.
        view.findViewById<TextView>(R.id.minIndex).text =
            formatter.formatString(view.context.getString(R.string.entry_forecast_min, MIN_VALUE_ROUNDED.toInt().toString()))
        view.findViewById<TextView>(R.id.defIndex).text =
            formatter.formatString(view.context.getString(R.string.entry_forecast_def, DEF_VALUE_ROUNDED.toInt().toString()))
        view.findViewById<TextView>(R.id.factIndex).text =
            formatter.formatString(view.context.getString(R.string.entry_forecast_fact, FACT_VALUE.toInt().toString()))

        /**
         * ui обновление ранга
         */

        view.findViewById<TextView>(R.id.currentRank).text =
            entry.rank.currentRank.type.shortTitle
        view.findViewById<TextView>(R.id.nextRank).text =
            entry.rank.forecastRank.type.shortTitle

        view.findViewById<ImageView>(R.id.rankStatus).visible()

        context.setChangeColor(
            entry.rank.currentRank.type.value,
            entry.rank.forecastRank.type.value,
            view.findViewById<TextView>(R.id.nextRank),
            view.findViewById<ImageView>(R.id.rankStatus)
        )

        // rank that decides which GO controls are shown in markup mode
        val rolledUpRank = (if (forecastData != null) entry.rank.forecastRank else entry.rank.currentRank).type

        // In markup mode, DIRECTOR or above goes straight to the value controls and lower ranks
        // get the plan button that opens them; outside markup mode both are hidden.
        if (isMarkupMode) {
            if (rolledUpRank >= MemberRank.DIRECTOR) {
                view.findViewById<ConstraintLayout>(R.id.containerMarkupIndex).visible()
                view.findViewById<ConstraintLayout>(R.id.planDirectorContainer).gone()
            } else {
                view.findViewById<ConstraintLayout>(R.id.containerMarkupIndex).gone()
                view.findViewById<ConstraintLayout>(R.id.planDirectorContainer).visible()
            }

        } else {
            view.findViewById<ConstraintLayout>(R.id.containerMarkupIndex).gone()
            view.findViewById<ConstraintLayout>(R.id.planDirectorContainer).gone()
        }
    }

    override fun unbindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: ViewHolder,
        position: Int
    ) {
        // Cancels a pending delayed send so it can't read the text of a row rebound to another
        // entry, then drops the stored view.
        goChangeHandler.removeCallbacksAndMessages(null)
        view = null
        super.unbindViewHolder(adapter, holder, position)
    }

    override fun getExpansionLevel(): Int {
        return depthLevel
    }

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    /**
     * Equality rests on entry equality, while the hash uses only entry.cc.
     */
    override fun equals(other: Any?): Boolean {
        val item = other as? ForecastStructureEntryItem ?: return false
        return item.entry == entry
    }

    override fun hashCode(): Int {
        return entry.cc.hashCode()
    }

    /**
     * Does nothing when no view is stored, as after unbind.
     */
    fun animateExpandBtn(isExpanding: Boolean = true) {
        view?.findViewById<ImageView>(R.id.expandButton)?.animate()
            ?.rotation(if (isExpanding) 180f else 0f)
            ?.setDuration(ANIMATION_ROTATE_DURATION)
            ?.start()
    }

    /**
     * The no-argument Handler uses the looper of the thread that first touches this property, so
     * delayed sends run on that thread.
     */
    private val goChangeHandler by lazy { Handler() }

    /**
     * Lets outside code set the value that getItemGOValue compares against on the next bind.
     */
    fun updateCurrentGOValue(value: Float) { changedGOValue = value }

    private fun handleEvents(event: EventBus.Event) {

    }

    private var view: View? = null

    override fun getView(): View? = view


    /**
     * Both overrides return false, so the holder's own click handling does not expand or collapse
     * the row.
     */
    class ViewHolder(view: View, adapter: FlexibleAdapter<out IFlexible<*>>) :
        ExpandableViewHolder(view, adapter, true) {

        override fun isViewExpandableOnClick(): Boolean {
            return false
        }

        override fun isViewCollapsibleOnClick(): Boolean {
            return false
        }
    }

}
