/*
 * Feeds a promo slider: for each position it creates a new CatalogPromoFragment that receives the
 * slide at that index and the shared click callback.
 */
package com.garrorel.app.components.catalog

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.garrorel.app.components.catalog.slider.Slide

import java.util.ArrayList

class CatalogPromoAdapter(var fragmentManager: FragmentManager,

												  var onClick: (Slide) -> Unit)
	: FragmentStatePagerAdapter(fragmentManager) {

	/**
	 * getCount reads this list's size, so the pager only sees changes after it is told the data
	 * changed.
	 */
	var slides: ArrayList<Slide> = arrayListOf()

	override fun getItem(position: Int): Fragment {
		val fragment = CatalogPromoFragment()
		val slide = slides[position]
		fragment.slide = slide
		fragment.click = onClick
		return fragment
	}

	override fun getCount(): Int = slides.size
}
