/*
 * Wraps the inflated switch_view layout, which holds a row container, a switch, a title and two
 * progress bars. A tap on the container hands the switch to toggleSwitch and then calls the
 * switch's own click listener, so a listener set through setOnClickSwitch runs for taps on the row
 * as well as on the switch. startLoad turns off clicks on both and passes the checked state to the
 * two progress bars. stopLoad turns clicks back on and hides both bars. The methods look views up
 * with findViewById on each call, so they rely on the layout that every constructor inflates
 * first.
 */
package com.garrorel.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.garrorel.app.R
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.toggleSwitch
import com.garrorel.app.extentions.toggleVisibilityWithGone

class SwitchView : ConstraintLayout {

    constructor(context: Context) : super(context) {
        // Inflation must come before the listener is wired, because findViewById only finds
        // switchContainer once the layout is attached to this view.
        View.inflate(context, R.layout.switch_view, this)

        findViewById<ConstraintLayout>(R.id.switchContainer).setOnClickListener {
            val switch = findViewById<Switch>(R.id.switchItem)
            toggleSwitch(switch)
            // callOnClick invokes the listener given to setOnClickSwitch, so a row tap reaches the
            // same handler as a direct tap on the switch.
            switch.callOnClick()
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.switch_view, this)

        findViewById<ConstraintLayout>(R.id.switchContainer).setOnClickListener {
            val switch = findViewById<Switch>(R.id.switchItem)
            toggleSwitch(switch)
            switch.callOnClick()
        }

        attrs?.let {
            // Runs after inflation because setTitle looks up switchTitle inside the inflated
            // layout.
            this.resolveAttrs(it)
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        View.inflate(context, R.layout.switch_view, this)

        findViewById<ConstraintLayout>(R.id.switchContainer).setOnClickListener {
            val switch = findViewById<Switch>(R.id.switchItem)
            toggleSwitch(switch)
            switch.callOnClick()
        }

        attrs?.let {
            this.resolveAttrs(it)
        }
    }

    private fun resolveAttrs(attrs: AttributeSet) {
        val attrsList = context.obtainStyledAttributes(attrs, R.styleable.SwitchView)

        // first attribute of the SwitchView styleable is the title
        attrsList.getString(0)?.let {
            // getString gives null when no title attribute is set, and then the layout's own title
            // text is left as it is.
            setTitle(it)
        }

        // The TypedArray from obtainStyledAttributes must be recycled once it has been read.
        attrsList.recycle()
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.switchTitle).text = title
    }

    fun setOnClickSwitch(onClickListener: OnClickListener) {
        findViewById<Switch>(R.id.switchItem).setOnClickListener(onClickListener)
    }

    fun startLoad() {
        findViewById<Switch>(R.id.switchItem).isClickable = false
        findViewById<ConstraintLayout>(R.id.switchContainer).isClickable = false
        // progressBarOn gets the checked flag and progressBarOff gets its negation, so the two
        // bars always receive opposite flags.
        findViewById<ProgressBar>(R.id.progressBarOn).toggleVisibilityWithGone(findViewById<Switch>(R.id.switchItem).isChecked)
        findViewById<ProgressBar>(R.id.progressBarOff).toggleVisibilityWithGone(!findViewById<Switch>(R.id.switchItem).isChecked)
    }

    fun stopLoad() {
        findViewById<Switch>(R.id.switchItem).isClickable = true
        findViewById<ConstraintLayout>(R.id.switchContainer).isClickable = true
        // Both bars are hidden whichever one startLoad showed.
        findViewById<ProgressBar>(R.id.progressBarOn).gone()
        findViewById<ProgressBar>(R.id.progressBarOff).gone()
    }

    val isSwitchChecked: Boolean
        get() = findViewById<Switch>(R.id.switchItem).isChecked

    fun setItemChecked(isChecked: Boolean) {
        findViewById<Switch>(R.id.switchItem).isChecked = isChecked
    }

}
