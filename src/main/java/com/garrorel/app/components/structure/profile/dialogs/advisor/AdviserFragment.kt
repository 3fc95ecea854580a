/*
 * A fragment whose view starts hidden; open and close show and hide it, both through safe.
 * populate fills the advisor_name string with first and last names and sets the invitation date
 * text.
 */
package com.garrorel.app.components.structure.profile.dialogs.advisor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garrorel.app.R
import com.garrorel.app.core.ScreenFragment
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible

class AdviserFragment : ScreenFragment(){
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.advisor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hidden until open is called.
        view.gone()
        // Click is consumed without any action
        requireView().findViewById<ImageView>(R.id.showAdvisor).setOnClickListener { }
    }

    fun open() = safe { requireView().visible() }

    /**
     * Unlike open and close, this is not wrapped in safe, so calling it when no view exists makes
     * requireView throw.
     */
    fun populate(nameFirst: String,nameLast: String, date: String) {
        requireView().findViewById<TextView>(R.id.username).text = getString(R.string.advisor_name, nameFirst, nameLast)
        requireView().findViewById<TextView>(R.id.invitationDate).text = date
    }
    fun close() = safe { requireView().gone() }
}
