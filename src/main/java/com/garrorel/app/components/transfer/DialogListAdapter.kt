package com.garrorel.app.components.transfer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R

class DialogListAdapter(val context: Context?, data: List<String>) : RecyclerView.Adapter<DialogListAdapter.ViewHolder>() {

    /**
     * Copied so that later changes to the caller's list do not show here.
     */
    private val list: ArrayList<String> = ArrayList(data)
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var clickListener: ItemClickListener? = null
    /**
     * Holds every holder ever created, including offscreen ones, so resetColor can repaint them
     * all. Entries are never removed.
     */
    private var listView: ArrayList<ViewHolder> = ArrayList()
    /**
     * Position 0 is painted red only on its first bind. Later binds leave the color the recycled
     * holder already had, until resetColor.
     */
    private var bFirstRun: Boolean = true

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.month_dialog_list_item, parent, false)
        val holder = ViewHolder(view)
        listView.add(holder)
        return holder
    }

    fun resetColor() {
        for ( h in listView) {
            // With a null context no color is applied.
            context?.resources?.getColor(R.color.trDialogItem)?.let { h.text1.setTextColor(it) }
        }
    }
    // binds the data to the TextView in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.text1.text = list[position]
        if ( position == 0) {
            // Сделать первую строку выделеной
            if ( bFirstRun) {
                context?.resources?.getColor(R.color.colorPrimaryRed)?.let { holder.text1.setTextColor(it) }
                bFirstRun = false
            }
        }
    }

    // total number of rows
    override fun getItemCount(): Int {
        return list.size
    }


    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var text1: TextView = itemView.findViewById(R.id.text1)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // adapterPosition is -1 (NO_POSITION) while the row is not laid out, and the listener
            // gets it unchanged.
            if (clickListener != null) clickListener!!.onItemClick(text1, adapterPosition)
        }
    }

    // convenience method for getting data at click position
    fun getItem(id: Int): String {
        return list[id]
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener) {
        this.clickListener = itemClickListener
    }

    // callback for item click events
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
