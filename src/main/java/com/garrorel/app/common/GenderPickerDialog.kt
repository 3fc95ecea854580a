/*
 * Shows a two-item wheel for picking male or female, with a title that mirrors the highlighted
 * item. The selected property drives the views: its setter writes the title and the wheel
 * position. onViewCreated fills the wheel first and then reassigns selected, so the views match
 * the stored value. Confirming writes the wheel position back into selected before the screen
 * finishes.
 */
package com.garrorel.app.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.models.enums.Gender
import kotlinx.android.synthetic.main.dialog_gender_picker.*

class GenderPickerDialog : BaseScreen() {
    var selected: Gender = Gender.M
        set(value) {
            field = value
            safe {
                tvTitle.text = value.title
                // Positions follow the order of the wheel data list built in onViewCreated: male
                // at 0, female at 1.
                wheel.selectedItemPosition = when (selected) {
                    Gender.M -> 0
                    Gender.F -> 1
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_gender_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setClosable(true)

        wheel.data = listOf(
            resources.getString(R.string.gender_male),
            resources.getString(R.string.gender_female)
        )
        wheel.setOnItemSelectedListener { picker, _, position ->
            safe {
                tvTitle.text = "${picker.data[position]}"
            }
        }

        tvOk.setOnClickListener {
            // Any position other than 1 maps to M, so only the second item yields F.
            selected = if (wheel.currentItemPosition != 1) Gender.M else Gender.F
            finish()
        }
        tvCancel.setOnClickListener {
            closeSelf()
        }
        container.setOnClickListener {
            closeSelf()
        }

        // Reassigning re-runs the setter, which has to happen after the wheel data is set so that
        // position 0 or 1 exists.
        selected = selected
    }
}
