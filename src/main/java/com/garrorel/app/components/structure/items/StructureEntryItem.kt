/*
 * StructureEntryItem shows one StructureEntry as a row of a FlexibleAdapter list, at the expansion
 * level given by depthLevel, and can also act as a sticky header. bindViewHolder stores the
 * adapter and the row view, then bindData fills the row: backgrounds by highlight state, the index
 * blocks, the name with any query match underlined, the rank, the avatar and the expand arrow's
 * rotation. The stored view is cleared on unbind, so getView and animateExpandBtn act only while a
 * row is bound. onAttach and onDetach animate the container and arrow when the item is used as a
 * header.
 */
package com.garrorel.app.components.structure.items

import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.setImageUrlWithGlide
import com.garrorel.app.extentions.setIndexColor
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.structure.StructureEntry
import com.garrorel.app.models.enums.MemberType
import com.garrorel.app.views.sticky.StickyItem
import de.hdodenhof.circleimageview.CircleImageView
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder
import kotlinx.android.synthetic.main.item_structure_unit.view.*

class StructureEntryItem(
    val entry: StructureEntry,
    val depthLevel: Int
) : BaseStructureEntryItem<StructureEntryItem.ViewHolder, StructureEntryItem>(), StickyItem {
    // Holds the itemView from the latest bindViewHolder and is reset to null in unbindViewHolder;
    // getView and animateExpandBtn read it.
    private var view: View? = null

    override fun getView(): View? = view

    override fun onAttach(view: View) {
        // When attached as a header, the container slides back to translationX 0 and the arrow
        // turns to -90 degrees.
        view.container.animate().translationX(0f).setDuration(ANIMATION_TRANSlATE_DURATION).start()
        view.expandButton.animate().rotation(-90f).setDuration(ANIMATION_ROTATE_DURATION).start()
    }

    override fun onDetach(view: View) {
        view.container.animate().setDuration(ANIMATION_TRANSlATE_DURATION).start()
        // The arrow returns to the same angle bindData would give it: 180 when expanded, 0 when
        // collapsed.
        view.expandButton.animate().rotation(if (isExpanded) 180f else 0f)
            .setDuration(ANIMATION_ROTATE_DURATION).start()
    }

    override fun bindHeaderData(view: View) {
        bindData(view)
        view.expandButton.setOnClickListener {
            // In header mode the button scrolls the list to this item's global position; with no
            // adapter stored, neither call runs.
            val position = adapter?.getGlobalPositionOf(this) ?: -1
            adapter?.smoothScrollToPosition(position)
        }
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // The adapter is stored before anything else so the header click in bindHeaderData can
        // find this item's position later.
        this.adapter = adapter
        val view = holder.itemView

        try {
            this.view = view
            bindData(view)
            // Only entries with a branch show the expand button; leaf entries hide it with
            // invisible() rather than gone().
            if (entry.hasBranch) {
                view.expandButton.visible()
            } else {
                view.expandButton.invisible()
            }
            // Clicks on the button go through holder.onClick, because the ViewHolder turns off
            // expand and collapse on clicks of the whole row.
            view.expandButton.setOnClickListener { holder.onClick(it) }
        } catch (ignored: Exception) {
        }
    }

    // The expansion level is the depthLevel passed to the constructor, not one computed from the
    // adapter.
    override fun getExpansionLevel(): Int = depthLevel

    override fun equals(other: Any?): Boolean {
        return if (other is StructureEntryItem) {
            // Items are equal when their entries are equal.
            other.entry == entry
        } else false
    }

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ) = ViewHolder(view, adapter)

    override fun unbindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: ViewHolder,
        position: Int
    ) {
        // Clearing the view before the base unbind makes later animateExpandBtn calls do nothing
        // on a recycled row.
        view = null
        super<BaseStructureEntryItem>.unbindViewHolder(adapter, holder, position)
    }

    // The hash depends only on entry.cc.
    override fun hashCode() = entry.cc.hashCode()

    // Rotates the arrow to 180 degrees when expanding and to 0 when collapsing; every call is
    // null-safe, so nothing happens while no view is bound.
    fun animateExpandBtn(isExpanding: Boolean = true) {
        view?.expandButton?.animate()?.rotation(if (isExpanding) 180f else 0f)
            ?.setDuration(ANIMATION_ROTATE_DURATION)?.start()
    }

    private fun bindData(view: View) {
        // The highlight flag picks both the container background and the matching gradient behind
        // the indexes.
        val res = if (isHighlighted) R.drawable.bg_structure_unit_selected else R.drawable.bg_structure_unit
        val gradientRes = if (isHighlighted) R.drawable.gradient_grey_transparent else R.drawable.gradient_white_transparent
        view.container.background = ResourcesCompat.getDrawable(view.resources, res, null)
        view.indexesGradient.background = ResourcesCompat.getDrawable(view.resources, gradientRes, null)

        // The dependence counter shows entry.branchLevel as plain text.
        view.dependenceCount.text = entry.branchLevel.toString()

        // The grey diamond is hidden for candidates only; every other member type shows it.
        if (entry.type == MemberType.CANDIDATE) {
            view.ivDiamondGrey.invisible()
        } else {
            view.ivDiamondGrey.visible()
        }

        // "Личный объем" (LO)
        entry.LO.run {
            // Each index block follows the same rule: an empty value removes the block with
            // gone(); otherwise its title, value and indicator color are set and the block is
            // shown. The other four blocks below repeat this with their own fields and colors.
            if (isEmpty()) {
                view.lo.gone()
            } else {
                view.lo.findViewById<TextView>(R.id.tvTitle).text = view.resources.getString(R.string.profile_index_short_personal_volume)
                view.lo.findViewById<TextView>(R.id.tvValue).text = this
                view.context.setIndexColor(view.lo.findViewById<ImageView>(R.id.ivIndicator), null, R.color.colorPrimaryRed)
                view.lo.visible()
            }
        }

        // "Чистый накопительный объем (ЧНО) (ЧОГ)" (NSO)
        entry.NSO.run {
            if (isEmpty()) {
                view.nso.gone()
            } else {
                view.nso.findViewById<TextView>(R.id.tvTitle).text = view.resources.getString(R.string.profile_index_short_cumulative_net_volume)
                view.nso.findViewById<TextView>(R.id.tvValue).text = this
                view.context.setIndexColor(view.nso.findViewById<ImageView>(R.id.ivIndicator), null, R.color.colorListItemAttach)
                view.nso.visible()
            }
        }

        // "Сумма оборотов в группе" (Go)
        entry.GO.run {
            if (isEmpty()) {
                view.go.gone()
            } else {
                view.go.findViewById<TextView>(R.id.tvTitle).text = view.resources.getString(R.string.profile_index_short_group_volume)
                view.go.findViewById<TextView>(R.id.tvValue).text = this
                view.context.setIndexColor(view.go.findViewById<ImageView>(R.id.ivIndicator), null, R.color.colorPrimaryGreen2)
                view.go.visible()
            }
        }

        // Net volume (SOP)
        entry.SOP.run {
            if (isEmpty()) {
                view.sop.gone()
            } else {
                view.sop.findViewById<TextView>(R.id.tvTitle).text = view.resources.getString(R.string.profile_index_short_net_volume)
                view.sop.findViewById<TextView>(R.id.tvValue).text = this
                view.context.setIndexColor(view.sop.findViewById<ImageView>(R.id.ivIndicator), null, R.color.indexesLineSopDefault)
                view.sop.visible()
            }
        }

        // Balanced net volume (SOPbalanced)
        entry.SOPbalanced.run {
            if (isEmpty()) {
                view.sop2.gone()
            } else {
                view.sop2.findViewById<TextView>(R.id.tvTitle).text = view.resources.getString(R.string.profile_index_short_balanced_sop)
                view.sop2.findViewById<TextView>(R.id.tvValue).text = this
                view.context.setIndexColor(view.sop2.findViewById<ImageView>(R.id.ivIndicator), null, R.color.colorBlueCircleRank)
                view.sop2.visible()
            }
        }

        // The displayed name comes from a string resource that is formatted with the first and
        // last name.
        view.username.text = view.resources.getString(R.string.structure_full_name, entry.nameFirst, entry.nameLast)
        view.nameCK0.text = entry.cc
        view.nameCK0.visible()

        // Highlight search query
        val fullName: String = entry.nameFirst + " " + entry.nameLast
        // The underline offsets come from fullName. For "Anna Petrova" and the query "pet", start
        // is 5 and the span covers 5 to 8. When no query is set, the name stays plain.
        query?.let {
            if (fullName.contains(it, true) || fullName.equals(it, true)) {
                val start = fullName.indexOf(it, ignoreCase = true)
                view.username.text.toString().run {
                    val spannable = SpannableString(this).apply {
                        setSpan(UnderlineSpan(), start, start + it.length, 0)
                    }
                    view.username.text = spannable
                }
            }
        }
        // Candidates show their member type title; consumers and all other types show the short
        // title of their rank.
        view.userRank.text = when (entry.type) {
            MemberType.CANDIDATE -> entry.type.title
            MemberType.CONSUMER -> entry.rank.shortTitle
            else -> entry.rank.shortTitle
        }

        // The avatar background uses backgroundResource from the base item.
        view.itemStructureAvatar.findViewById<ImageView>(R.id.ivBackground).background = ContextCompat.getDrawable(view.context, backgroundResource)
        // An empty last name leaves the letters blank.
        view.itemStructureAvatar.findViewById<TextView>(R.id.tvLetters).text = entry.nameLast.firstOrNull()?.toString() ?: ""
        // A bind without a stored drawable starts the Glide load and stores the result in
        // entry.avatarDrawable. Later rebinds reuse that drawable instead of loading again.
        if (avatarIsLoaded && entry.avatarDrawable != null) {
            // This branch runs only on rebinds after a load has stored a drawable, so no second
            // Glide request is made.
            view.itemStructureAvatar.findViewById<CircleImageView>(R.id.ivImage).setImageDrawable(entry.avatarDrawable)
        } else {
            avatarIsLoaded = true
            view.itemStructureAvatar.findViewById<CircleImageView>(R.id.ivImage).setImageUrlWithGlide(entry.avatar) {
                entry.avatarDrawable = it
            }
        }

        // The arrow is set without animation so a rebound row matches the current expansion state
        // at once.
        if (isExpanded) {
            view.expandButton.rotation = 180f
        } else {
            view.expandButton.rotation = 0f
        }
    }

    override fun getLayoutRes(): Int = R.layout.item_structure_unit

    // The ViewHolder turns off expand and collapse on clicks of the whole row, so the expandButton
    // listener set in bindViewHolder is the only click path to holder.onClick.
    class ViewHolder(view: View, adapter: FlexibleAdapter<out IFlexible<*>>) : ExpandableViewHolder(view, adapter, true) {

        override fun isViewCollapsibleOnClick(): Boolean = false

        override fun isViewExpandableOnClick(): Boolean = false
    }
}
