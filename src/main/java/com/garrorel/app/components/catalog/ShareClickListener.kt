/*
 * Opens a bottom sheet for sharing the current product's link. An icon copies the link to the
 * clipboard, a list offers every activity that accepts a plain-text ACTION_SEND, and a QR code
 * encodes the same link. Each click rebuilds the screen's shareAppItems and shareAppAdapter from
 * scratch. Each ShareAppItem gets the product's name and link plus the screen's event manager, and
 * the companion ShareAppItem.listener is set so that its clickListener dismisses this dialog.
 */
package com.garrorel.app.components.catalog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.catalog.items.products.ShareAppItem
import com.garrorel.app.components.catalog.product.ShareAppItemData
import com.garrorel.app.components.catalog.product.ShareProductData
import com.google.android.material.bottomsheet.BottomSheetDialog
import eu.davidea.flexibleadapter.FlexibleAdapter

internal class ShareClickListener(
    private val screen: CatalogProductScreen,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        YandexMetrics.productShareOpened(
            screen.storage.deviceImei,
            screen.product?.identifier ?: "",
        )

        // Needs a loaded product with a non-null link and name; the !! here and on the next line
        // throws otherwise.
        val shareUrl = screen.product?.link!!
        val shareProduct =
            ShareProductData(screen.product?.name!!, screen.product?.link!!)
        val shareDialog = BottomSheetDialog(screen.requireContext())

        val shareView = screen.layoutInflater.inflate(
            R.layout.share_bottom_dialog, null,
        )

        shareView.findViewById<EditText>(R.id.etLinkValue)
            .setText(shareUrl)

        shareView.findViewById<ImageView>(R.id.ivShare).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // If the service lookup gives null, the copy is skipped, but the toast below still
                // shows.
                val myClipboard: ClipboardManager? =
                    screen.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                val myClip = ClipData.newPlainText("text", shareUrl)
                myClipboard?.setPrimaryClip(myClip)

                Toast.makeText(
                    screen.context, screen.getString(R.string.copiedShare), Toast.LENGTH_SHORT
                ).show()
            }
        })

        val ctx = screen.requireActivity()
        val pm = ctx.packageManager

        val sendIntent = Intent(Intent.ACTION_SEND, null)
        sendIntent.type = "text/plain"

        // Adds one entry per resolved activity, so an app offering two share targets is listed
        // twice with the same label and package.
        val activities = pm.queryIntentActivities(sendIntent, 0)
        val apps = ArrayList<ShareAppItemData>()
        for (info in activities) {
            val app = info.activityInfo.applicationInfo

            apps.add(ShareAppItemData(app.loadIcon(pm), app.loadLabel(pm).toString(), app.packageName))
        }
        screen.shareAppItems.clear()
        // The adapter starts from an empty snapshot. toList copies the list, so later additions to
        // shareAppItems reach the adapter only through updateDataSet.
        screen.shareAppAdapter = FlexibleAdapter(screen.shareAppItems.toList(), screen)
        // single selection mode
        screen.shareAppAdapter.mode = 1
        screen.shareAppAdapter.setAutoCollapseOnExpand(true)

        val rvShareList = shareView.findViewById<RecyclerView>(R.id.rvShareList)
        rvShareList.adapter = screen.shareAppAdapter

        for (app in apps) {
            screen.shareAppItems.add(
                ShareAppItem(
                    app,
                    shareProduct,
                    screen.eventManager
                )
            )
            // Called once per app with the whole list so far; for example, three apps give three
            // updates, and the last one holds all three.
            screen.shareAppAdapter.updateDataSet(screen.shareAppItems.toList())
        }

        // This is a companion field, so opening the sheet again replaces the listener, which then
        // points at the newest dialog only.
        ShareAppItem.listener = object : ShareAppItem.Companion.OnClickListener {
            override fun clickListener() {
                shareDialog.dismiss()
            }

        }

        val ivQrCodeShare = shareView.findViewById<ImageView>(R.id.ivQrCodeShare)
        // Square image, 160 on each side after getValueInPx, with the fraction dropped by toInt().
        ivQrCodeShare.setImageBitmap(
            screen.encodeToQrCode(
                shareUrl,
                screen.getValueInPx(
                    screen.requireContext(),
                    160
                ).toInt(),
                screen.getValueInPx(screen.requireContext(), 160).toInt()
            )
        )
        screen.setupBottomSheet(shareDialog)
        shareDialog.setContentView(shareView)
        shareDialog.show()

        shareView.findViewById<TextView>(R.id.tvClose).setOnClickListener {
            shareDialog.dismiss()
        }
    }
}
