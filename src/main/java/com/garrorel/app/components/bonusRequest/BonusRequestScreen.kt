/*
 * Shows a bonus request page that switches between a request group and a result group. Once the
 * view is created the request group is shown. The request button sends a backend report with the
 * stored mobile access token, and a successful reply swaps to the result group. A failed reply is
 * turned into a server error event instead. Both the result button and the back image leave the
 * screen.
 */
package com.garrorel.app.components.bonusRequest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import com.garrorel.app.R
import com.garrorel.app.components.errors.ErrorType
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.DataScreen
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.BackendError

class BonusRequestScreen : DataScreen() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.page_bonus_request, container, false)
    }

    private fun showRequest() {
        requireView().findViewById<LinearLayout>(R.id.requestGroup).visible()
        requireView().findViewById<LinearLayout>(R.id.resultGroup).invisible()
    }

    private fun showResult() {
        requireView().findViewById<LinearLayout>(R.id.requestGroup).invisible()
        requireView().findViewById<LinearLayout>(R.id.resultGroup).visible()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)

        requireView().findViewById<Button>(R.id.requestAction).setOnClickListener {
            onRequest()
        }

        requireView().findViewById<Button>(R.id.resultAction).setOnClickListener {
            back()
        }

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            back()
        }

        // Starts in the request state, so the result group stays hidden until a report succeeds.
        showRequest()

    }

    private fun onRequest() =
        async(backend.bonuses.report(storage.mobileAccessToken), {
            // On failure the reply's code and status are wrapped in a BackendError with a fixed
            // 200 and an empty list, and dispatched with a null last argument.
            when (it.success) {
                true -> showResult()
                else -> eventManager.dispatch(CoreEvents.Error(
                    ErrorType.SERVER,
                    BackendError(200, it.code, it.status, emptyList()),
                    null
                ))
            }
        })
}
