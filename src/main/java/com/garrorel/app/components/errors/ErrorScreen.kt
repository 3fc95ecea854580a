/*
 * Shows an error page with a retry button. onViewCreated picks the title, description and button
 * text from errorType. Pressing the button runs every queued command in order and then closes the
 * screen. ErrorController appends to commands and sets errorType before opening the screen.
 */
package com.garrorel.app.components.errors

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.utils.AppStorage

class ErrorScreen(val storage: AppStorage) : BaseScreen() {

    var commands: MutableList<(() -> Unit)?> = mutableListOf()
    /**
     * Must be set before the view is created; reading it unset in onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var errorType: ErrorType

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.screen_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setClosable(true)

        // Types other than these three keep the text defined in the layout.
        when (errorType) {
            ErrorType.NETWORK -> {
                getView()!!.findViewById<TextView>(R.id.title).setText(R.string.network_error_title)
                getView()!!.findViewById<TextView>(R.id.description).setText(R.string.network_error_description)
                getView()!!.findViewById<Button>(R.id.btnUpdate).setText(R.string.network_error_button_text)
            }
            ErrorType.NETWORK_TIMEOUT -> {
                getView()!!.findViewById<TextView>(R.id.title).setText(R.string.network_error_title)
                getView()!!.findViewById<TextView>(R.id.description).setText(R.string.network_error_description)
                getView()!!.findViewById<Button>(R.id.btnUpdate).setText(R.string.network_error_button_text)
            }
            ErrorType.INTERNAL_SERVER -> {
                getView()!!.findViewById<TextView>(R.id.title).setText(R.string.server_error_title)
                getView()!!.findViewById<TextView>(R.id.description).setText(R.string.server_error_description)
                getView()!!.findViewById<Button>(R.id.btnUpdate).setText(R.string.server_error_button_text)
            }
            else -> {}
        }

        // Retry every pending command, then close the screen
        getView()!!.findViewById<Button>(R.id.btnUpdate).setOnClickListener {
            // Each command runs before it is removed from the head, and null entries are skipped
            // by ?.invoke but still removed. The size is checked on every pass, so commands added
            // while one runs are drained too. With two queued retries, the first runs and is
            // removed, then the second.
            while(commands.isNotEmpty()) {
                commands[0]?.invoke()
                commands.removeAt(0)
            }
            if (commands.isEmpty()) closeSelf()
        }
    }
}
