/*
 * Congratulation screen that shows a fixed top image and the name of a rank passed in through
 * instance(), which stores the name in the arguments under RANK_NAME.
 */
package com.garrorel.app.components.congrats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.extentions.setImageResWithGlide

class NewRankFragment : BaseScreen() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_new_rank, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.ivTopImage).setImageResWithGlide(R.drawable.master_photo)
        // arguments!! throws if the fragment was not built by instance(); a missing key yields
        // null, which the TextView shows as empty text.
        requireView().findViewById<TextView>(R.id.tvRankName).text = arguments!!.getString(RANK_NAME)

    }

    companion object {
        val RANK_NAME = "RANK_NAME"
        fun instance(rank: String): NewRankFragment {
            val fragment = NewRankFragment()
            val bundle = Bundle()
            bundle.putString(RANK_NAME, rank)
            fragment.arguments = bundle
            return fragment
        }
    }
}
