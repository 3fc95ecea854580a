/*
 * Shows an office detail page holding either a photo or a map. The photo address travels through
 * the fragment arguments from newInstance to onCreate, and onViewCreated picks what to show from
 * it.
 */
package com.garrorel.app.components.offices.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.garrorel.app.R
import com.garrorel.app.extentions.setImageUrlWithGlide
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment

/**
 * Bundle key shared by newInstance, which writes the address, and onCreate, which reads it back.
 */
private const val PHOTO_URL = "PHOTO_URL"

class DetailViewFragment : Fragment(), OnMapReadyCallback {
    private var photoUrl: String? = null
    private var googleMap: GoogleMap? = null

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
    }

    companion object {
        fun newInstance(photoURL: String) =
            DetailViewFragment().apply {
                arguments = Bundle().apply {
                    putString(PHOTO_URL, photoURL)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments outlive fragment recreation, so the address is restored here each time;
        // onCreate runs before onViewCreated, which reads it.
        arguments?.let {
            photoUrl = it.getString(PHOTO_URL)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A non-empty address loads the photo; an empty one puts a fresh map fragment into
        // flDetailMap through the child fragment manager.
        if (photoUrl != "") {
            view.findViewById<ImageView>(R.id.ivImagePage).setImageUrlWithGlide(photoUrl!!)
        }else{
            childFragmentManager.beginTransaction().replace(R.id.flDetailMap, SupportMapFragment()).commit()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.office_fragment_detail_view, container, false)
    }
}
