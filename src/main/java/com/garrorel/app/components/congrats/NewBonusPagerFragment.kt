/*
 * Shows a horizontally swiped run of bonus pages that seems to wrap around, with a dot indicator
 * following the real page. instance() stores the page count in the arguments. onViewCreated reads
 * that count back to build the adapter, size the indicator and map each selected virtual position
 * to a real index. The listener is attached before the start item is set, so the initial selection
 * can reach the indicator too.
 */
package com.garrorel.app.components.congrats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.garrorel.app.R
import com.garrorel.app.components.congrats.adapters.NewBonusPagerAdapter
import com.garrorel.app.views.CircleIndicatorView

class NewBonusPagerFragment : Fragment() {
    companion object {
        val NUM_OF_PAGES = "NUM_OF_PAGES"
        /**
         * The count must be above zero, because it is the modulo divisor in the page listener and
         * in the adapter.
         */
        fun instance(numOfPages: Int): NewBonusPagerFragment {
            val fragment = NewBonusPagerFragment()
            val bundle = Bundle()
            bundle.putInt(NUM_OF_PAGES, numOfPages)
            fragment.arguments = bundle
            return fragment
        }
    }
    var pagerAdapter: NewBonusPagerAdapter? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_bonus_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is built on the child fragment manager, so the page fragments belong to this
        // fragment; arguments!! assumes instance() created it.
        pagerAdapter = NewBonusPagerAdapter(
            childFragmentManager,
            arguments!!.getInt(
                NUM_OF_PAGES
            )
        )
        val circleIndicatorView: CircleIndicatorView =
            requireView().findViewById(R.id.pagerIndicator)
        circleIndicatorView.setPageIndicators(arguments!!.getInt(NUM_OF_PAGES))
        val pager = requireView().findViewById<ViewPager>(R.id.pager)
        pager.adapter = pagerAdapter

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // With 3 pages, virtual position 748 gives 748 % 3 = 1, the second dot; the start
                // item 3 × 249 = 747 maps to 0, the first dot.
                val pos = position % arguments!!.getInt(NUM_OF_PAGES)
                requireView().findViewById<CircleIndicatorView>(R.id.pagerIndicator)
                    .setCurrentPage(pos)
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
        // Start in the middle of the large virtual page range so the pager can be swiped both ways
        pager.currentItem = arguments!!.getInt(NUM_OF_PAGES) * 249

    }

}
