package com.garrorel.app.components.transfer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R

class TransferListAdapter(val context: Context?, data: List<TransferListItem>) : RecyclerView.Adapter<TransferListAdapter.ViewHolder>() {

    /**
     * listItems is this list itself, not a copy. Edits made through it do not notify the
     * view.
     */
    internal val list: ArrayList<TransferListItem> = ArrayList(data)
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var listView: ArrayList<ViewHolder> = ArrayList()

    var itemRemoveClicked: ItemRemoveClicked? = null
    interface ItemRemoveClicked {
        fun onClicked()
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.item_list_transfer_diaog, parent, false)
        val holder = ViewHolder(view)
        listView.add(holder)
        return holder
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var topLine: View = itemView.findViewById(R.id.topLine)
        var itemName: TextView = itemView.findViewById(R.id.itemName)
        var itemMonth: TextView = itemView.findViewById(R.id.itemMonth)
        var itemValue: TextView = itemView.findViewById(R.id.itemValue)
        val itemClose: ImageView = itemView.findViewById(R.id.itemClose)

        init {
            itemClose.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // the tag holds the row position set in onBindViewHolder
                    var i = v?.tag
                    // Throws if the tag is not an Int. Every removal rebinds all rows, so tags
                    // match current positions.
                    val iVal = i as Int
                    val itemRemove = list[iVal]
                    // Removes the first item equal in all six fields, which may be an earlier
                    // duplicate rather than this row.
                    removeItem(itemRemove)
                    // Runs after the removal, so the listener sees the shortened list.
                    itemRemoveClicked?.onClicked()
                }
            })
        }
        // convenience method for getting data at click position
        fun getItem(id: Int): TransferListItem {
            return list[id]
        }
    }

    fun removeItem(item: TransferListItem) {
        list.remove(item)
        // A full rebind refreshes every close-button tag and the topLine of the new first row.
        notifyDataSetChanged()
    }
    fun removeAll() {
        list.clear()
        notifyDataSetChanged()
    }
    fun addItem(item: TransferListItem) {
        list.add(item)
        notifyDataSetChanged()
    }
    val listItems: ArrayList<TransferListItem> get() {
        return list
    }

    // binds the data to the TextView in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if ( position == 0) {
            // The divider is only drawn between rows, never above the first.
            holder.topLine.visibility = View.GONE
        } else {
            holder.topLine.visibility = View.VISIBLE
        }
        holder.itemName.text = list[position].fio
        holder.itemMonth.text = list[position].month + "/" + list[position].year
        // For example, amount "150" is shown as "-150".
        holder.itemValue.text = "-" + list[position].amount
        holder.itemClose.tag = position
    }

    // total number of rows
    override fun getItemCount(): Int {
        return list.size
    }
}
