/*
 * Shows up to four attached files in a RecyclerView, followed by an add slot while fewer than four
 * are attached. Files enter through addItem and leave through each row's remove button. Both
 * change the shared items list and then redraw the whole list. getItemCount and getItemViewType
 * decide which positions are file rows and which one is the add slot. onCreateViewHolder picks the
 * layout for each type, and onBindViewHolder fills file rows and forwards add-slot taps to the
 * listener.
 */
package com.garrorel.app.components.support

import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.garrorel.app.R
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.utils.FileUriInfo

class AttachedFilesAdapter(private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Backing list. An index here equals the adapter position of its file row, because the add
     * slot always comes last.
     */
    val items: ArrayList<FileUriInfo> = ArrayList()

    inner class ViewHolderItem(itemView: View) : ViewHolder(itemView) {

        val fileInfoContainer: LinearLayout
        val tvExtension: TextView
        val tvSize: TextView
        val image: ImageView
        val btnRemove: FrameLayout


        init {
            fileInfoContainer = itemView.findViewById<LinearLayout>(R.id.file_info_container)
            tvExtension = itemView.findViewById<TextView>(R.id.extension)
            tvSize = itemView.findViewById<TextView>(R.id.size)
            image = itemView.findViewById<ImageView>(R.id.image)

            btnRemove = itemView.findViewById<FrameLayout>(R.id.btn_remove)
        }

        // Images are decoded from their content URI and shown as a 100 by 100 bitmap, stretched to
        // that size whatever their aspect ratio. Other files show their extension and formatted
        // size instead. Each branch hides the other view because holders are reused across rows.
        fun bind(fileUriInfo: FileUriInfo, position: Int) {

            if (fileUriInfo.isImage) {
                fileInfoContainer.gone()
                image.visible()
                val bitmap = MediaStore.Images.Media.getBitmap(itemView.context.contentResolver, fileUriInfo.uri)
                image.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 100, 100, false))
            } else {
                image.gone()
                fileInfoContainer.visible()
                tvExtension.text = fileUriInfo.extension
                tvSize.text = fileUriInfo.formatSize()
            }

            // Removing a file shifts later files down one place and, once below the limit, brings
            // the add slot back.
            btnRemove.setOnClickListener {
                items.removeAt(position)
                notifyDataSetChanged()
            }
        }

    }

    inner class ViewHolderPlus(itemView: View) : ViewHolder(itemView) {
    }

    /**
     * At the limit the file is dropped without notice, yet the list is still redrawn.
     */
    fun addItem(fileUriInfo: FileUriInfo) {
        if (items.size < MAX_ITEMS)
            items.add(fileUriInfo)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // one extra slot for the "add file" item while below the limit
        if (items.size < MAX_ITEMS)
            return items.size + 1
        return items.size
    }

    /**
     * With 2 files the count is 3: positions 0 and 1 are files and position 2 is the add slot.
     * With 4 files there is no add slot, and positions 0 to 3 are all files.
     */
    override fun getItemViewType(position: Int): Int = if (items.size == MAX_ITEMS || position < items.size) ITEM_FILE else ITEM_ADD_FILE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context: Context = parent.context
        val inflater = LayoutInflater.from(context)

        // Any type other than ITEM_ADD_FILE gets the file layout, which the cast in
        // onBindViewHolder depends on.
        val viewHolder: ViewHolder =
            if (viewType != ITEM_ADD_FILE) {
            val view = inflater.inflate(R.layout.list_item_attach__file, parent, false)
            ViewHolderItem(view)
        } else {
            val view = inflater.inflate(R.layout.list_item_attach__plus, parent, false)
            ViewHolderPlus(view)
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (holder.itemViewType == ITEM_FILE)
            (holder as ViewHolderItem).bind(items[position], position)

        // This listener is set on the add slot only, and each tap is reported as an
        // add request.
        if (holder.itemViewType == ITEM_ADD_FILE) holder.itemView.setOnClickListener {
            onItemClickListener.onAddItemClicked()
            notifyDataSetChanged()
        }
    }

    companion object {

        const val ITEM_FILE = 0

        const val ITEM_ADD_FILE = 1

        const val MAX_ITEMS = 4

    }

    interface OnItemClickListener {
        fun onAddItemClicked()
    }


}
