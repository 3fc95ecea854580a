/*
 * Pages through the given features in a ViewPager2, with adapter callbacks that step back or
 * forward one page within bounds. The id of every feature whose page is selected, including the
 * first, is recorded. When the screen is destroyed, each recorded id is sent as FeatureClosed so
 * the controller drops that feature. The features property must be set before the view is created,
 * since setupFeature reads it there.
 */
package com.garrorel.app.components.feature

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.FeatureResponse
import com.garrorel.app.utils.AppStorage

class FeatureScreen(val storage: AppStorage) : BaseScreen() {

    private lateinit var adapter: FeatureAdapter
    /**
     * A set, so a page visited several times yields one FeatureClosed; features with a null id are
     * never added.
     */
    private val watchedFeature = mutableSetOf<Int>()
    lateinit var features: List<FeatureResponse>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.screen_feature, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = FeatureAdapter(requireContext())

        setClosable(true)
        requireView().findViewById<ImageView>(R.id.close).setOnClickListener {
            closeSelf()
        }

        setupFeature()
    }

    private fun setupFeature() {
        // With an empty list the pager gets no adapter and no page is recorded.
        if (features.isNotEmpty()) {
            // The first callback moves back a page but stops at index 0. The second moves forward
            // but stops at the last index, so with 3 features it stays on page 2.
            adapter.setData(features, {
                val viewPager2 = requireView().findViewById<ViewPager2>(R.id.pager)
                val currentItem = viewPager2.currentItem
                if (currentItem > 0) {
                    requireView().findViewById<ViewPager2>(R.id.pager).setCurrentItem(currentItem - 1)
                }
            }, {
                val viewPager2 = requireView().findViewById<ViewPager2>(R.id.pager)
                val currentItem = viewPager2.currentItem
                if (currentItem < features.size - 1) {
                    requireView().findViewById<ViewPager2>(R.id.pager).setCurrentItem(currentItem + 1)
                }
            })
            requireView().findViewById<ViewPager2>(R.id.pager).registerOnPageChangeCallback(object :
                ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    features[position].id?.let {
                        watchedFeature.add(it)
                    }
                    super.onPageSelected(position)
                }
            })
            requireView().findViewById<ViewPager2>(R.id.pager).adapter = adapter
            // Keeps every page alive, so 3 features give a limit of 3.
            requireView().findViewById<ViewPager2>(R.id.pager).offscreenPageLimit = features.size
            // Records the first feature directly, so it is reported closed even if no page change
            // follows.
            features[0].id?.let {
                watchedFeature.add(it)
            }
            // Posted so it runs after the pager is laid out, and it jumps to page 0 without
            // animation.
            requireView().findViewById<ViewPager2>(R.id.pager).post {
                requireView().findViewById<ViewPager2>(R.id.pager).setCurrentItem(0, false)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only features whose page was shown are reported, so unseen features stay in the
        // controller's list.
        watchedFeature.forEach {
            eventManager.dispatch(FeatureEvents.FeatureClosed(it))
        }
        watchedFeature.clear()
    }
}
