/*
 * Shows the first page of the profile pager. onCreateView only inflates the layout. Each onResume
 * refills the avatar, name, cc line and member type label from the profile property. The owner
 * must set profile before the fragment resumes; if it is still unset, onResume returns early and
 * the views keep their layout defaults.
 */
package com.garrorel.app.components.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garrorel.app.R
import com.garrorel.app.core.ScreenFragment
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Profile
import com.garrorel.app.models.enums.MemberType
import kotlinx.android.synthetic.main.fragment_profile_main.*

class ProfileMainFragment : ScreenFragment() {

    lateinit var profile: Profile

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_main, container, false)
    }

    override fun onResume() {
        super.onResume()
        if (!::profile.isInitialized) return

        if (profile.avatarBitmap != null) {
            screenProfileAvatar.setImageBitmap(profile.avatarBitmap)
        }

        // A null or whitespace-only middle name uses the two-part advisor_name string. Otherwise
        // the three names go on separate lines.
        if (profile.nameMiddle == null || profile.nameMiddle?.trim() == "") {
            name.text = getString(
                R.string.advisor_name,
                profile.nameFirst,
                profile.nameLast
            )
        } else {
            name.text = String.format(
                "%1s\n%2s\n%3s",
                profile.nameFirst,
                profile.nameMiddle,
                profile.nameLast
            )
        }
        ck.text = String.format(getString(R.string.profile_ck), profile.cc)

        typeProfile.apply {
            // Distributors show only the upper-cased rank short title, which may be null.
            // Consumers fall back to the type title when there is no rank title. All other types
            // show the type title.
            text = when (profile.type) {
                MemberType.DISTRIBUTOR -> profile.rank?.shortTitle?.toUpperCase()
                MemberType.CONSUMER -> {
                    profile.rank?.shortTitle?.toUpperCase() ?: profile.type.title
                }
                else -> profile.type.title
            }

            // A null title reaches the TextView as empty text, so the label is hidden in that
            // case.
            if (text.isNotEmpty()) visible()
            else gone()
        }

        if (profile.avatarBitmap != null) {
            screenProfileAvatar.setImageBitmap(profile.avatarBitmap)
        }
    }
}
