/*
 * Handles a tap on the registration form's action button. Nothing happens unless the form
 * validates. Otherwise it shows the progress bar, fills the screen's data from the input fields
 * and adviser, and subscribes the screen to Registered, Error and FinishScreen. It then logs the
 * sign-up method and dispatches Register with the screen as code before starting the progress
 * loader.
 */
package com.garrorel.app.components.reg

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.extentions.visible
import com.rilixtech.widget.countrycodepicker.CountryCodePicker

internal class RegFormActionClickListener(val owner: RegFormActionRunnable) : View.OnClickListener {
    override fun onClick(v: View?) {
        with(owner.screen) {
            if (isFormValid()) {
                val progress = requireView().findViewById<ProgressBar>(R.id.progressRegistration)
                progress.visible()
                val regex = Regex("\\D")

                data.adviserCc = adviser?.cc ?: ""
                // Digits only, so "+7 (900) 111" becomes "7900111"; an absent adviser gives an
                // empty string.
                data.adviserPhone = adviser?.phone?.replace(regex, "") ?: ""
                data.nameFirst = requireView().findViewById<EditText>(R.id.edNameFirst).text.toString()
                data.nameMiddle = requireView().findViewById<EditText>(R.id.edNameMiddle).text.toString()
                data.nameLast = requireView().findViewById<EditText>(R.id.edNameLast).text.toString()
                // Country code digits come first, then the local number stripped of non-digits:
                // code 7 and "900 111-22-33" give "79001112233".
                data.phone = "${requireView().findViewById<CountryCodePicker>(R.id.countryCodePhone).selectedCountryCode}" + requireView().findViewById<EditText>(R.id.edPhone).text.toString().replace(regex, "")
                data.email = requireView().findViewById<EditText>(R.id.edEmail).text.toString()
                // Authenticated users send an empty password.
                data.password = if (!userAuthiticated) requireView().findViewById<EditText>(R.id.edPassword).text.toString() else ""
                data.isNewStructureMemberRegistration = adviser != null
                if (data.country.isBlank())
                    data.country = "RU"

                data.adviserAutocomplete = isFromAutoChoose

                // Last stored coordinates are attached only for an automatically chosen adviser.
                if (isFromAutoChoose) {
                    data.latitude = CoralApp.instance.storage.lastLocationLat
                    data.longitude = CoralApp.instance.storage.lastLocationLon
                }

                // The screen subscribes before Register is dispatched, so it is already listening
                // when the reply comes.
                eventManager.listen(RegEvents.Registered::class.java, this)
                eventManager.listen(CoreEvents.Error::class.java, this)
                eventManager.listen(CoreEvents.FinishScreen::class.java, this)

                YandexMetrics.signUpMethod(storage?.deviceImei, if (data.adviserCc.isNotEmpty()) "adviserCc" else "Phone", data.adviserCc, data.phone, "YES")

                eventManager.dispatch(RegEvents.Register(data, this))
                eventManager.dispatch(LoaderEvents.StartProgressBar())
            }
        }
    }

}
