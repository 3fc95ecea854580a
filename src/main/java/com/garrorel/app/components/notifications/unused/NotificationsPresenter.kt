/*
 * Builds hard-coded Notification lists from literal names and resource ids, with no other data
 * source: a few fixed sample lists, and generators that emit a block of six entries per calendar
 * day, walking backward from a start day. The generators share dateOffset, the number of days
 * before today where the next batch begins. Each emitted day increments it, so a following call
 * continues where the previous one stopped. matamorphedData and matamorphedDataHistory each reset
 * the other's offset, while the interval and paging generators set dateOffset from the distance
 * between now and the calendar they are given. onDateSelected and load30Days drive the paging
 * generator, which meters days by comparing currentPagingProgress against currentPagingTotal, and
 * the sample lists draw their dates from exampleDate, whose shared calendar steps back one day per
 * call.
 */
package com.garrorel.app.components.notifications.unused

import android.content.Context
import android.graphics.Color

import androidx.core.content.ContextCompat

import com.garrorel.app.CoralApp
import com.garrorel.app.R

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit

/**
 * Its only state is the five fields below, so one instance must be kept across calls for offsets,
 * paging progress and the sample date sequence to carry over.
 */
class NotificationsPresenter {
    /**
     * Null until the first exampleDate call; after that it holds the last date handed out and is
     * moved back one day by each further call.
     */
    private var tempCalendar: Calendar? = null
    /**
     * Days before today at which the next matamorphedData or load30Days batch begins; every
     * generator except the history one increments it once per emitted day.
     */
    private var dateOffset: Int = 0
    /**
     * Same role as dateOffset, but only matamorphedDataHistory reads and advances it;
     * matamorphedData resets it to 0.
     */
    private var dateOffsetHistory: Int = 0
    /**
     * Grows by 2 on every paging call and returns to 0 only when a call is flagged as the first
     * page.
     */
    private var currentPagingProgress = 0
    /**
     * Limit that currentPagingProgress is compared against; onDateSelected sets it to the
     * inclusive day count and load30Days sets it to 30.
     */
    private var currentPagingTotal = 0


    /**
     * Months are zero-based as in Calendar. Paging starts from the later of the two dates and
     * walks backward, so the arguments may come in either order.
     */
    fun onDateSelected(year: Int, monthOfYear: Int, dayOfMonth: Int, yearEnd:Int, monthOfYearEnd:Int, dayOfMonthEnd:Int): List<Notification> {
        // Both calendars start at the current instant and only their date fields are replaced, so
        // they share the current time of day and their difference comes from the date fields.
        val start = GregorianCalendar()
        val end = GregorianCalendar()
        start.set(year, monthOfYear, dayOfMonth)
        end.set(yearEnd, monthOfYearEnd, dayOfMonthEnd)

        val gap = Math.abs(start.time.time - end.time.time)
        // DAYS.convert truncates toward zero. The increment below makes the count inclusive of
        // both ends, e.g. the 1st to the 10th gives a 9-day gap and countDays 10.
        var countDays = TimeUnit.DAYS.convert(gap, TimeUnit.MILLISECONDS).toInt()

        countDays = countDays + 1

        // Ranges of 7 days or fewer change nothing here and give no entries.
        if (countDays > 7) {
            // This overwrites any limit left by load30Days, and the true flag below restarts
            // currentPagingProgress, so each selection begins a fresh paging run.
            currentPagingTotal = countDays
            // The chosen local calendar is moved backward by the paging call, and dateOffset is
            // set from its distance to now, so a later load30Days continues with the day before
            // the last one returned.
            return matamorphedDataPaging(if (start.time.after(end.time)) start else end, true)
        }
        return emptyList()
    }

    fun onIntervalSelected() {
    }

    /**
     * Gives five identical entries that share one date, because exampleDate is called once; each
     * call still consumes one day of the shared sample sequence. Each entry gets its own drawable
     * from getDrawable.
     */
    fun getTempData(activity: Context): MutableList<Notification> {

        val data = mutableListOf<Notification>()

        val date = exampleDate()

        data.add(HeinghtNotification(date, "Old Message Title", ContextCompat.getDrawable(activity.applicationContext, R.drawable.crown), "Old Message text", Color.BLUE, false))
        data.add(HeinghtNotification(date, "Old Message Title", ContextCompat.getDrawable(activity.applicationContext, R.drawable.crown), "Old Message text", Color.BLUE, false))
        data.add(HeinghtNotification(date, "Old Message Title", ContextCompat.getDrawable(activity.applicationContext, R.drawable.crown), "Old Message text", Color.BLUE, false))
        data.add(HeinghtNotification(date, "Old Message Title", ContextCompat.getDrawable(activity.applicationContext, R.drawable.crown), "Old Message text", Color.BLUE, false))
        data.add(HeinghtNotification(date, "Old Message Title", ContextCompat.getDrawable(activity.applicationContext, R.drawable.crown), "Old Message text", Color.BLUE, false))

        return data
    }

    /**
     * The first call fixes a date on a calendar created now, which keeps the current time of day;
     * each further call moves that same calendar back one day, e.g. the third call returns the
     * fixed date minus two days. Every sample-list builder calls this once, so they all advance
     * one shared sequence.
     */
    private fun exampleDate(): Date {
        if (null == tempCalendar) {

            val calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, 2018)
            calendar.set(Calendar.MONTH, 8)
            calendar.set(Calendar.DATE, 22)
            tempCalendar = calendar
        } else {
            // This branch is reached only after tempCalendar has been assigned above on an earlier
            // call, so the !! here finds a value.
            tempCalendar!!.add(Calendar.DATE, -1)
        }

        // Calendar.getTime builds a new Date, so later add calls do not alter dates already handed
        // out.
        return tempCalendar!!.time
    }

    /**
     * Mixes two entry types in one list, all dated with a single exampleDate value: two STRUCTURE
     * items (removal in red with a clear icon, addition in green with the holder icon), then three
     * NEW_RANK items. Strings come from CoralApp.instance; drawables and colors come from the
     * passed context's resources.
     */
    fun getStructureList_structure(activity: Context): MutableList<Notification> {

        val data = mutableListOf<Notification>()

        val date = exampleDate()

        val resources = activity.getResources()

        val text_struct_del = CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete)
        val img01 = resources.getDrawable(R.drawable.ic_avatar_3)
        val iconDelete = resources.getDrawable(R.drawable.ic_clear)
        val colorRed = resources.getColor(R.color.colorPrimaryRed)
        val type_structure = StructureNotification.Type.STRUCTURE
        val text_struct_new = CoralApp.instance.getString(R.string.list_item_notif_big_structure_new)
        val img02 = resources.getDrawable(R.drawable.ic_avatar_4)
        val iconAdd = resources.getDrawable(R.drawable.ic_avatar_holder)
        val colorGreen = resources.getColor(R.color.colorPrimaryGreen2)
        val text_rank01 = "Получила ранг \"Мастер\""
        val text_rank02 = "Получил ранг \"Падаван\""
        val text_rank03 = "Получил ранг \"Гуру\""

        // -- first type: structure ---
        data.add(StructureItem(date, "Геннадий Саввич Рудаков", text_struct_del, img01, iconDelete, colorRed, type_structure))
        data.add(StructureItem(date, "Полина Игоревна Замятина", text_struct_new, img02, iconAdd, colorGreen, type_structure))

        val type_rank = StructureNotification.Type.NEW_RANK
        val img03 = resources.getDrawable(R.drawable.ic_avatar_2)
        val img04 = resources.getDrawable(R.drawable.ic_avatar_5)
        val img05 = resources.getDrawable(R.drawable.ic_avatar)

        // -- second type: rank (each item gets its own holder drawable)
        data.add(StructureItem(date, "Людмила Фёдоровна Ветрова", text_rank01, img03, resources.getDrawable(R.drawable.ic_avatar_holder), colorGreen, type_rank))
        data.add(StructureItem(date, "Имя Отчество Фамилия", text_rank02, img04, resources.getDrawable(R.drawable.ic_avatar_holder), colorGreen, type_rank))
        data.add(StructureItem(date, "Иванов Иван Иванович", text_rank03, img05, resources.getDrawable(R.drawable.ic_avatar_holder), colorGreen, type_rank))

        return data
    }

    fun getMultiStructure(activity: Context): MutableList<StructureItem> {
        val data = mutableListOf<StructureItem>()
        return data
    }

    /**
     * Five NEW_RANK entries that carry only a shared date and type; the call consumes one step of
     * exampleDate, and the context is not read.
     */
    fun getStructureList_rank(activity: Context): MutableList<StructureNotification> {

        val data = mutableListOf<StructureNotification>()

        val date = exampleDate()

        // -- second type: rank
        data.add(StructureNotification(date, StructureNotification.Type.NEW_RANK))
        data.add(StructureNotification(date, StructureNotification.Type.NEW_RANK))
        data.add(StructureNotification(date, StructureNotification.Type.NEW_RANK))
        data.add(StructureNotification(date, StructureNotification.Type.NEW_RANK))
        data.add(StructureNotification(date, StructureNotification.Type.NEW_RANK))
        return data
    }

    /**
     * Emits count days, starting dateOffset days before today and going backward, six entries per
     * day. E.g. two calls with the default 7 cover today through 6 days back, then 7 through 13
     * days back. A count of 0 or less returns an empty list and leaves dateOffset unchanged, and
     * activity is not read.
     */
    fun matamorphedData(activity: Context, count: Int = 7): MutableList<Notification> {

        // Resetting the history offset means the next matamorphedDataHistory call starts again
        // from today.
        dateOffsetHistory = 0

        val data = mutableListOf<Notification>()

        // A fresh calendar at the current instant, so every emitted date carries the current time
        // of day rather than midnight.
        var calendar =  Calendar.getInstance()
        calendar.add(Calendar.DATE, -dateOffset)

        val title1 = "Вероника Глебовна Сидорчук"
        val title2 = "Тарас Ефимович Белоусов"
        val title3 = "Аркадий Леонидович Смирягин"
        val title4 = "Эдуард Вадимович Лукашин"
        val title5 = "Родион Юрьевич Полозов"
        val title6 = "Иван Андреевич Крылов"

        for(i in 0 until count) {

            // A new Date per day; the later calendar.add does not change it, so each day's entries
            // keep their own date.
            val date = calendar.time

            // Three STRUCTURE items; the same names and avatars reappear in the six-item NEW_RANK
            // list below.
            val structureItems = mutableListOf<StructureItem2>()
            structureItems.add(StructureItem2(date, title1, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title2, CoralApp.instance.getString(R.string.list_item_notif_big_structure_new), R.drawable.ic_avatar_2, R.drawable.ic_avatar_holder, R.drawable.circle_green, R.color.colorPrimaryGreen2, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title3, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar_3, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.STRUCTURE))

            val structureRankItems2 = mutableListOf<StructureItem2>()
            structureRankItems2.add(StructureItem2(date, title4, CoralApp.instance.getString(R.string.list_item_notif_big_structure_new), R.drawable.ic_avatar_4, R.drawable.ic_avatar_holder, R.drawable.circle_green, R.color.colorPrimaryGreen2, StructureNotification.Type.NEW_RANK))
            structureRankItems2.add(StructureItem2(date, title3, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar_3, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.NEW_RANK))
            structureRankItems2.add(StructureItem2(date, title1, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.NEW_RANK))
            structureRankItems2.add(StructureItem2(date, title2, CoralApp.instance.getString(R.string.list_item_notif_big_structure_new), R.drawable.ic_avatar_2, R.drawable.ic_avatar_holder, R.drawable.circle_green, R.color.colorPrimaryGreen2, StructureNotification.Type.NEW_RANK))
            structureRankItems2.add(StructureItem2(date, title6, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar_5, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.NEW_RANK))
            structureRankItems2.add(StructureItem2(date, title5, CoralApp.instance.getString(R.string.list_item_notif_big_structure_new), R.drawable.ic_avatar_6, R.drawable.ic_avatar_holder, R.drawable.circle_green, R.color.colorPrimaryGreen2, StructureNotification.Type.NEW_RANK))

            // The per-day order is fixed: date header, structure group title, STRUCTURE group,
            // NEW_RANK group, marketing-plan title, orders entry, so each day adds exactly six
            // entries.
            data.add(DateNotification(date))
            data.add(GroupNotification(date, CoralApp.instance.getString(R.string.item_structure_filter_title)))
            data.add(StructureGroup(date, StructureNotification.Type.STRUCTURE, structureItems))
            data.add(StructureGroup(date, StructureNotification.Type.NEW_RANK, structureRankItems2))
            data.add(GroupNotification(date, CoralApp.instance.getString(R.string.text_for_marketing_plan)))
            data.add(OrdersNotification(date))

            calendar.add(Calendar.DATE, -1)

            // Counting emitted days keeps dateOffset equal to the distance from today of the next
            // day not yet emitted.
            dateOffset++
        }

        return data
    }

    /**
     * Walks days the same way as matamorphedData but is tracked by dateOffsetHistory, and each day
     * holds seven STRUCTURE items and two NEW_RANK items. It resets dateOffset, so after a history
     * call matamorphedData restarts at today; interleaving the two methods makes each lose the
     * other's position.
     */
    fun matamorphedDataHistory(activity: Context, count: Int = 7): MutableList<Notification> {

        dateOffset = 0

        val data = mutableListOf<Notification>()

        var calendar =  Calendar.getInstance()
        calendar.add(Calendar.DATE, -dateOffsetHistory)

        val title1 = "Вероника Глебовна Сидорчук"
        val title2 = "Тарас Ефимович Белоусов"
        val title3 = "Аркадий Леонидович Смирягин"
        val title5 = "Родион Юрьевич Полозов"
        val title6 = "Иван Андреевич Крылов"

        for(i in 0 until count) {

            val date = calendar.time

            val structureItems = mutableListOf<StructureItem2>()
            structureItems.add(StructureItem2(date, title1, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title2, CoralApp.instance.getString(R.string.list_item_notif_big_structure_new), R.drawable.ic_avatar_2, R.drawable.ic_avatar_holder, R.drawable.circle_green, R.color.colorPrimaryGreen2, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title6, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar_5, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title5, CoralApp.instance.getString(R.string.list_item_notif_big_structure_new), R.drawable.ic_avatar_6, R.drawable.ic_avatar_holder, R.drawable.circle_green, R.color.colorPrimaryGreen2, StructureNotification.Type.STRUCTURE))

            // The first two of these repeat the first two items above exactly, so one name can
            // appear twice in a group.
            structureItems.add(StructureItem2(date, title1, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title2, CoralApp.instance.getString(R.string.list_item_notif_big_structure_new), R.drawable.ic_avatar_2, R.drawable.ic_avatar_holder, R.drawable.circle_green, R.color.colorPrimaryGreen2, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title3, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar_3, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.STRUCTURE))

            val structureRankItems2 = mutableListOf<StructureItem2>()
            structureRankItems2.add(StructureItem2(date, title2, CoralApp.instance.getString(R.string.list_item_notif_big_structure_new), R.drawable.ic_avatar_2, R.drawable.ic_avatar_holder, R.drawable.circle_green, R.color.colorPrimaryGreen2, StructureNotification.Type.NEW_RANK))
            structureRankItems2.add(StructureItem2(date, title3, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar_3, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.NEW_RANK))

            data.add(DateNotification(date))
            data.add(GroupNotification(date, CoralApp.instance.getString(R.string.item_structure_filter_title)))
            data.add(StructureGroup(date, StructureNotification.Type.STRUCTURE, structureItems))
            data.add(StructureGroup(date, StructureNotification.Type.NEW_RANK, structureRankItems2))
            data.add(GroupNotification(date, CoralApp.instance.getString(R.string.text_for_marketing_plan)))
            data.add(OrdersNotification(date))

            calendar.add(Calendar.DATE, -1)

            dateOffsetHistory++
        }

        return data
    }

    /**
     * Emits count days starting at the given calendar's day and moving backward. It mutates the
     * caller's calendar, which ends one day before the last emitted day. dateOffset becomes the
     * gap plus count; e.g. a calendar 3 days back with count 2 emits those two days and leaves
     * dateOffset at 5, so the next matamorphedData or load30Days starts 5 days back.
     */
    fun matamorphedDataInterval(calendar: Calendar, count: Int): MutableList<Notification> {

        // Counts whole days between now and calendar, truncated: a calendar on an earlier date but
        // later in the day than now counts one day less, and a calendar in the future gives a
        // negative gap.
        val gap = TimeUnit.DAYS.convert(Calendar.getInstance().time.time - calendar.time.time, TimeUnit.MILLISECONDS).toInt()

        dateOffset = gap

        val data = mutableListOf<Notification>()

        val title1 = "Вероника Глебовна Сидорчук"
        val title2 = "Тарас Ефимович Белоусов"
        val title3 = "Аркадий Леонидович Смирягин"
        val title5 = "Родион Юрьевич Полозов"
        val title6 = "Иван Андреевич Крылов"

        for(i in 0 until count) {

            val date = calendar.time

            val structureItems = mutableListOf<StructureItem2>()
            structureItems.add(StructureItem2(date, title1, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title2, CoralApp.instance.getString(R.string.list_item_notif_big_structure_new), R.drawable.ic_avatar_2, R.drawable.ic_avatar_holder, R.drawable.circle_green, R.color.colorPrimaryGreen2, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title6, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar_5, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title5, CoralApp.instance.getString(R.string.list_item_notif_big_structure_new), R.drawable.ic_avatar_6, R.drawable.ic_avatar_holder, R.drawable.circle_green, R.color.colorPrimaryGreen2, StructureNotification.Type.STRUCTURE))

            structureItems.add(StructureItem2(date, title1, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title2, CoralApp.instance.getString(R.string.list_item_notif_big_structure_new), R.drawable.ic_avatar_2, R.drawable.ic_avatar_holder, R.drawable.circle_green, R.color.colorPrimaryGreen2, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title3, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar_3, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.STRUCTURE))

            val structureRankItems2 = mutableListOf<StructureItem2>()
            structureRankItems2.add(StructureItem2(date, title2, CoralApp.instance.getString(R.string.list_item_notif_big_structure_new), R.drawable.ic_avatar_2, R.drawable.ic_avatar_holder, R.drawable.circle_green, R.color.colorPrimaryGreen2, StructureNotification.Type.NEW_RANK))
            structureRankItems2.add(StructureItem2(date, title3, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar_3, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.NEW_RANK))

            data.add(DateNotification(date))
            data.add(GroupNotification(date, CoralApp.instance.getString(R.string.item_structure_filter_title)))
            data.add(StructureGroup(date, StructureNotification.Type.STRUCTURE, structureItems))
            data.add(StructureGroup(date, StructureNotification.Type.NEW_RANK, structureRankItems2))
            data.add(GroupNotification(date, CoralApp.instance.getString(R.string.text_for_marketing_plan)))
            data.add(OrdersNotification(date))

            calendar.add(Calendar.DATE, -1)

            dateOffset++
        }

        return data
    }

    /**
     * Each call advances currentPagingProgress by 2 and emits 2 days while progress stays within
     * currentPagingTotal, then 1 day. For example, with a total of 10, the first five calls emit 2
     * days each and the sixth emits 1. The given calendar is moved back by the days emitted, whose
     * entries are returned.
     */
    fun matamorphedDataPaging(calendar: Calendar, isFirstPage: Boolean): MutableList<Notification> {

        // Uses the same gap as the interval generator. dateOffset is then advanced once per
        // emitted day, which lets load30Days pick up right after this page.
        val gap = TimeUnit.DAYS.convert(Calendar.getInstance().time.time - calendar.time.time, TimeUnit.MILLISECONDS).toInt()

        dateOffset = gap

        val data = mutableListOf<Notification>()

        // Without the first-page flag, progress keeps growing from earlier calls, including calls
        // made under a different total.
        if (isFirstPage) {
            currentPagingProgress = 0
        }
        currentPagingProgress += 2

        // Once progress has passed the total, each later call emits a single day, because progress
        // only grows until the next first page.
        val step = if (currentPagingProgress > currentPagingTotal) { 1 } else { 2 }

        val title1 = "Вероника Глебовна Сидорчук"
        val title2 = "Тарас Ефимович Белоусов"
        val title3 = "Аркадий Леонидович Смирягин"
        val title5 = "Родион Юрьевич Полозов"
        val title6 = "Иван Андреевич Крылов"

        // Each day's contents match matamorphedDataHistory: seven STRUCTURE items and two NEW_RANK
        // items.
        for(i in 0 until step) {

            val date = calendar.time

            val structureItems = mutableListOf<StructureItem2>()
            structureItems.add(StructureItem2(date, title1, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title2, CoralApp.instance.getString(R.string.list_item_notif_big_structure_new), R.drawable.ic_avatar_2, R.drawable.ic_avatar_holder, R.drawable.circle_green, R.color.colorPrimaryGreen2, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title6, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar_5, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title5, CoralApp.instance.getString(R.string.list_item_notif_big_structure_new), R.drawable.ic_avatar_6, R.drawable.ic_avatar_holder, R.drawable.circle_green, R.color.colorPrimaryGreen2, StructureNotification.Type.STRUCTURE))

            structureItems.add(StructureItem2(date, title1, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title2, CoralApp.instance.getString(R.string.list_item_notif_big_structure_new), R.drawable.ic_avatar_2, R.drawable.ic_avatar_holder, R.drawable.circle_green, R.color.colorPrimaryGreen2, StructureNotification.Type.STRUCTURE))
            structureItems.add(StructureItem2(date, title3, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar_3, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.STRUCTURE))

            val structureRankItems2 = mutableListOf<StructureItem2>()
            structureRankItems2.add(StructureItem2(date, title2, CoralApp.instance.getString(R.string.list_item_notif_big_structure_new), R.drawable.ic_avatar_2, R.drawable.ic_avatar_holder, R.drawable.circle_green, R.color.colorPrimaryGreen2, StructureNotification.Type.NEW_RANK))
            structureRankItems2.add(StructureItem2(date, title3, CoralApp.instance.getString(R.string.list_item_notif_big_structure_delete), R.drawable.ic_avatar_3, R.drawable.ic_clear, R.drawable.circle_red, R.color.colorPrimaryRed, StructureNotification.Type.NEW_RANK))

            data.add(DateNotification(date))
            data.add(GroupNotification(date, CoralApp.instance.getString(R.string.item_structure_filter_title)))
            data.add(StructureGroup(date, StructureNotification.Type.STRUCTURE, structureItems))
            data.add(StructureGroup(date, StructureNotification.Type.NEW_RANK, structureRankItems2))
            data.add(GroupNotification(date, CoralApp.instance.getString(R.string.text_for_marketing_plan)))
            data.add(OrdersNotification(date))

            calendar.add(Calendar.DATE, -1)

            dateOffset++
        }

        return data
    }

    /**
     * Pages onward from dateOffset days before today under a limit of 30, without resetting
     * progress. If onDateSelected picked a later date 5 days back and returned 2 days, dateOffset
     * is 7, so this call returns the days 7 and 8 back. Progress goes from 2 to 4, which is within
     * 30, so the step is 2.
     */
    fun load30Days(): MutableList<Notification> {
        // This overwrites the total set by onDateSelected, so the selected range size no longer
        // limits later pages.
        currentPagingTotal = 30

        val calendar =  Calendar.getInstance()
        calendar.add(Calendar.DATE, -dateOffset)

        return matamorphedDataPaging(calendar, false)
    }
}
