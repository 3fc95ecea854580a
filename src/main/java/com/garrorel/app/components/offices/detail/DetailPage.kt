/*
 * Shows one sales office in a fragment whose office, sale-type names and distance limit are set by
 * init before the view is built. onViewCreated fills every view once: a photo pager with dot
 * indicators, name and distance, phone and email lists, working hours, and the address. It also
 * wires the share and map intents. getWorkTime turns the office's schedule into lines, merging
 * consecutive days with equal hours, and both the hours view and the share text call it. The back
 * button closes the page and then dispatches CloseDetail with the current office.
 */
package com.garrorel.app.components.offices.detail

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.garrorel.app.R
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.SalesOffice
import com.garrorel.app.utils.StringFormatter
import eu.davidea.flexibleadapter.FlexibleAdapter

class DetailPage : BaseScreen() {

    /**
     * These three values are assigned by init through apply and only read afterwards, in
     * onViewCreated and the pager adapter.
     */
    var office : SalesOffice = SalesOffice.empty()
    var typeSales : Map<Int, String> = mapOf()
    var distanceLimit : Int = 0


    /**
     * Assigned in onViewCreated just before it is attached to the pager, so nothing may read it
     * earlier.
     */
    private lateinit var pagerAdapter: ScreenSlidePagerAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.page_sales_offices_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The toolbar takes the same background resource that UserProfilePage exposes.
        requireView().findViewById<FrameLayout>(R.id.toolbar).
            setBackgroundResource(UserProfilePage.toolbarColor)

        setClosable(true)
        requireView().findViewById<ImageView>(R.id.backButton).setOnClickListener {
            closeSelf()
            // The office's page controller is stopped with its page.
            eventManager.dispatch(DetailEvents.CloseDetail(office))
        }
        val toolbarTitle = requireView().findViewById<TextView>(R.id.toolbarTitle)
        toolbarTitle.text = resources.getString(R.string.sales_offices_title, office.NUMBER)

        pagerAdapter = ScreenSlidePagerAdapter(childFragmentManager)
        requireView().findViewById<ViewPager>(R.id.vpPhoto).adapter = pagerAdapter

        // если список фото пуст, то просто скрыть контейнер для фото и все
        if (office.PHOTO.isEmpty()){
            requireView().findViewById<ViewPager>(R.id.vpPhoto).invisible()
            requireView().findViewById<LinearLayout>(R.id.vpPhotoCircles).invisible()
            requireView().findViewById<ConstraintLayout>(R.id.officeDetailBg).setBackgroundColor(Color.TRANSPARENT)
        }
        else{
            requireView().findViewById<ViewPager>(R.id.vpPhoto).visible()
            requireView().findViewById<LinearLayout>(R.id.vpPhotoCircles).visible()
            requireView().findViewById<ConstraintLayout>(R.id.officeDetailBg)
                .setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorMainBackground))
        }




        // В эту бяку нужно передать имя, дистанцию до него, время работы и телефоны
        // а так же все стили
        val type = typeSales[office.TYPE_SALE]
        val officeName = requireView().findViewById<TextView>(R.id.tvOfficeName)
        // The sale-type name is looked up by office.TYPE_SALE and goes into the title alongside
        // the office number.
        officeName.text = resources.getString(R.string.sales_offices_detail_title, type, office.NUMBER)

        val distance = office.distanceToUser
        val distanceTV = requireView().findViewById<TextView>(R.id.tvOfficeDistance)
        // distanceLimit / 1000.0 converts the limit to kilometres and keeps the fraction, so a
        // limit of 2500 gives 2.5.
        if ((distance != null) && (distance < distanceLimit / 1000.0)) {
            distanceTV.visible()
            distanceTV.text =  distanceTV.resources.getString(R.string.sales_office_distance, "%.2f".format(distance))
        }
        else distanceTV.gone()

        // разбираем телефоны
        // RecyclerView
        for ((p, v) in office.PHONES){
            // Each PHONES key is the number; its value supplies the types and comment, and every
            // row gets the shared eventManager.
            phoneAdapter.addItem(OfficePhoneItem(p, v.TYPES, v.COMMENT, eventManager))
        }
        // One refresh after all rows are added, before the adapter is attached.
        phoneAdapter.notifyDataSetChanged()
        with(requireView().findViewById<RecyclerView>(R.id.rvPhone)) {
            adapter = phoneAdapter
            layoutManager = LinearLayoutManager(context)
        }

        // время работы
        val tvWorkTime = requireView().findViewById<TextView>(R.id.tvWorkTime)
        // An empty schedule hides the whole working-hours block rather than leaving a blank text.
        if (getWorkTime().isEmpty()) requireView().findViewById<LinearLayout>(R.id.constraintLayout3).gone()
        else  tvWorkTime.text = getWorkTime()

        val address = requireView().findViewById<TextView>(R.id.tvAddress)
        // Country and city are wrapped in [BB] markers for StringFormatter, and the full address
        // follows on a new line.
        address.text =  StringFormatter(context!!).formatString(
            "[BB]${office.COUNTRY}[BB], [BB]${office.CITY}[BB],\n${office.ADDRESS_FULL}")

        requireView().findViewById<LinearLayout>(R.id.clAddress).setOnClickListener {
            // A geo URI centred at 0,0 with the encoded address as query lets a map app search for
            // that address.
            val gmmIntentUri = Uri.parse("geo:0,0?q=${Uri.encode(office.ADDRESS_FULL)}")
            startActivity(Intent(Intent.ACTION_VIEW, gmmIntentUri))
        }

        // разбираем email - RecyclerView
        for (e in office.EMAIL){
            // Blank addresses get no row, although the share text below still reads the raw EMAIL
            // list.
            if (e.isNotEmpty()) emailAdapter.addItem(EmailItem(e, office.NUMBER, eventManager))
        }
        emailAdapter.notifyDataSetChanged()
        with(requireView().findViewById<RecyclerView>(R.id.rvEmail)){
            adapter = emailAdapter
            layoutManager = LinearLayoutManager(context)
        }

        // кнопка скролл шара
        requireView().findViewById<LinearLayout>(R.id.constraintLayout4).setOnClickListener {
            val emails = mutableListOf<String>()
            office.EMAIL.forEach { emails += it }
            val phones = mutableListOf<String>()
            office.PHONES.forEach { (p, _) -> phones += p }

            // The share text reuses the already rendered name and address texts rather than
            // rebuilding them from office.
            var shareBody = requireView().findViewById<TextView>(R.id.tvOfficeName).text.toString() + "\n" +
                requireView().findViewById<TextView>(R.id.tvAddress).text.toString() + "\n" +
                getWorkTime().drop(3)
            // Only the first email and the first phone are appended, and each only when it is
            // non-empty.
            if (emails.isNotEmpty()) if (emails.first().isNotEmpty()) shareBody += "\n" + emails.first()
            if (phones.isNotEmpty()) if(phones.first().isNotEmpty()) shareBody += "\n" + phones.first()

            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                requireView().findViewById<TextView>(R.id.tvOfficeName).text.toString()
            )
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            // The chooser title is the share body followed by a colon.
            startActivity(Intent.createChooser(sharingIntent, "$shareBody:"))
        }

        // прячем все круги, кроме отвечающих за фото
        for (i in (1 + office.PHOTO.size)..6){
            val res = resources.getIdentifier("ivCircle_${i}", "id", context!!.packageName)
            view.findViewById<View>(res).gone()
        }

        // подсвечиваем круг текущей фотографии
        requireView().findViewById<ViewPager>(R.id.vpPhoto).addOnPageChangeListener(
            object: ViewPager.SimpleOnPageChangeListener(){
                // Pages are 0-based and circles 1-based, so circle position + 1 turns white and
                // every other circle turns gray.
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    for (i in 1..office.PHOTO.size){
                        val res = resources.getIdentifier("ivCircle_$i", "id", context!!.packageName)
                        view.findViewById<AppCompatImageView>(res).setImageResource(
                            if (i == position + 1) R.drawable.ic_ellipse_white else R.drawable.ic_ellipse_gray)
                    }
                }
            }
        )


    }

    /**
     * The adapters are created with the fragment, so they already exist when onViewCreated adds
     * rows.
     */
    private val phoneAdapter: FlexibleAdapter<OfficePhoneItem> = FlexibleAdapter(listOf())
    private val emailAdapter: FlexibleAdapter<EmailItem> = FlexibleAdapter(listOf())

    /**
     * Day codes "1" to "7" map to indexes 0 to 6 of the short day names; any other code gives an
     * empty string.
     */
    fun getDayString(day : String) : String{
        val days = resources.getStringArray(R.array.days_of_week_short)
        return when (day){
            "1"  -> days[0]
            "2"  -> days[1]
            "3"  -> days[2]
            "4"  -> days[3]
            "5"  -> days[4]
            "6"  -> days[5]
            "7"  -> days[6]
            else -> ""
        }
    }

    // подряд идущие дни с одинаковым графиком объединяются в диапазон
    private fun getWorkTime(): String {
        // Lines are joined with '#' while building, and the trailing separator is dropped at the
        // end.
        var result = ""

        var first = ""
        var same = ""
        var sameTo = ""
        // breaking is true while a run of days with equal hours is open; same holds its first day
        // name, sameTo its latest day name, and first holds its formatted hours.
        var breaking = false

        // WORKTIME keys are day ranges ("1-5") or digits ("67"), as WorkTime reads them; the merge
        // takes one key a day, in day order.
        val workTime = LinkedHashMap<String, List<String>>()
        office.WORKTIME.forEach { (days, time) ->
            val each = if ('-' in days) (days.substringBefore('-').toInt()..days.substringAfter('-').toInt()).map { it.toString() } else days.map { it.toString() }
            each.forEach { workTime[it] = time }
        }
        for (entry in workTime) {
            val next = (entry.key.toInt() + 1).toString()
            // Day 7 is compared with key "8", which never exists, so a week always ends either as
            // a single day or as the end of a run.
            if (entry.value == workTime[next]) {
                if (!breaking) {
                    breaking = true
                    same = getDayString(entry.key)
                }
                sameTo = getDayString(next)
                var temp = ""
                for (v in entry.value) {
                    // "09:00-18:00" becomes "09:00 - 18:00", and several intervals are joined with
                    // ", ".
                    val t = v.substringBefore('-') + " - " + v.substringAfter('-')
                    temp += ", " + t
                }
                first = temp.substring(2)
            } else if (getDayString(entry.key) != sameTo) {
                val from = getDayString(entry.key)
                var temp = ""
                for (v in entry.value) {
                    val t = v.substringBefore('-') + " - " + v.substringAfter('-')
                    temp += ", " + t
                }
                val time = temp.substring(2)
                result += "$from : $time#"
            } else {
                // This closes a run: with days 1-5 equal and 6 different, day 5's name equals
                // sameTo, so the line reads the slash template of days[0] and days[4] followed by
                // the shared hours.
                val range = resources.getString(R.string.slash_template, same, sameTo)
                result += "$range : $first#"
                breaking = false
            }
        }
        // For an empty WORKTIME the result stays "", which hides the hours block.
        return result.dropLast(1).replace("#", "\n")
    }


    companion object {
        /**
         * Factory used by DetailPageController.createScreen; it fills the fields before the
         * fragment is attached.
         */
        fun init(office: SalesOffice, typeSales: Map<Int, String>, distanceLimit: Int): DetailPage {
            return DetailPage().apply {
                this.office = office
                this.typeSales = typeSales
                this.distanceLimit = distanceLimit
            }
        }
    }

    /**
     * Inner, so it reads office.PHOTO directly; one DetailViewFragment per photo URL, and zero
     * photos give an empty, hidden pager.
     */
    private inner class ScreenSlidePagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int = office.PHOTO.size
        override fun getItem(position: Int): Fragment = DetailViewFragment.newInstance(office.PHOTO[position])
    }




}
