/*
 * Builds the shop section of the profile: a toolbar with back navigation, an orders entry, a
 * group-recipients entry whose visibility comes from the constructor flag, and a price-list
 * download entry. Tapping the download entry builds a link from the stored country and language,
 * then asks for write-storage permission through Dexter. Only when permission is granted does it
 * read the link's response headers to pick a file name and MIME type, and then it hands everything
 * to Files.downloadFile. onViewCreated must bind the lateinit views in initViews before
 * initToolbar and initListeners use them.
 */
package com.garrorel.app.components.profile.shop

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.garrorel.app.R
import com.garrorel.app.components.orders.OrdersEvents
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.components.recipients.GroupRecipientsEvents
import com.garrorel.app.core.DataScreen
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.utils.Files
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

class ProfileShopScreen(private val isItemVisible: Boolean) : DataScreen() {

    companion object {
        /**
         * The asterisk marks where the lowercased language id goes; URLEncoder leaves '*'
         * unencoded, so it survives encoding and can be replaced afterwards.
         */
        const val LINK_DOWNLOAD = "/shop/excel/?language=*"
    }

    //Views
    private lateinit var downloadPriceItem: ConstraintLayout
    private lateinit var backImageView: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.screen_shop, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)

        initViews()
        initToolbar()
        initListeners()
    }

    private fun initViews() {
        downloadPriceItem = requireView().findViewById(R.id.downloadPriceItem)
        backImageView = requireView().findViewById(R.id.back)
    }

    private fun initListeners() {
        downloadPriceItem.setOnClickListener {

            val title = resources.getString(R.string.price_list_title)
            // Both countryId and langId must be set before a tap, because the !! makes a missing
            // value throw instead of building a partial link.
            val domainUrl = storage.countryId!!.lowercase(Locale.getDefault())
            // Worked example: the path encodes to %2Fshop%2Fexcel%2F%3Flanguage%3D*, and with
            // langId EN the replace below turns the tail into %3Den, so the whole path travels as
            // a single value of the outer link parameter.
            val requestUrl = URLEncoder.encode(LINK_DOWNLOAD, "UTF-8")
            val language = storage.langId!!.lowercase(Locale.getDefault())

            val link = "https://$domainUrl.company.example/restApi/webview/link/?link="
                .plus(requestUrl.replace("*", language))
            checkForWriteExternalStoragePermission(title, link)
        }
    }

    private fun checkForWriteExternalStoragePermission(fileName: String, link: String) {
        Dexter.withContext(requireContext())
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    saveFile(fileName, link)
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    Toast.makeText(requireContext(),
                        getString(R.string.price_list_denied),
                        Toast.LENGTH_SHORT).show()
                }

                override fun onPermissionRationaleShouldBeShown(request: PermissionRequest?,
                                                                token: PermissionToken?) {
                    // Continuing straight away re-issues the system request without showing any
                    // explanation first, so a refusal still ends in onPermissionDenied.
                    token?.continuePermissionRequest()
                }
            }).check()
    }

    private fun saveFile(fileName: String, link: String) {

        var currentFileName = ""
        var mimeType = ""

        // The first block only assigns currentFileName and mimeType, and the second block reads
        // them, so the second relies on the first having completed.
        async({
            val url = URL(link)

            // Reading headerFields makes the connection perform the request; when it is an
            // HttpURLConnection it is then disconnected, since only the headers are used here and
            // Files.downloadFile fetches the link again.
            val connection = url.openConnection()
            val header = connection.headerFields
            (connection as? HttpURLConnection)?.disconnect()

            val headerValue = header["Content-Disposition"]?.get(0)
            // Example: the header attachment; filename="prices.xlsx" yields prices, cut at the
            // first dot. The passed title is used only when the Content-Disposition header is
            // absent.
            currentFileName = headerValue?.substringAfter("filename=\"")?.substringBefore(".")
                ?: fileName
            // An empty string is passed on when the response has no Content-Type header.
            mimeType = header["Content-Type"]?.get(0) ?: ""

        }, {
            val context = requireContext()
            Files.downloadFile(link, currentFileName, context, mimeType,
                getString(R.string.price_list_downloaded))
        })
    }

    private fun initToolbar() {
        requireView().findViewById<FrameLayout>(R.id.toolbar)
            .setBackgroundResource(UserProfilePage.toolbarColor)

        backImageView.setOnClickListener { closeSelf() }

        // The flag only toggles visibility; the click listener below is attached in both cases.
        if (isItemVisible) {

            val view = requireView()
                .findViewById<ConstraintLayout>(R.id.groupRecipientsItem)

            view.visible()
        } else {

            val view = requireView()
                .findViewById<ConstraintLayout>(R.id.groupRecipientsItem)

            view.gone()
        }

        requireView().findViewById<ConstraintLayout>(R.id.ordersItem)
            .setOnClickListener {
                eventManager.dispatch(OrdersEvents.OpenOrdersScreen)
            }

        requireView().findViewById<ConstraintLayout>(R.id.groupRecipientsItem)
            .setOnClickListener {
                eventManager.dispatch(GroupRecipientsEvents.OpenGroupRecipientsScreen())
            }
    }
}
