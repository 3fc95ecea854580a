/*
 * Page with a single call button that hands the phone number set by its controller to the dialer,
 * or shows a short notice when no number is known.
 */
package com.garrorel.app.components.support

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import com.garrorel.app.R
import com.garrorel.app.components.main.MainPage

class SupportCallPage : MainPage() {

    var phone = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.page_support_call, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isLight = false

        requireView().findViewById<FrameLayout>(R.id.btn_call).setOnClickListener {
            // The phone starts empty and stays so until the region arrives. ACTION_DIAL only fills
            // in the dialer, so the user still confirms the call.
            if (phone.isNotBlank()) {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
            } else {
                Toast.makeText(context, getString(R.string.text_for_no_phone_for_region), Toast.LENGTH_SHORT).show()
            }
        }

    }
}
