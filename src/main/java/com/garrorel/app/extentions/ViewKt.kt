/*
 * Extension helpers for Android views, plus a few top-level wrappers. They cover visibility and
 * layout size, margins, keyboard control, Glide image loading, styled bonus text, a live
 * phone-number mask, RecyclerView snapping, hit-testing inside a ViewGroup, order status and date
 * display, and sharing text. Most helpers stand alone. The one shared piece of state is
 * KeyboardSettings.hideKeyboardState, which every hideKeyboard overload checks before acting; the
 * Fragment overload then delegates to the Context overload.
 */
package com.garrorel.app.extentions

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.format.DateFormat
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.models.enums.Month
import com.garrorel.app.models.enums.OrderStatus
import com.garrorel.app.utils.MyTypefaceSpan
import com.garrorel.app.views.OnSnapPositionChangeListener
import com.garrorel.app.views.SnapOnScrollListener
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Runs f exactly once, on the first layout pass where the view has both a nonzero width and a
 * nonzero height. Passes that report a zero size are ignored, and the listener stays registered
 * until a sized pass arrives.
 */
inline fun <T : View> T.afterMeasured(crossinline f: T.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (measuredWidth > 0 && measuredHeight > 0) {
                // The listener is removed before f runs, so a layout pass that f itself triggers
                // does not call this listener again.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}

/**
 * Unlike afterMeasured, this never unregisters. f therefore runs on every later layout pass in
 * which the view has a nonzero size.
 */
inline fun <T : View> T.onMeasured(crossinline f: T.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (measuredWidth > 0 && measuredHeight > 0) {
                f()
            }
        }
    })
}

/**
 * Animates from the current measured width to the target width, in pixels, using the animator's
 * default duration. Each frame writes the value through layoutWidth, which requests a new layout;
 * for example, a width of 100 growing to 300 produces rising integers from 100 to 300.
 */
fun View.animateWidth(width: Int) {
    ValueAnimator.ofInt(measuredWidth, width).apply {
        addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator?) {
                // animatedValue holds an Int because the animator was built with ofInt.
                layoutWidth = valueAnimator?.animatedValue as Int
            }
        })
    }.start()
}

var View.layoutWidth: Int
    get() = layoutParams.width
    set(value) {
        // Assigning layoutParams back, instead of only changing width, makes the view request a
        // layout so the new size takes effect. The view must already have layout params.
        layoutParams = layoutParams.apply { width = value }
    }

var View.layoutHeight: Int
    get() = layoutParams.height
    set(value) {
        layoutParams = layoutParams.apply { height = value }
    }

/**
 * True only for VISIBLE; INVISIBLE and GONE both give false.
 */
inline val View.isVisible: Boolean get() = visibility == View.VISIBLE

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

/**
 * An extension View.visible() compiles to a static visible(View) method, so these wrappers need
 * distinct JVM names to avoid a signature clash.
 */
@JvmName("visibleView")
fun visible(view: View) = view.visible()

@JvmName("invisibleView")
fun invisible(view: View) = view.invisible()

@JvmName("goneView")
fun gone(view: View) = view.gone()

/**
 * Used infix, as in view toggleVisibilityWithGone flag. false removes the view from layout,
 * whereas toggleVisibility hides it but keeps its space.
 */
infix fun View.toggleVisibilityWithGone(show: Boolean) {
    if(show) visible() else gone()
}

infix fun View.toggleVisibility(show: Boolean) {
    if(show) visible() else invisible()
}

/**
 * Extension method to set margins for a view.
 *
 * It cannot be guaranteed that [View.setLayoutParams] accepts null so setting new layout
 * parameters only if original are [ViewGroup.MarginLayoutParams]
 */

fun View.setMargins(
    left: Int? = null,
    top: Int? = null,
    right: Int? = null,
    bottom: Int? = null
) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
        // A null argument keeps the current margin. left and right map to the start and end
        // margins, so in right-to-left layouts left is applied on the right side.
        marginStart = left ?: marginStart
        marginEnd = right ?: marginEnd
        topMargin = top ?: topMargin
        bottomMargin = bottom ?: bottomMargin
        // Reassigning the same params object triggers a relayout so the new margins apply.
        layoutParams = this
    }
}

/**
 * Tints both the absolute (left, top, right, bottom) and the relative (start, top, end, bottom)
 * compound drawable sets, skipping empty slots. SRC_ATOP keeps each drawable's alpha shape and
 * replaces its color.
 */
fun TextView.compoundTint(color: Int) {
    compoundDrawables.forEach { it?.colorFilter =
        PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP) }
    compoundDrawablesRelative.forEach { it?.colorFilter =
        PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP) }
}

/**
 * Creates a SpanWithChildren, runs init with it as the receiver and returns it.
 */
fun spannable(init: SpanWithChildren.() -> Unit): SpanWithChildren {
    val builder = SpanWithChildren()
    builder.init()
    return builder
}

/**
 * Does nothing when the flag is off or the fragment has no activity. The fragment's view must not
 * be null at this point.
 */
fun Fragment.hideKeyboard() {
    val activity = this.activity
    if (KeyboardSettings.hideKeyboardState && activity!=null)
        activity.hideKeyboard(this.view!!)
}

/**
 * Hides the soft keyboard for the window that the given view is attached to. The flags argument 0
 * requests no extra behaviour.
 */
fun Context.hideKeyboard(view: View) {
    if (KeyboardSettings.hideKeyboardState) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

/**
 * Uses the decor view's window token, so it works no matter which view holds focus.
 */
fun AppCompatActivity.hideKeyboard() {
    if (KeyboardSettings.hideKeyboardState)
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(this@hideKeyboard.window.decorView.windowToken, 0)
}

/**
 * Asks the input method to show only if this view actually took focus. SHOW_IMPLICIT marks the
 * request as implicit, so the system may decline it.
 */
fun View.showSoftKeyboard() {
    if (requestFocus()) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}

/**
 * Looks up a resource id by name and type in the app's own package; getIdentifier returns 0 when
 * no such resource exists.
 */
fun View.getResByIdentifier(name: String, defType: String): Int {
    val resources = context.resources
    return resources.getIdentifier(name, defType, context.packageName);
}

/**
 * Copies the layout's current constraints, changes the percent width of child id and applies the
 * set back. The percent is clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.
 */
fun ConstraintLayout.setWidthPercent(id: Int, percent: Float) {
    val constraintSet = ConstraintSet()
    constraintSet.clone(this)
    constraintSet.constrainPercentWidth(id, percent.coerceIn(0f, 1f))
    constraintSet.applyTo(this)
}

/**
 * Any exception thrown while building or starting the Glide request is caught and ignored.
 */
fun ImageView.setImageResWithGlide(res: Int) {
    try {
        Glide.with(this)
            .load(res)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(this)
    } catch (e: Exception) {

    }

}

/**
 * Same as setImageResWithGlide, but decodes at the resource's original size in ARGB_8888 and
 * scales it with fitCenter.
 */
fun ImageView.setImageResWithGlideEx(res: Int) {
    try {
        Glide.with(this)
            .load(res)
            .apply(RequestOptions()
                .fitCenter()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .override(Target.SIZE_ORIGINAL)
            ).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(this)
    } catch (e: Exception) {

    }

}

fun ImageView.setImageUrlWithGlide(
    url: String, onFail: (() -> Unit)? = null,
    onSuccess: ((drawable: Drawable) -> Unit)? = null
) {
    try {

        // The later diskCacheStrategy(AUTOMATIC) call replaces the NONE set in the applied
        // options, because later options on a Glide request override earlier ones.
        Glide.with(this)
            .load(url)
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate())
            .addListener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    onFail?.invoke()
                    // Returning false lets Glide carry on with its normal failure handling; onFail
                    // only observes the failure.
                    return false
                }

                override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>?,
                                             dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    onSuccess?.invoke(resource)
                    // Returning false lets Glide still place the drawable into this ImageView
                    // after onSuccess runs.
                    return false
                }
            })
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(this)
    } catch (e: Exception) {

    }
}

/**
 * Formats the string resource with name and value, then styles each at its first occurrence in the
 * result. Both get the semibold font and value is also underlined. If name's text also appears
 * earlier in the template, that earlier occurrence is the one styled.
 */
fun TextView.setBonusWhatIsRequiredText(name: String, value: String) {
    val font = Typeface.create(ResourcesCompat.getFont(context, R.font.montserrat_semi_bold), Typeface.NORMAL)
    val spannableText = SpannableString(CoralApp.instance.getString(R.string.text_for_bonus, name, value))
    val nameStartIndex = spannableText.indexOf(name)
    val valueStartIndex = spannableText.indexOf(value)
    spannableText.setSpan(MyTypefaceSpan("", font), nameStartIndex, nameStartIndex + name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    // EXCLUSIVE_INCLUSIVE lets text inserted right after value inherit the font, while the
    // underline span stays exclusive at both ends.
    spannableText.setSpan(MyTypefaceSpan("", font), valueStartIndex, valueStartIndex + value.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
    spannableText.setSpan(UnderlineSpan(), valueStartIndex, valueStartIndex + value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    text = spannableText
}

fun TextView.setExtrabonusBottomText(nameInGenitive: String, value: Int) {
    val spannableText = SpannableString(CoralApp.instance.getString(R.string.text_for_extrabonus_bottom, nameInGenitive, value))
    // The no-op onClick makes this span purely visual. super.updateDrawState applies
    // ClickableSpan's default underline and link color, and the override then replaces the color
    // with green.
    val clickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {}

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = ContextCompat.getColor(context, R.color.colorPrimaryGreen)
        }
    }
    val nameInGenitiveStartIndex = spannableText.indexOf(nameInGenitive)
    spannableText.setSpan(clickableSpan, nameInGenitiveStartIndex, nameInGenitiveStartIndex + nameInGenitive.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    text = spannableText
}

/**
 * Passes the whole current text to body after each change is applied. Every call adds another
 * watcher, so calling this twice makes body run twice per change.
 */
fun EditText.doOnTextChanged(body: (CharSequence) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            body.invoke(s)
        }
        override fun afterTextChanged(s: Editable?) {}
    })
}

/**
 * Returns the adapter position of the view the helper would snap to now. It returns NO_POSITION
 * (-1) when there is no layout manager or no snap view, for example when the list is empty.
 */
fun PagerSnapHelper.getSnapPosition(recyclerView: RecyclerView): Int {
    val layoutManager = recyclerView.layoutManager ?: return RecyclerView.NO_POSITION
    val snapView = findSnapView(layoutManager) ?: return RecyclerView.NO_POSITION
    return layoutManager.getPosition(snapView)
}

fun RecyclerView.attachSnapHelperWithListener(
    snapHelper: PagerSnapHelper,
    onSnapPositionChangeListener: OnSnapPositionChangeListener,
    behavior: SnapOnScrollListener.Behavior = SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL
) {
    // The helper is attached to this RecyclerView before the scroll listener that reports its snap
    // position is added. Each call adds one more scroll listener.
    snapHelper.attachToRecyclerView(this)

    val snapOnScrollListener = SnapOnScrollListener(snapHelper, onSnapPositionChangeListener, behavior)
    addOnScrollListener(snapOnScrollListener)
}

/**
 * On every edit, this reformats the whole text with toPhone and rebuilds the cursor so it follows
 * the same number of phone characters as before. skipFormatting stops the setText call below from
 * re-entering the formatting.
 */
fun EditText.enablePhoneMask() {
    addTextChangedListener(
        object : TextWatcher {

            private var skipFormatting: Boolean = false

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (skipFormatting) return

                val raw: String = this@enablePhoneMask.text.toString()
                val formatted = raw.toPhone()
                // Starts from the index of the character just before the cursor. If the cursor is
                // at 0, this is -1 and the loop below does not run.
                var cursorPosition = this@enablePhoneMask.selectionStart - 1

                // Walks back past separator characters to the nearest phone character and puts the
                // cursor just after it. For raw "+7 (" with the cursor at 4, '(' and the space are
                // skipped and the cursor becomes 2, just after '7'.
                for (i in (0..cursorPosition).reversed()) {
                    val char = raw.getOrNull(i)?.takeIf { PhoneNumberUtils.isNonSeparator(it) }
                    if (char != null) {
                        cursorPosition = i + 1
                        break
                    }
                }
                if (cursorPosition > 0) {
                    val rawBeforeCursor = raw.substring(0 until cursorPosition)
                    val cleanBeforeCursor =
                        rawBeforeCursor.clearNonPhoneChars()
                    // The number of phone characters before the cursor in the raw text, after
                    // clearNonPhoneChars.
                    val realDigitsToSkip = cleanBeforeCursor.length
                    var skippedDigits = 0
                    // Place the cursor after the same number of phone characters in the formatted text
                    for ((index, char) in formatted.withIndex()) {
                        if (PhoneNumberUtils.isNonSeparator(char)) skippedDigits++

                        if (skippedDigits >= realDigitsToSkip) {
                            // For instance, with 2 characters to skip and formatted text "+7 (9",
                            // the counter reaches 2 at '7', index 1, so the cursor goes to 2. If
                            // formatted text runs out first, cursorPosition keeps its earlier
                            // value.
                            cursorPosition = index + 1
                            break
                        }
                    }
                }

                // Set around setText so the onTextChanged call it causes returns at once.
                skipFormatting = true
                setText(formatted)
                try {
                    // Clamped to the formatted length. A RuntimeException from setSelection is
                    // caught and ignored.
                    setSelection(cursorPosition.coerceIn(0..formatted.length))
                } catch (e: RuntimeException) {

                }
                skipFormatting = false
            }

            override fun afterTextChanged(s: Editable?) = Unit
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) =
                Unit
        }
    )
}

fun toggleSwitch(switch: Switch) {
    // Always flips the state, so any checked-change listener fires.
    switch.isChecked = !switch.isChecked
}

fun ViewGroup.findViewAt(x: Int, y: Int): View? { // Find View at x and y. Views found inside nested ViewGroups must be View.VISIBLE
    var foundView: View? = null
    // Children are tried in index order and the first hit wins. With overlapping siblings, the
    // earliest-added one is returned rather than the one drawn on top.
    for (i in 0..childCount) {
        val v = getChildAt(i)
        // Groups are searched recursively, and the group's own bounds are not checked. x and y are
        // shifted into each group's coordinates, since each leaf's bounds are in its own parent's coordinates.
        if (v is ViewGroup) {
            // Example: a group with left 50, top 20 and no scroll turns the point (60, 30) into
            // (10, 10) in its own coordinates.
            val view = v.findViewAt(x - v.left + v.scrollX, y - v.top + v.scrollY)
            val found = view != null && view.visibility == View.VISIBLE
            if (found) {
                foundView = view
                break
            }
        } else if (v is View) {
            if (Rect(v.left, v.top, v.right, v.bottom).contains(x, y)) {
                foundView = v
                break
            }
        }
    }
    return foundView
}

/**
 * Maps a status name to a label, text color and background; PAID and SHIPPED share the purple
 * style. An unmatched status leaves the existing text and styling untouched, which matters when
 * the view is recycled.
 */
fun TextView.setOrderStatus(status: String) {
    if (status == OrderStatus.DELIVERED.statusName) {
        text = resources.getString(R.string.order_status_delivered)
        setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryGreen2))
        setBackgroundResource(R.drawable.bg_order_status_green)
    } else if (status == OrderStatus.PAID.statusName) {
        text = resources.getString(R.string.order_status_paid)
        setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryPurple))
        setBackgroundResource(R.drawable.bg_order_status_purple)
    } else if (status == OrderStatus.CANCELED.statusName) {
        text = resources.getString(R.string.order_status_canceled)
        setTextColor(ContextCompat.getColor(context, R.color.colorOrderStatusRed))
        setBackgroundResource(R.drawable.bg_order_status_red)
    } else if (status == OrderStatus.SHIPPED.statusName) {
        text = resources.getString(R.string.order_status_shipped)
        setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryPurple))
        setBackgroundResource(R.drawable.bg_order_status_purple)
    } else if (status == OrderStatus.UNPAID.statusName) {
        text = resources.getString(R.string.order_status_unpaid)
        setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryYellow))
        setBackgroundResource(R.drawable.bg_order_status_yellow)
    }
}

fun TextView.setOrderCreateDate(d: String) {
    if (d.isNotEmpty()) {
        // Keeps only the part before the first space, for example the date part of "dd.MM.yy
        // hh:mm".
        val date: String = d.substringBefore(' ')
        val simpleDateFormat = SimpleDateFormat("dd.MM.yy", Locale.getDefault())
        // parse throws ParseException when the text does not match dd.MM.yy; that exception is not
        // caught here.
        val dateForm = simpleDateFormat.parse(date)
        // Pattern "M" gives the month as 1 to 12 with no leading zero; subtracting 1 gives 0 to
        // 11, so month 3 becomes 2 for Month.fromNumber.
        val monthNumber = DateFormat.format("M", dateForm).toString().toInt() - 1
        val monthStringShort: String? = Month.fromNumber(monthNumber)?.toStringShort()
        // The same formatter is reused with a new pattern, so a two-digit input year comes out as
        // four digits after the short month name.
        simpleDateFormat.applyPattern("dd, yyyy")
        val dateFormatted = simpleDateFormat.format(dateForm)
        text = resources.getString(R.string.order_create_date, "$monthStringShort $dateFormatted")
    } else {
        // Empty input clears the text.
        text = ""
    }
}

fun Context.share(
    shareLink: String,
    subject: String = "CoralApp",
    appLinkVia: String = getString(R.string.share_app_link_via)
) {
    // Sends plain text made of the subject followed by the link, through a chooser titled
    // appLinkVia plus a colon.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, "$subject $shareLink")
    }
    startActivity(Intent.createChooser(intent, "$appLinkVia:"))
}
