/*
 * Displays one alert from fields that are set before its view is created. It removes itself after
 * either button is tapped or, when closable, after a tap on the container.
 */
package com.garrorel.app.components.alerts

import android.animation.LayoutTransition
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.extentions.visible
import com.garrorel.app.utils.StringFormatter
import kotlinx.android.synthetic.main.screen_alert.view.*

class AlertScreen : BaseScreen() {

    var title = ""
    var message = ""
    var positiveButton = ""
    var negativeButton = ""
    var action: (() -> Unit)? = null
    var negativeAction: (() -> Unit)? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? =
            inflater.inflate(R.layout.screen_alert, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val formatter = StringFormatter(view.context)

        view.container.layoutTransition = LayoutTransition()

        // isClosable is read only here, so changing it after the view exists does not add or
        // remove this listener.
        if (isClosable) view.container.setOnClickListener { close() }
        view.tvOk.setOnClickListener {
            action?.invoke()
            close()
        }
        view.tvNegative.setOnClickListener {
            negativeAction?.invoke()
            close()
        }
        // The negative button is made visible only when there is a negative action.
        if (negativeAction != null) view.tvNegative.visible()

        view.tvTitle.text = title
        // Only the message goes through StringFormatter; the title and button labels are shown as
        // given.
        view.tvMessage.text = formatter.formatString(message)
        view.tvOk.text = positiveButton
        view.tvNegative.text = negativeButton
    }

    fun close() {
        // CloseAlert is sent so AlertController clears its open flag. If fragmentManager is null,
        // the event is still sent but nothing is removed.
        eventManager.dispatch(CoreEvents.CloseAlert())
        fragmentManager?.beginTransaction()?.remove(this)?.commit()
    }

}
