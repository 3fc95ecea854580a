package com.garrorel.app.components.structure.profile.dialogs.indexgraphdialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.components.structure.profile.dialogs.indexgraphdialog.adapter.ItemGraphPortion
import com.garrorel.app.core.BaseBottomSheetDialog
import com.garrorel.app.extentions.getMonthEnum
import com.garrorel.app.models.data.StructureStats
import com.garrorel.app.models.enums.IndexType
import com.github.mikephil.charting.data.Entry

import eu.davidea.flexibleadapter.FlexibleAdapter

import java.util.Date
import java.util.GregorianCalendar

/**
 * One index of a member month by month: a portion per stats month with its value, the selected
 * month highlighted. The arrows ask the listener for the previous or next index.
 */
class IndexGraphDialog : BaseBottomSheetDialog() {

    interface IndexGraphListener {
        enum class Direction { LEFT, RIGHT }

        fun onGraphChangePressed(currentIndexType: IndexType, direction: Direction)
    }

    private var listener: IndexGraphListener? = null
    private var indexType: IndexType = IndexType.PERSONAL_VOLUME
    private var stats: List<StructureStats> = emptyList()
    private var selectedMonth: Date? = null
    private val adapter = FlexibleAdapter<ItemGraphPortion>(mutableListOf())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_index_graph, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.left).setOnClickListener {
            listener?.onGraphChangePressed(indexType, IndexGraphListener.Direction.LEFT)
        }
        requireView().findViewById<ImageView>(R.id.right).setOnClickListener {
            listener?.onGraphChangePressed(indexType, IndexGraphListener.Direction.RIGHT)
        }
        requireView().findViewById<RecyclerView>(R.id.graph).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = this@IndexGraphDialog.adapter
        }
        refresh()
    }

    /**
     * Without selectedMonth the month chosen before stays selected; a null indexType keeps the
     * index shown.
     */
    fun setData(indexType: IndexType?, stats: List<StructureStats>, selectedMonth: Date? = this.selectedMonth) {
        indexType?.let { this.indexType = it }
        this.stats = stats
        this.selectedMonth = selectedMonth
    }

    /**
     * Shows the data set last; does nothing until the view exists, onViewCreated shows it then.
     */
    fun refresh() {
        val view = view ?: return
        view.findViewById<TextView>(R.id.title).text = indexType.title
        val calendar = GregorianCalendar.getInstance()
        // A month without this index, or with a value that is not a number, counts as 0.
        adapter.updateDataSet(stats.mapIndexed { position, stat ->
            calendar.time = stat.month
            val value = stat.indexList.firstOrNull { it.type == indexType }?.value?.toFloatOrNull() ?: 0f
            ItemGraphPortion(calendar.getMonthEnum().toStringShort(), Entry(position.toFloat(), value), stat.month == selectedMonth)
        })
    }

    companion object {
        fun instance(listener: IndexGraphListener): IndexGraphDialog {
            return IndexGraphDialog().apply {
                this.listener = listener
            }
        }
    }
}
