/*
 * Holds one list_item_auth row's image and two text views, looked up once so binding can fill them
 * directly.
 */
package com.garrorel.app.components.auth

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R

class AuthAccountHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
    val image: ImageView = itemView.findViewById(R.id.ivAva)
    val login: TextView = itemView.findViewById(R.id.tvName)
    val pass: TextView = itemView.findViewById(R.id.tvPassword)
}
