/*
 * Shows the invite screen for one profile: the referral link with share and copy actions, a reward
 * block chosen by member type and country, and a QR code image loaded from a URL built from
 * storage and profile fields. The save button first runs a runtime storage permission check. Once
 * permission is granted, the same URL goes to the system download manager, which writes the image
 * into a PartnerShop folder under public Pictures. The profile must be assigned before the view is
 * created, because onViewCreated reads it at once; the controller sets it right after
 * construction.
 */
package com.garrorel.app.components.invite

import android.Manifest
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.extentions.gone
import com.garrorel.app.models.data.Profile
import com.garrorel.app.models.enums.MemberType
import com.garrorel.app.utils.AppStorage
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import java.io.File

class InvitePage(val storage: AppStorage) : BaseScreen() {

    /**
     * Reading this before it is assigned throws, and onViewCreated, the click handlers and
     * copyRefCode all read it.
     */
    lateinit var profile: Profile

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_invite, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            closeSelf()
        }
        setClosable(true)
        // Sends the referral link as plain text through the system chooser, titled with the
        // invite_send_action string.
        requireView().findViewById<ImageView>(R.id.share).setOnClickListener {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_TEXT, profile.refLink)
            intent.type = "text/plain"
            startActivity(Intent.createChooser(intent, getString(R.string.invite_send_action)))
        }

        val toolbar = requireView().findViewById<ConstraintLayout>(R.id.toolbarProfile)
        // Reuses the toolbar background resource held by UserProfilePage, so this screen follows
        // whatever value that page holds.
        toolbar.setBackgroundResource(UserProfilePage.toolbarColor)

        // With no referral link the code view keeps its layout text, and both copy handlers below
        // do nothing because copyRefCode checks for null.
        profile.refLink?.let {
            requireView().findViewById<TextView>(R.id.refCode).text = SpannableStringBuilder(it)
        }
        requireView().findViewById<TextView>(R.id.refCode).setOnClickListener {
            copyRefCode()
        }
        requireView().findViewById<Button>(R.id.copyBtn).setOnClickListener {
            copyRefCode()
        }

        // Distributors see 25% with the distributor hint and image, consumers see 5% with the
        // personal hint; any other member type hides the whole reward block.
        when (profile.type) {
            MemberType.DISTRIBUTOR -> {
                requireView().findViewById<TextView>(R.id.getProfitValue).text = "25%"
                requireView().findViewById<TextView>(R.id.getProfitHint).text = getString(R.string.invite_profit_for_distributor)
                requireView().findViewById<ImageView>(R.id.getProfitBackground).setImageDrawable(resources.getDrawable(R.drawable.invite_profit_25))
            }
            MemberType.CONSUMER -> {
                requireView().findViewById<TextView>(R.id.getProfitValue).text = "5%"
                requireView().findViewById<TextView>(R.id.getProfitHint).text = getString(R.string.invite_profit_for_me_hint)
                requireView().findViewById<ImageView>(R.id.getProfitBackground).setImageDrawable(resources.getDrawable(R.drawable.invite_profit_5))
            }
            else -> {
                requireView().findViewById<ConstraintLayout>(R.id.mainProfiteLayout).gone()
            }
        }

        // Separately from the type check, any country other than RU, including a null one, also
        // hides the block, so it shows only for RU distributors or consumers.
        if(profile.country != "RU"){
            requireView().findViewById<ConstraintLayout>(R.id.mainProfiteLayout).gone()
        }

        // countryId must be non-null here or the !! throws; the lowercased value serves as both
        // subdomain and path segment.
        val domain = storage.countryId!!.lowercase()
        val cc = profile.cc
        val langId = storage.langId
        // The same URL is displayed by Glide and later downloaded; cc and langId are inserted as
        // they are, so a null value appears in it as the text null.
        val link = "https://$domain.shop.example/qrcode?string=https%3A%2F%2Fshop.example/$domain/$cc.html/?language=$langId&size=170&margin=1"
        // The three values are joined with no separator, e.g. ru, en and 42 give
        // qr_code_ruen42.jpg.
        val fileName = "qr_code_$domain$langId$cc.jpg"

        // Loads the QR image as a bitmap straight into ivQRCode, with Glide's automatic disk cache
        // strategy.
        try {
            Glide.with(requireContext())
                .asBitmap()
                .load(link)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(requireView().findViewById<ImageView>(R.id.ivQRCode))
        } catch (e: Exception) {
            // QR code image is optional; load failures are ignored
        }

        requireView().findViewById<Button>(R.id.copyQrCodeBtn).setOnClickListener {
            checkForWriteExternalStoragePermission(fileName, link)
        }
    }

    /**
     * On grant the image is saved; on denial a short toast is shown instead.
     */
    private fun checkForWriteExternalStoragePermission(fileName: String, link: String) {
        Dexter.withContext(requireContext())
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    saveImage(fileName, link)
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.invite_qr_code_denied),
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // Continues the request without showing any rationale; with a null token it does
                // nothing.
                override fun onPermissionRationaleShouldBeShown(
                    request: PermissionRequest?,
                    token: PermissionToken?
                )  = token?.continuePermissionRequest() ?: Unit
            }).check()
    }

    // Saves through the deprecated public pictures directory API
    @Suppress("DEPRECATION")
    private fun saveImage(fileName: String, link: String) {
        // Path of a PartnerShop folder under public Pictures, created if absent; it is the same
        // folder the download destination below names.
        val powerSaveURL =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath+ "/PartnerShop/"

        val file: File = File(powerSaveURL)
        if (!file.exists()) {
            file.mkdir()
        }

        val downloadManager = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri: Uri = Uri.parse(link)
        val request = DownloadManager.Request(uri)
        // Downloads over Wi-Fi or mobile data but not while roaming, titled with the file name,
        // and leaves a notification after completion.
        request.apply {
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or
                    DownloadManager.Request.NETWORK_MOBILE)
            setAllowedOverRoaming(false)
            setTitle(fileName)
            setMimeType("image/jpeg")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, File.separator+ "PartnerShop" + File.separator.toString() + fileName)
        }
        downloadManager.enqueue(request)

        // This toast appears as soon as the request is queued, before the download has finished.
        Toast.makeText(requireContext(), getString(R.string.invite_qr_code_success), Toast.LENGTH_SHORT).show()
    }

    /**
     * Puts the referral link on the clipboard as plain text, shows a toast, and reports the copy
     * along with the device identifier from storage.
     */
    private fun copyRefCode() {
        profile.refLink?.let {
            val context = context
            // The clipboard service is looked up again on each copy; without a context the cast
            // yields null and setting the clip is skipped.
            myClipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val clip = ClipData.newPlainText("text", it)
            myClip = clip
            myClipboard?.setPrimaryClip(clip)
            Toast.makeText(context, getString(R.string.invite_code_copied), Toast.LENGTH_SHORT).show()
            YandexMetrics.profileReflinkCopy(storage.deviceImei)
        }
    }

    /**
     * Both fields are overwritten by copyRefCode on every copy.
     */
    private var myClipboard: ClipboardManager? = null
    private var myClip: ClipData? = null
}
