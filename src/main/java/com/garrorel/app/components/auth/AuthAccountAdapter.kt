/*
 * Binds a list of ItemAuth entries to list_item_auth rows. A tap anywhere on a row, including its
 * image, login and pass views, goes to one lambda registered through
 * setOnAuthAccountClickListener.
 */
package com.garrorel.app.components.auth

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R

class AuthAccountAdapter(
        var items: List<ItemAuth>
) : RecyclerView.Adapter<AuthAccountHolder>() {

    /**
     * Null until a listener is set; taps before then do nothing.
     */
    private var onAuthAccountClickListener: OnAuthAccountClickListener? = null

    /**
     * Wraps the lambda in the interface, and calling this again replaces the previous listener.
     */
    fun setOnAuthAccountClickListener(body: (ItemAuth) -> Unit) {
        onAuthAccountClickListener = object : OnAuthAccountClickListener {
            override fun onAuthAccountClicked(item: ItemAuth) {
                body.invoke(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AuthAccountHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_item_auth, parent, false)
        return AuthAccountHolder(view)
    }

    override fun getItemCount(): Int = items.size

    fun getItem(position: Int): ItemAuth? {
        // Returns null only for an empty list; a position outside a non-empty list still throws.
        return if (itemCount > 0) items[position] else null
    }


    override fun onBindViewHolder(holder: AuthAccountHolder, pos: Int) {
        val item = items[pos]
        item.let {
            holder.image.setImageResource(it.image)
            holder.login.text = it.login
            holder.pass.text = it.pass

            // Each clickable view reports the same bound item.
            holder.image.setOnClickListener {
                onAuthAccountClickListener?.onAuthAccountClicked(item)
            }
            holder.login.setOnClickListener {
                onAuthAccountClickListener?.onAuthAccountClicked(item)
            }
            holder.pass.setOnClickListener {
                onAuthAccountClickListener?.onAuthAccountClicked(item)
            }
            holder.itemView.setOnClickListener {
                onAuthAccountClickListener?.onAuthAccountClicked(item)
            }
        }
    }
}
