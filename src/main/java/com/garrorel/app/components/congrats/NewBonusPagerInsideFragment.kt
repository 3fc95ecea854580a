/*
 * Renders one page of the bonus pager: a top image, a title showing the page's one-based number,
 * and a link line tinted in the primary green. instance() puts the zero-based page index in the
 * arguments. onViewCreated reads that index with requireArguments(), which throws if the fragment
 * was created without arguments.
 */
package com.garrorel.app.components.congrats

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.garrorel.app.R
import com.garrorel.app.extentions.setImageResWithGlide

class NewBonusPagerInsideFragment : Fragment() {
    companion object {
        val PAGE_NUMBER = "PAGE_NUMBER"
        fun instance(pageNumber: Int): NewBonusPagerInsideFragment {
            val fragment = NewBonusPagerInsideFragment()
            val bundle = Bundle()
            bundle.putInt(PAGE_NUMBER, pageNumber)
            fragment.arguments = bundle
            return fragment
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_bonus_pager_inside, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val image = requireView().findViewById<ImageView>(R.id.ivTopImage)
        image.setImageResWithGlide(R.drawable.new_bonus_photo)

        val tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
        // Index 0 displays as "1". The adapter passes position % count, so the title stays within
        // 1..count however far the pager is swiped.
        tvTitle.text = (requireArguments().getInt(PAGE_NUMBER) + 1).toString()

        val textView = requireView().findViewById<TextView>(R.id.tvLink)
        val spans = SpannableString(getString(R.string.fragment_new_bonus_about))

        // The span covers the whole string, from 0 to its length. onClick does nothing, so the
        // span only changes how the text is drawn.
        spans.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                val tv = requireView().findViewById<TextView>(R.id.tvLink)
                // Calling super first keeps the default link styling, such as the underline, and
                // this line then replaces only its color.
                ds.color=ContextCompat.getColor(tv.context, R.color.colorPrimaryGreen)
            }
            override fun onClick(widget: View) {}
        }, 0, getString(R.string.fragment_new_bonus_about).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        textView.text=spans

    }


}
