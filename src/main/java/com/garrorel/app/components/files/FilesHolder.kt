/*
 * Binds one backend file section to a recycler row. A section with a content type is drawn as a
 * file, with its name, an optional preview image, the modification date and the size. A section
 * without one is drawn as a folder, with its file count and a folder icon. Clicking the row hands
 * the section to the supplied callback. Equality and hash code follow the wrapped section, so the
 * adapter treats items over equal sections as the same item.
 */
package com.garrorel.app.components.files

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrorel.app.R
import com.garrorel.app.backend.BackendFiles
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class FilesHolder(val data: BackendFiles.Section, val onClick: (data: BackendFiles.Section) -> Unit) :
    AbstractFlexibleItem<FilesHolder.ViewHolder>() {

    override fun getLayoutRes() = R.layout.holder_media

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>) =
        ViewHolder(view, adapter)

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        holder.itemView.apply {
            // The listener is set again on every bind, so a recycled view reports this item's
            // section and not the one it showed before.
            setOnClickListener { onClick(data) }
            // Sections without a content type are folders
            if (data.contentType != null) {
                // With neither size nor date, the name goes into the fileName view; otherwise it
                // goes into the name view. Either way the other view is hidden.
                if (data.size == null && data.lastModified == null) {
                    findViewById<TextView>(R.id.fileName).text = data.name
                    findViewById<TextView>(R.id.fileName).visible()
                    findViewById<TextView>(R.id.name).gone()
                } else {
                    findViewById<TextView>(R.id.name).text = data.name
                    findViewById<TextView>(R.id.name).visible()
                    findViewById<TextView>(R.id.fileName).gone()
                }

                // A preview string is parsed as a URI and loaded by Glide, which caches both the
                // source and the resized image on disk.
                data.preview?.let {
                    Glide.with(context)
                        .load(Uri.parse(it))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(findViewById<ImageView>(R.id.image))
                } ?: run {
                    // Clearing the request and the drawable keeps a recycled row from showing
                    // another item's image or receiving a late load.
                    Glide.with(context).clear(findViewById<ImageView>(R.id.image))
                    findViewById<ImageView>(R.id.image).setImageDrawable(null)
                }

                // A null date and an empty date both hide the view.
                if (data.lastModified.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.lastModifiedDate).gone()
                } else {
                    findViewById<TextView>(R.id.lastModifiedDate).text = data.lastModified
                    findViewById<TextView>(R.id.lastModifiedDate).visible()
                }

                if (data.size.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.size).gone()
                } else {
                    findViewById<TextView>(R.id.size).text = data.size
                    findViewById<TextView>(R.id.size).visible()
                }
            } else {
                // Folder rows reuse the size view for the file count. They hide fileName and the
                // date explicitly, which undoes any file layout left on a recycled view.
                findViewById<TextView>(R.id.name).text = data.name
                findViewById<TextView>(R.id.size).text = data.amountOfFiles
                findViewById<TextView>(R.id.size).visible()
                findViewById<TextView>(R.id.name).visible()
                findViewById<TextView>(R.id.fileName).gone()
                findViewById<TextView>(R.id.lastModifiedDate).gone()
                Glide.with(context).clear(findViewById<ImageView>(R.id.image))
                findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_folder)
            }
        }
    }

    // Items are considered equal when they wrap equal sections
    override fun equals(other: Any?) = other is FilesHolder && other.data == data
    /**
     * Holders over equal sections have equal hash codes.
     */
    override fun hashCode() = data.hashCode()

    class ViewHolder(view: View, adapter: FlexibleAdapter<out IFlexible<*>>) :
        FlexibleViewHolder(view, adapter)
}
