/*
 * Drives a login form with a login field (etCc) and a password field, sending the attempt out over
 * the event bus instead of calling a backend directly. Pressing login disables the button, stores
 * the remember flag, starts a loader owned by this screen and dispatches AuthEvents.Login, and
 * handleEvents later undoes this when a CoreEvents.Error comes back. A text watcher shared by both
 * fields enables the button only when both lengths pass, and saved accounts from AppStorage can
 * refill both fields through a picker dialog. The keyboard listener registered in onViewCreated
 * must be released in onDestroyView, which also stops any loader still running.
 */
package com.garrorel.app.components.auth

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.components.web.WebEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.doOnTextChanged
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.hideKeyboard
import com.garrorel.app.extentions.visible
import com.garrorel.app.utils.AppStorage
import com.garrorel.app.utils.StringFormatter

import java.net.URLEncoder

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

class AuthScreen(val storage: AppStorage): BaseScreen() {
    companion object {
        /**
         * The '*' survives URLEncoder.encode unchanged and is swapped for the language id once the
         * link is encoded.
         */
        private const val LINK_GET_PASSWORD = "/registration/passwordchange.php?account=y&language=*"
        private const val READ_STAT_PERMISSION_ID = 1
        /**
         * Levels for the fields' background drawables: empty or neutral, valid, and error after a
         * rejected login.
         */
        private const val BACKGROUND_LEVEL_EMPTY = 0
        private const val BACKGROUND_LEVEL_VALID = 1
        private const val BACKGROUND_LEVEL_ERROR = 2
    }
    /**
     * Set in onViewCreated and released in onDestroyView, so onDestroyView relies on onViewCreated
     * having run first.
     */
    private lateinit var unregistrar: Unregistrar
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.screen_auth, parent, false)

    /**
     * Shows the saved accounts in a list dialog, where tapping one fills both fields and dismisses
     * the dialog, and nothing appears when storage has no accounts.
     */
    private fun accountDialog(){
        // Kept nullable and assigned after create() so the click and cancel lambdas built earlier
        // can still dismiss the same dialog.
        var dlg : AlertDialog? = null
        val accounts = storage.accounts
        val login = requireView().findViewById<EditText>(R.id.etCc).text.toString()
        if (accounts.isNotEmpty()) {
            // No picker when the only saved account is the one already entered
            if(login.isEmpty() || accounts.size != 1 || accounts[0].split(":")[0] != login){
                val accountList = ArrayList<ItemAuth>()
                accounts.forEach {
                    if(it.isNotEmpty()) {
                        // limit = 2 splits only at the first colon, so "anna:pa:ss" gives login
                        // "anna" and password "pa:ss", while an entry with no colon gets an empty
                        // password.
                        val parts = it.split(":", limit = 2)
                        if (parts.isNotEmpty()) accountList.add(ItemAuth(R.drawable.ic_bottom_menu_profile_empty,parts[0],parts.getOrElse(1) { "" }))
                    }
                }
                val builder = AlertDialog.Builder(context)
                val recyclerView = RecyclerView(requireContext())
                val createCategoryAdapter = AuthAccountAdapter(accountList)
                createCategoryAdapter.setOnAuthAccountClickListener {
                    requireView().findViewById<EditText>(R.id.etCc).setText(it.login)
                    requireView().findViewById<EditText>(R.id.password).setText(it.pass)
                    dlg?.dismiss()
                }
                recyclerView.adapter = createCategoryAdapter
                recyclerView.layoutManager = LinearLayoutManager(requireContext())
                builder.setView(recyclerView)
                builder.setPositiveButton(getString(R.string.btn_cancel)) { _, _ -> dlg?.dismiss() }
                dlg = builder.create()
                dlg.show()
            }
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Focus alone misses taps on a field that already has focus, so clicks open the picker as
        // well.
        requireView().findViewById<EditText>(R.id.etCc).setOnFocusChangeListener { v, hasFocus -> if(hasFocus) accountDialog() }
        requireView().findViewById<EditText>(R.id.etCc).setOnClickListener { accountDialog() }

        unregistrar = KeyboardVisibilityEvent.registerEventListener(activity) {
            if(it)
                // 40 dp becomes pixels here, so at density 2.0 the form scrolls 80 px while the
                // keyboard is open and back to 0 when it closes.
                requireView().findViewById<ScrollView>(R.id.rootScroll).smoothScrollTo(0,(40 * resources.displayMetrics.density).toInt())
            else
                requireView().findViewById<ScrollView>(R.id.rootScroll).smoothScrollTo(0,0)
        }
        requireView().findViewById<CheckBox>(R.id.cbRemember).isChecked = storage.rememberPassword
        requireView().findViewById<Button>(R.id.login).setOnClickListener {
            hideKeyboard()
            // Stays disabled until an Error reply re-enables it, which blocks repeated submits
            // while a login is in flight.
            requireView().findViewById<Button>(R.id.login).isEnabled = false
            storage.rememberPassword = requireView().findViewById<CheckBox>(R.id.cbRemember).isChecked
            // The loader is tagged with this screen so that StopLoader(this) in handleEvents or
            // onDestroyView can release it.
            eventManager.dispatch(LoaderEvents.StartLoader(this))
            eventManager.dispatch(AuthEvents.Login(requireView().findViewById<EditText>(R.id.etCc).text.toString(), requireView().findViewById<EditText>(R.id.password).text.toString(), this))
        }
        val sf = StringFormatter(view.context)
        requireView().findViewById<TextView>(R.id.tvWelcome).text = sf.formatString(getString(R.string.login_title))
        val register = sf.formatString(getString(R.string.for_register),false, ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen))
        val restore = sf.formatString(getString(R.string.for_restore_password),false, ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen))
        val getPassword = sf.formatString(getString(R.string.auth_screen_get_password),false, ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen))
        requireView().findViewById<TextView>(R.id.tvRegister).text = register
        requireView().findViewById<TextView>(R.id.tvRestore).text = restore
        requireView().findViewById<TextView>(R.id.tvGetPassword).text = getPassword
        requireView().findViewById<TextView>(R.id.tvRestore).setOnClickListener { eventManager.dispatch(AuthEvents.OpenRestorePassword()) }
        requireView().findViewById<TextView>(R.id.tvGetPassword).setOnClickListener {
            val t = resources.getString(R.string.web_view_get_password_title)
            val country =  storage.countryId!!.toLowerCase()
            // Encoding turns '/', '?', '=' and '&' into percent escapes, so with langId "EN" the
            // query ends in "language%3Den" and the whole path travels as a single link parameter.
            val token = URLEncoder.encode(LINK_GET_PASSWORD, "UTF-8")
            val lang = storage.langId!!.toLowerCase()
            val url = "https://$country.members.example/restApi/webview/link/?link=${token.replace("*", lang)}"
            // Writes a static field on UserProfilePage before the web screen opens, so the color
            // choice outlives this screen.
            UserProfilePage.toolbarColor = R.color.colorPrimaryGreen2
            eventManager.dispatch(WebEvents.OpenGetPasswordScreen(url,t))
        }
        requireView().findViewById<TextView>(R.id.tvRegister).setOnClickListener { finish() }

        val watcher = object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            // Both fields share this watcher, so typing in either re-evaluates both, e.g. a
            // 7-character login and a 5-character password mark the login valid but keep the
            // button disabled.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                val v = requireView().findViewById<EditText>(R.id.etCc).text.length
                val passwordState = requireView().findViewById<EditText>(R.id.password).text.length >= 6
                // Only lengths 6 and 7 count as valid: 5 or 8 characters reset the background and
                // hide the tick.
                val cardClubState = v in 6..7
                when {
                    cardClubState -> {
                        requireView().findViewById<EditText>(R.id.etCc).background.level = BACKGROUND_LEVEL_VALID
                        requireView().findViewById<ImageView>(R.id.ivTickCardClub).visible()
                    }
                    !cardClubState -> {
                        requireView().findViewById<EditText>(R.id.etCc).background.level = BACKGROUND_LEVEL_EMPTY
                        requireView().findViewById<ImageView>(R.id.ivTickCardClub).gone()
                    }
                }
                when {
                    passwordState -> {
                        requireView().findViewById<EditText>(R.id.password).background.level = BACKGROUND_LEVEL_VALID
                    }
                    !passwordState -> {
                        requireView().findViewById<EditText>(R.id.password).background.level = BACKGROUND_LEVEL_EMPTY
                    }
                }
                requireView().findViewById<Button>(R.id.login).isEnabled = cardClubState && passwordState
            }
        }
        requireView().findViewById<EditText>(R.id.etCc).addTextChangedListener(watcher)
        requireView().findViewById<EditText>(R.id.password).addTextChangedListener(watcher)

        requireView().findViewById<EditText>(R.id.etCc).doOnTextChanged { text ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // letterSpacing exists only from API 21, so older devices keep only the typeface
                // change below.
                requireView().findViewById<EditText>(R.id.etCc).letterSpacing =
                    if (text != null && text.isNotEmpty()) 0.5f else 0f
            }
            // A filled field uses the semi-bold font and an empty one falls back to medium, so
            // clearing the text restores the placeholder look.
            val typeface = if (text != null && text.isNotEmpty()) R.font.montserrat_semi_bold else R.font.montserrat_medium
            context?.let {
                requireView().findViewById<EditText>(R.id.etCc).typeface = Typeface.create(ResourcesCompat.getFont(it, typeface), Typeface.NORMAL)
            }
        }

        requireView().findViewById<ImageView>(R.id.ivPasswordShow).setOnClickListener {
            // A plain TYPE_CLASS_TEXT input type means the password is currently visible, so this
            // tap hides it and switches the icon.
            if(requireView().findViewById<EditText>(R.id.password).inputType == EditorInfo.TYPE_CLASS_TEXT) {
                requireView().findViewById<ImageView>(R.id.ivPasswordShow).setImageResource(R.drawable.ic_password_show)
                showOrHidePassword(requireView().findViewById(R.id.password), false)
            }else{
                requireView().findViewById<ImageView>(R.id.ivPasswordShow).setImageResource(R.drawable.ic_password_hide)
                showOrHidePassword(requireView().findViewById(R.id.password), true)
            }
        }
        // Pairs with the PermissionDenied branch in handleEvents, which closes the activity.
        eventManager.listenOnce(CoreEvents.PermissionDenied::class.java, READ_STAT_PERMISSION_ID)
        eventManager.listen(CoreEvents.Error::class.java, this)
        YandexMetrics.authScreen(storage.deviceImei)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Only Errors that carry a backendError are handled, and they always stop the loader, show an
     * alert and re-enable the login button.
     */
    override fun handleEvents(e: EventBus.Event) {
        when (e){
            is CoreEvents.Error -> {
                e.backendError?.let {
                    // HTTP 400 is treated as wrong credentials, with both fields set to the error
                    // level and the tick hidden. Any other code gets the generic server-error
                    // alert and leaves the fields unchanged.
                    val event = if (it.httpCode != 400) CoreEvents.ShowAlert(getString(R.string.text_for_login_error),getString(R.string.text_for_error_server), getString(R.string.btn_ok), true) else {
                        val window: Window = requireActivity().window
                        window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen2)
                        requireView().findViewById<ImageView>(R.id.ivTickCardClub).gone()
                        requireView().findViewById<EditText>(R.id.etCc).background.level = BACKGROUND_LEVEL_ERROR
                        requireView().findViewById<EditText>(R.id.password).background.level = BACKGROUND_LEVEL_ERROR
                        CoreEvents.ShowAlert(getString(R.string.text_for_login_error),getString(R.string.text_for_error_wrong_data_password), getString(R.string.btn_ok), true)
                    }
                    eventManager.dispatch(LoaderEvents.StopLoader(this))
                    eventManager.dispatch(event)
                    requireView().findViewById<Button>(R.id.login).isEnabled = true
                }
            }
            is CoreEvents.PermissionDenied -> safe {
                activity?.finish()
            }
        }
    }

    /**
     * Setting inputType can replace the typeface and reset the cursor, so the font is reapplied
     * and the cursor moved to the end when there is text.
     */
    private fun showOrHidePassword(view: EditText, show: Boolean) {
        view.inputType = if(show) { EditorInfo.TYPE_CLASS_TEXT } else { EditorInfo.TYPE_TEXT_VARIATION_PASSWORD or EditorInfo.TYPE_CLASS_TEXT }
        view.typeface = Typeface.create(ResourcesCompat.getFont(view.context, R.font.montserrat_medium), Typeface.NORMAL)
        if (view.text != null && view.text.isNotEmpty())
            view.setSelection(view.text.length)
    }

    /**
     * Appends to the field instead of replacing its text and returns this so the call can be
     * chained with setPassword.
     */
    fun setCc(cc: String): AuthScreen {
        safe {
            requireView().findViewById<EditText>(R.id.etCc).append(cc)
        }
        return this
    }

    /**
     * Like setCc, this appends to whatever the password field already holds.
     */
    fun setPassword(pass: String): AuthScreen {
        safe {
            requireView().findViewById<EditText>(R.id.password).append(pass)
        }
        return this
    }

    override fun onDestroyView() {
        unregistrar.unregister()
        // The login's loader was started under this screen's code: leaving releases it (and Back).
        eventManager.dispatch(LoaderEvents.StopLoader(this))
        super.onDestroyView()
    }
}
