/*
 * Handles support requests from the event bus: sending a support message with attachments and
 * loading support contacts. A send first asks for the current region through a GetRegion event,
 * whose callback builds the multipart request. A contacts load goes straight to the backend.
 * Results come back as SupportEvents events dispatched on the same bus.
 */
package com.garrorel.app.components.support

import com.garrorel.app.backend.BackendMobile
import com.garrorel.app.components.regions.RegionEvents
import com.garrorel.app.components.regions.contracts.Region
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.utils.AppStorage
import com.garrorel.app.utils.FileChooserUtils
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.util.Locale

/**
 * The backend is obtained through a function called at each request rather than held directly.
 */
class SupportComponent(
        private val backend: () -> BackendMobile,
        private val storage: AppStorage
) : BackendComponent() {

    init {
        eventManager.listen(SupportEvents.SendMessage::class.java)
        eventManager.listen(SupportEvents.LoadSupportData::class.java)
        eventManager.listen(SupportEvents.LoadSupportData::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {

        when (event) {

            is SupportEvents.SendMessage -> {
                eventManager.dispatch(RegionEvents.GetRegion {

                    sendMessage(event, it)

                })
            }

            is SupportEvents.LoadSupportData -> {
                // Without an access token nothing is requested, and no event is dispatched, not
                // even the error event.
                if (storage.accessToken.isNotEmpty()) {
                    exec(
                            backend().supportContacts,
                            event.code,
                            { contact -> eventManager.dispatch(SupportEvents.SupportDataReceived(contact)) },
                            callbackOnFailure = { eventManager.dispatch(SupportEvents.ErrorLoadSupportData()) }
                    )
                }
            }

        }

    }

    private fun sendMessage(event: SupportEvents.SendMessage, region: Region) {

        var text = event.messageText

        // one optional part per attachment slot
        val parts = arrayOfNulls<MultipartBody.Part>(4)

        // Each attachment keeps its list index, so its slot and field name follow that index. An
        // image at index 1 becomes image1 in parts[1], and a document at index 2 becomes doc2 in
        // parts[2]. When no File can be resolved from the URI, the slot stays null.
        event.attachedFiles.forEachIndexed { index, fileUriInfo ->
            val file: File? = FileChooserUtils.getFile(event.context, fileUriInfo.uri)
            // Falls back to a generic binary type when the content resolver reports none.
            var mimeType: String = event.context.contentResolver.getType(fileUriInfo.uri) ?: "application/octet-stream"
            val mediaType = MediaType.parse(mimeType)

            if (file is File) {
                val requestBody = RequestBody.create(mediaType, file)
                when (fileUriInfo.isImage) {
                    true -> parts[index] = MultipartBody.Part.createFormData("image${index}", file.name, requestBody)
                    false -> parts[index] = MultipartBody.Part.createFormData("doc${index}", file.name, requestBody)
                }
            }
        }

        // user_country is sent as the country's display name in the device's default locale, built
        // from the region's language and country ids.
        exec(
                backend().sendMessage(
                        storage.accessToken,
                        "2.5.1",
                        region.langId,
                        MultipartBody.Part.createFormData("MESSAGE", text),
                        MultipartBody.Part.createFormData("club_number", storage.cc),
                        MultipartBody.Part.createFormData("user_country", Locale(region.langId, region.countryId).displayCountry),
                        MultipartBody.Part.createFormData("user_email", event.userEmail),
                        MultipartBody.Part.createFormData("user_name", event.userName),
                        MultipartBody.Part.createFormData("user_phone", event.userPhone),
                        MultipartBody.Part.createFormData("connect_type", event.communicationMethod),
                        parts[0],
                        parts[1],
                        parts[2],
                        parts[3]
                ),
                event.code,
                { eventManager.dispatch(SupportEvents.MessageSended(it, event.code)) }
        )

    }

}
