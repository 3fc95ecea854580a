/*
 * Shows a flash-sale banner with its image, its text and a live countdown to the banner's end
 * date, and hides itself when the countdown ends or the close button is pressed. The host must set
 * banner and onClickClose before the view is created. The countdown timer starts in onViewCreated,
 * stops in onPause and onDestroyView, and restarts in onResume.
 */
package com.garrorel.app.components.catalog

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.garrorel.app.R
import com.garrorel.app.components.catalog.banner.FlashBanner
import com.garrorel.app.extentions.setMargins

import java.text.SimpleDateFormat
import java.util.Date

class BannerFragment : Fragment() {
    var isProductPage = false
    lateinit var banner: FlashBanner
    lateinit var onClickClose: View.OnClickListener
    var onClickBanner: View.OnClickListener ?= null
    private var countDownTimer: CountDownTimer? = null
    /**
     * Parses banner.dateFull; text that does not match this pattern yields no countdown.
     */
    private val format = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.banner_fragment, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.bannerBackground)?.setImageBitmap(banner.bitmap)
        requireView().findViewById<ImageView>(R.id.bannerBackground)?.setOnClickListener(onClickBanner)
        if (isProductPage) {
            // Only product pages get the extra top margin of 36.
            view.setMargins(0, 36, 0, 0)
        }
        requireView().findViewById<TextView>(R.id.tvDealsName)?.text = banner.text

            requireView().findViewById<ImageButton>(R.id.ibClose).setOnClickListener {
                // The listener gets the close button as its view before the banner root is hidden.
                onClickClose.onClick(requireView().findViewById<ImageButton>(R.id.ibClose))
                view.visibility = View.GONE
            }
        setTimer()
    }

    private fun setTimer() {
        val date = stringToDate(banner.dateFull)
        var currentDate = Date()
        val daysLeftMillis: Long? = date?.let {
            currentDate.diff(it)
        }

        if(daysLeftMillis != null) {
            // Counts whole days left by integer division: 200,000,000 ms gives 2, since a day is
            // 86,400,000 ms.
            val daysLeft = (daysLeftMillis / 1000 / 3600 / 24).toInt()
            requireView().findViewById<TextView>(R.id.tvSaleCountdown)?.text = resources.getQuantityString(R.plurals.banner_countdown, daysLeft, daysLeft)

            // Cancels any timer still running, so the calls from onViewCreated and onResume never
            // leave two timers updating the same views.
            killTimer()
            // Counts down the full gap and ticks each second. Once the sale date has passed, the
            // gap is zero or negative and CountDownTimer goes straight to onFinish.
            countDownTimer = object : CountDownTimer(daysLeftMillis, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    currentDate = Date()
                    val diffMillis = date?.let {
                        currentDate.diff(it)
                    }
                    // The non-null assertion holds because this timer exists only when the date
                    // parsed.
                    val daysNow = (diffMillis!! / 1000 / 3600 / 24).toInt()
                    requireView().findViewById<TextView>(R.id.tvSaleCountdown)?.text = resources.getQuantityString(R.plurals.banner_countdown, daysNow, daysNow)

                    // The hours exclude the whole days left at this tick. With 2 days 5 h 3 min 7 s
                    // left, daysNow is 2, the hours are 53 - 48 = 5, and the fields read "05",
                    // "03", "07".
                    val hmsTime = String.format("%02d:%02d:%02d",
                            (diffMillis / 1000) / 3600 - (24 * daysNow),
                            ((diffMillis / 1000) / 60) % 60,
                            (diffMillis / 1000) % 60).split(":")


                    requireView().findViewById<TextView>(R.id.tvSaleCountdownHours).text = hmsTime[0]
                    requireView().findViewById<TextView>(R.id.tvSaleCountdownMinutes).text = hmsTime[1]
                    requireView().findViewById<TextView>(R.id.tvSaleCountdownSeconds).text = hmsTime[2]
                }

                override fun onFinish() {
                    // Here view is the fragment's view property, which may be null once the view
                    // is destroyed, hence the safe call.
                    view?.visibility = View.GONE
                }
            }
            countDownTimer?.start()
        }
    }
    override fun onResume() {
        super.onResume()
        setTimer()
    }

    override fun onPause() {
        super.onPause()
        killTimer()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        killTimer()
    }

    private fun killTimer() {
        countDownTimer?.cancel()
        countDownTimer = null
        Runtime.getRuntime().gc()
    }
    /**
     * Returns null for a null string or for any text the format cannot parse.
     */
    private fun stringToDate(dtStart: String?): Date? {
        var date: Date? = null
        if (dtStart != null) {
            try {
                date = format.parse(dtStart)
            } catch (e: Exception) {
            }
        }

        return date
    }

    /**
     * This is the signed gap in milliseconds from this date to the sale date, so it is negative
     * once the sale date has passed.
     */
    fun Date.diff(saleDate: Date): Long {
        return saleDate.time - (this).time
    }

}
