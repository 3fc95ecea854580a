/*
 * Stand-in server (see StandInServer.kt): the per-country mobile host, Backend.MOBILE_API_RELEASE.
 * The country of the path (/m/{countryId}/) picks the offices and the products sold.
 */
package com.garrorel.app.stubs.server

import com.garrorel.app.stubs.server.StandInServer.Tok
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Locale

private const val M = "m"
private val MOB = Tok.MOB

internal fun StandInServer.mobileRoutes() {
    regionAndSupport()
    catalog()
    cartAndFavorites()
    info()
    notifications()
    orders()
    wallet()
    recipientsAndCode()
    files()
}

// REGION, OFFICES, SUPPORT

private fun StandInServer.regionAndSupport() {
    on(M, "GET", "country/", null) { seed["regions"] }
    on(M, "GET", "offices/contacts/", null) { seed["supportContacts"] }
    on(M, "GET", "offices/", null) {
        seed.obj("offices").deepCopy().also { it.add("OFFICES", offices(country).toJsonArray()) }
    }
    on(M, "GET", "events/", null) { seed["events"] }
    on(M, "POST", "feedback/", Tok.ACC) {
        val fields = parts.mapValues { (_, p) -> p.first?.let { "$it (${p.second.size} bytes)" } ?: String(p.second, Charsets.UTF_8) }
        if (fields["MESSAGE"].isNullOrBlank()) json("status" to false, "code" to "EMPTY", "description" to "", "message" to "The message is empty")
        else {
            feedback += fields + ("cc" to me.str("cc"))
            json("status" to true, "code" to "OK", "description" to "", "message" to "")
        }
    }
}

private fun StandInServer.offices(country: String) = seed.obj("offices").arr("OFFICES").objs().filter { it.str("COUNTRY") == country }

// CATALOG

private fun StandInServer.products() = seed.arr("products").objs()
private fun StandInServer.productByCode(code: String) = products().find { it.str("CODE") == code }

/** A product as the app reads it, for this member and country. */
private fun StandInServer.product(p: JsonObject, me: JsonObject, country: String): JsonObject {
    val out = json("IC_NEW" to false, "IC_HIT" to false, "PRICE_FORMATED_DISCOUNT" to "", "SIMILAR" to emptyList<String>(),
        "MATERIALS" to emptyList<Any>(), "LABELS" to emptyList<Any>(), "DETAIL_PICTURES" to emptyList<Any>(), "CERT" to emptyList<Any>(),
        "REFFERAL_LINK" to "{base}shop/product/${p.str("CODE")}/?ref=${me.str("cc")}")
    p.entrySet().filter { it.key != "COUNTRIES" && it.key != "STOCK" }.forEach { out.add(it.key, it.value.deepCopy()) }
    val stock = p.obj("STOCK")
    val availability = offices(country).filter { stock.has(it.str("NUMBER")) }.map {
        json("UF_NUMBER" to it.str("NUMBER"), "UF_ADDRESS_SHORT" to it.str("ADRESS_SHORT"), "UF_ADDRESS_FULL" to it.str("ADDRESS_FULL"),
            "UF_PHONE" to it.obj("PHONES").keySet().toList(), "UF_EMAIL" to it.arr("EMAIL").firstOrNull()?.asString, "COUNT" to stock.str(it.str("NUMBER")))
    }
    val sold = country in p.arr("COUNTRIES").strs()
    out.add("AVAILABILITY", availability.toJsonArray())
    out.addProperty("NOT_PRODUCT_THIS_COUNTRY", !sold)
    out.addProperty("IS_AVAILABLE", if (sold && availability.any { it.str("COUNT") != "none" }) 1 else 0)
    out.addProperty("IS_FAVORITE", if (p.str("CODE") in me.arr("favorites").strs()) 1 else 0)
    out.addProperty("SUBSCRIBE", p.str("CODE") in me.arr("notifyMe").strs())
    return out
}

private fun StandInServer.catalog() {
    on(M, "GET", "catalog/sections/", MOB) { seed["categories"] }
    on(M, "GET", "catalog/section/{code}/", MOB) {
        val code = p("code")
        val categories = seed.arr("categories").objs()
        val list = when (code) {
            "top" -> products().filter { it.bool("IC_HIT") }
            "new" -> products().filter { it.bool("IC_NEW") }
            "sale" -> products().filter { it.str("BADGE_SALE").isNotEmpty() }
            "" -> products()
            else -> {
                val category = categories.find { it.str("CODE") == code } ?: fail(404, "No category $code")
                val ids = categories.filter { it.str("PARENT") == category.str("ID") }.map { it.str("ID") } + category.str("ID")
                products().filter { it.str("SECTION") in ids }
            }
        }
        list.map { product(it, me, country) }
    }
    on(M, "GET", "catalog/products/{codes}/", MOB) { p("codes").split('-').mapNotNull { productByCode(it) }.map { product(it, me, country) } }
    on(M, "GET", "catalog/product/{code}/", MOB) { product(productByCode(p("code")) ?: fail(404, "No product ${p("code")}"), me, country) }
    on(M, "GET", "catalog/search/", MOB) {
        val words = q("p").orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
        if (words.isEmpty()) emptyList()
        else products().filter { p -> val text = listOf("NAME", "CODE", "PREVIEW_TEXT", "FORM").joinToString(" ") { p.str(it) }.lowercase()
            words.all { it in text } }.map { product(it, me, country) }
    }
    on(M, "GET", "catalog/search/context/", MOB) { seed["searchHints"] }
    on(M, "GET", "slider/", MOB) { seed["slides"] }
    on(M, "GET", "slider/flash/", MOB) { seed["banner"] }
    on(M, "POST", "notavailiable/", MOB) {
        val p = productByCode(f("CODE").orEmpty()) ?: fail(400, "No product ${f("CODE")}")
        val ok = product(p, me, country).str("IS_AVAILABLE") == "0" && f("EMAIL").orEmpty().contains('@')
        if (ok && p.str("CODE") !in me.arr("notifyMe").strs()) me.arr("notifyMe").add(p.str("CODE"))
        json("status" to ok)
    }
}

// CART AND FAVOURITES

private fun JsonObject.cartQuantity() = obj("cart").entrySet().sumOf { it.value.asInt }

private fun StandInServer.cartAndFavorites() {
    on(M, "GET", "cart/", MOB) { json("status" to true, "quantity" to me.cartQuantity()) }
    on(M, "POST", "cart/add/", MOB) {
        val p = productByCode(f("CODE").orEmpty()) ?: fail(400, "No product ${f("CODE")}")
        if (product(p, me, country).str("IS_AVAILABLE") != "1") fail(400, "The product cannot be ordered now")
        val quantity = f("QUANTITY")?.toIntOrNull()?.takeIf { it > 0 } ?: fail(400, "Wrong quantity")
        val forId = f("MEMBER_ID").orEmpty().ifEmpty { me.str("cc") }
        if (forId != me.str("cc") && me.arr("recipients").objs().none { it.str("MEMBER_ID") == forId })
            fail(400, "$forId is not among the recipients")
        val key = "$forId/${p.str("CODE")}"
        me.obj("cart").addProperty(key, me.obj("cart").num(key).toInt() + quantity)
        json("status" to true, "quantity" to me.cartQuantity())
    }
    on(M, "GET", "favorites", MOB) {
        me.arr("favorites").strs().mapNotNull { productByCode(it) }.map { product(it, me, country) }
    }
    on(M, "POST", "favorites", MOB) {
        val code = productByCode(f("CODE").orEmpty())?.str("CODE") ?: fail(400, "No product ${f("CODE")}")
        val favorites = me.arr("favorites")
        favorites.firstOrNull { it.asString == code }?.let { favorites.remove(it) } ?: favorites.add(code)
        json()
    }
}

// PROFILE INFO, LANGUAGES, FEATURES, SUBSCRIPTIONS, PRIVACY

fun contact(m: JsonObject, type: String) = m.arr("contactList").objs().find { it.str("type") == type }?.str("value").orEmpty()

fun setContact(m: JsonObject, type: String, value: String) {
    val list = m.arr("contactList")
    val entry = list.objs().find { it.str("type") == type }
    when {
        entry != null && value.isEmpty() -> list.remove(entry)
        entry != null -> entry.addProperty("value", value)
        value.isNotEmpty() -> list.add(json("id" to (list.objs().maxOfOrNull { it.num("id").toInt() } ?: 0) + 1,
            "type" to type, "value" to value, "title" to null))
    }
}

fun balance(m: JsonObject) = m.obj("bonuses").obj("BALANCES").num(m.str("currency"))

fun refLink(m: JsonObject) = "{base}${m.str("country").lowercase()}/${m.str("cc")}.html"

private val MESSENGERS = mapOf("TELEGRAM" to "TELEGRAM", "WHATSAPP" to "WHATS_APP", "VIBER" to "VIBER", "SKYPE" to "SKYPE")

/** GET info/: one flat object of strings. */
private fun info(m: JsonObject): JsonObject {
    fun yn(b: Boolean) = if (b) "Y" else "N"
    val type = m.str("type")
    return json("LAST_NAME" to m.str("nameLast"), "NAME" to m.str("nameFirst"), "SECOND_NAME" to m.str("nameMiddle"),
        "TYPE" to type, "CONSUMER" to yn(type == "CONSUMER"), "DISTRIBUTOR" to yn(type == "DISTRIBUTOR"), "CANDIDATE" to yn(type == "CANDIDATE"),
        "STATUS" to "ACTIVE", "ACTIVE" to "Y", "BLOCKED" to "N", "CURRENCY" to m.str("currency"), "EMAIL" to contact(m, "EMAIL"),
        "REG_EMAIL" to contact(m, "EMAIL"), "MOBILE" to m.str("phone"), "MEMBER_ID" to m.str("cc"),
        "TRANSFER" to m.arr("transferMonths").objs().firstOrNull()?.str("BALANCE").orEmpty(),
        "HIDE_EMAIL" to yn(m.bool("isEmailPrivate")), "HIDE_MOBILE" to yn(m.bool("isPhonePrivate")),
        "HIDE_MESSENGER" to yn(m.bool("isMessengersPrivate")), "HIDE_PURCHASES" to yn(m.bool("hidePurchases")),
        "REG_COUNTRY" to m.str("country"), "CURRENT_RANK" to m.str("rank"), "MAX_RANK" to m.str("maxRank"), "CITY" to m.str("city"),
        "ADDRESS" to m.str("address"), "ZIP" to m.str("zip"), "BIRTHDAY" to m.str("birthday"),
        "refCode" to m.str("cc"), "refCodeLink" to refLink(m), "BONUS" to amount(balance(m)),
        "BONUS_FORMATED" to String.format(Locale.US, "%,.2f", balance(m)).replace(',', ' '), "BONUS_CURRENCY" to m.str("currency")
    ).also { out -> MESSENGERS.forEach { (key, type) -> out.addProperty(key, contact(m, type)) } }
}

/** POST info/: checks every field first, then applies them all. */
private fun updateInfo(m: JsonObject, body: JsonObject): JsonObject {
    val fields = mapOf("NAME" to "nameFirst", "LAST_NAME" to "nameLast", "PATRONYMICS" to "nameMiddle", "BIRTHDAY" to "birthday",
        "STATE" to "region", "CITY" to "city", "MOBILE" to "phone", "ADDRESS" to "address", "ZIP" to "zip", "country" to "country",
        "REASON_TYPE" to "changeReasonType", "REASON" to "changeReason", "NOT_REG_MOBILE" to "notRegMobile", "PASSWORD" to "password")
    val flags = mapOf("HIDE_EMAIL" to "isEmailPrivate", "HIDE_MOBILE" to "isPhonePrivate", "HIDE_MESSENGER" to "isMessengersPrivate",
        "HIDE_PURCHASES" to "hidePurchases")
    val error = when {
        body.has("EMAIL") && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(body.str("EMAIL")) -> "Wrong e-mail"
        body.has("MOBILE") && !Regex("\\+?[0-9]{7,15}").matches(body.str("MOBILE")) -> "Wrong phone number"
        body.has("BIRTHDAY") && runCatching { SimpleDateFormat("yyyyMMdd", Locale.US).apply { isLenient = false }.parse(body.str("BIRTHDAY")) }.isFailure -> "Wrong birthday"
        body.has("PASSWORD") && body.str("PASSWORD").length < 6 -> "The password is shorter than 6 characters"
        listOf("NAME", "LAST_NAME", "CITY").any { body.has(it) && body.str(it).isBlank() } -> "Fill in the name and the city"
        body.keySet().any { it !in fields && it !in flags && it != "EMAIL" && it !in MESSENGERS } -> "Unknown field"
        else -> null
    }
    if (error != null) return json("status" to false, "error" to error)
    body.keySet().forEach { key ->
        when (key) {
            in fields -> m.addProperty(fields.getValue(key), body.str(key).removePrefix("+"))
            in flags -> m.addProperty(flags.getValue(key), body.bool(key))
            "EMAIL" -> setContact(m, "EMAIL", body.str(key))
            else -> setContact(m, MESSENGERS.getValue(key), body.str(key))
        }
    }
    return json("status" to true, "error" to null)
}

private fun head(s: StandInServer, m: JsonObject): List<JsonObject> {
    val consultant = m.str("upline")
    val recommender = m.str("recommender").ifEmpty { consultant }
    return listOf(consultant, recommender).distinct().mapNotNull { s.member(it) }.map { h ->
        val messengers = !h.bool("isMessengersPrivate")
        json("MEMBER_ID" to h.str("cc"), "RECOMMENDER" to (h.str("cc") == recommender), "CONSULTANT" to (h.str("cc") == consultant),
            "LAST_NAME" to h.str("nameLast"), "NAME" to h.str("nameFirst"),
            "PHONE" to if (h.bool("isPhonePrivate")) "" else h.str("phone"), "EMAIL" to if (h.bool("isEmailPrivate")) "" else contact(h, "EMAIL"),
            "SKYPE" to if (messengers) contact(h, "SKYPE") else "", "TELEGRAM" to if (messengers) contact(h, "TELEGRAM") else "",
            "WHATSAPP" to if (messengers) contact(h, "WHATS_APP") else "", "VIBER" to if (messengers) contact(h, "VIBER") else "",
            "AVATAR" to h.str("avatar"))
    }
}

private fun StandInServer.info() {
    on(M, "GET", "info/", MOB) { info(me) }
    on(M, "POST", "info/", MOB) { updateInfo(me, body()) }
    on(M, "GET", "info/head/", MOB) { json("status" to true, "HEADS" to head(this@info, me)) }
    on(M, "GET", "info/budget/", MOB) {
        JsonObject().also { out ->
            me.obj("bonuses").obj("BALANCES").entrySet().filter { it.value.asDouble != 0.0 }
                .forEach { (cur, v) -> out.add(cur, json("ACCOUNT_BUDGET" to amount(v.asDouble), "LIMITED" to false)) }
        }
    }
    on(M, "GET", "langs/", Tok.ANY) {
        json("UPDATE_DESCRIPTION" to app.str("updateDescription"), "transfer" to json("info" to app.str("transferInfo")))
    }
    // showCode: the wallet asks for a code (one is set, or the member's "walletCodeRequired" demands one)
    on(M, "GET", "infoSecurity/", MOB) { json("showCode" to (me.str("codePassword").isNotEmpty() || me.bool("walletCodeRequired"))) }
    on(M, "GET", "alert/", MOB) { seed["alerts"] }
    on(M, "GET", "info/languages/", MOB) { json("status" to true, "languages" to seed["consultantLanguages"]) }
    on(M, "POST", "info/languages/", MOB) {
        val ids = f("language").orEmpty().split(',').filter { it.isNotBlank() }
        if (ids.any { !seed.obj("consultantLanguages").has(it) }) fail(400, "Unknown language")
        me.add("languages", ids.toJsonArray())
        json()
    }
    on(M, "POST", "auth/", null) {
        val ok = member(f("LOGIN"))?.str("password") == f("PASSWORD")
        json("status" to ok, "error" to if (ok) null else "Wrong password")
    }
    on(M, "GET", "learn/", MOB) {
        val closed = me.arr("closedFeatures").strs()
        seed.arr("features").objs().filter { it.str("ID") !in closed }
    }
    on(M, "POST", "learn/", MOB) {
        val id = f("ID").orEmpty()
        if (seed.arr("features").objs().none { it.str("ID") == id }) json("status" to false, "error" to "No feature $id")
        else { if (id !in me.arr("closedFeatures").strs()) me.arr("closedFeatures").add(id); json("status" to true, "error" to null) }
    }
    on(M, "GET", "subscribe/", MOB) {
        json("status" to true, "SUBSCRIBES" to seed["subscriptions"], "UNSUBSCRIBE_NUMBERS" to me.arr("unsubscribed"))
    }
    on(M, "POST", "subscribe/", MOB) {
        val number = f("subscribeNumber").orEmpty()
        if (!seed.obj("subscriptions").has(number) || f("subscribe") !in listOf("Y", "N")) fail(400, "Unknown subscription or answer")
        val off = me.arr("unsubscribed")
        off.firstOrNull { it.asString == number }?.let { off.remove(it) }
        if (f("subscribe") == "N") off.add(number)
        json()
    }
    on(M, "GET", "privacy/", MOB) {
        json("policy" to (me.num("privacyAccepted") >= app.num("privacyVersion")), "version" to app.num("privacyVersion").toInt(),
            "text" to app.str("privacyText"))
    }
    on(M, "POST", "privacy/", MOB) {
        val ok = f("version") == app.num("privacyVersion").toInt().toString()
        if (ok) me.addProperty("privacyAccepted", app.num("privacyVersion").toInt())
        json("status" to ok)
    }
    on(M, "GET", "autocomplete/", null) {
        val lat = q("latitude")?.toDoubleOrNull() ?: fail(400, "latitude is missing")
        val lng = q("longitude")?.toDoubleOrNull() ?: fail(400, "longitude is missing")
        val nearest = members.filter { it.str("type") == "DISTRIBUTOR" && it.arr("location").size() == 2 }
            .map { it to km(lat, lng, it.arr("location")[0].asDouble, it.arr("location")[1].asDouble) }.minByOrNull { it.second }
            ?.takeIf { it.second <= app.num("autocompleteRadiusKm") }
        if (nearest == null) json("status" to false, "error" to "No consultant nearby",
            "user" to json("member_id" to null, "geolocation" to emptyList<String>(), "country" to null, "delta" to null, "member_name" to null))
        else nearest.first.let { m ->
            json("status" to true, "error" to null, "user" to json("member_id" to m.str("cc"), "geolocation" to m.arr("location").map { it.asString },
                "country" to m.str("country"), "delta" to amount(Math.round(nearest.second * 10) / 10.0),
                "member_name" to "${m.str("nameFirst")} ${m.str("nameLast")}"))
        }
    }
}

private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
    return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
}

// NOTIFICATIONS AND THEIR SETTINGS

private fun StandInServer.notifications() {
    on(M, "GET", "settings/", MOB) { me.obj("settings").deepCopy().also { it.addProperty("status", true) } }
    on(M, "POST", "settings/", MOB) {
        if (f("TOKEN") == null) fail(400, "TOKEN is missing")
        listOf("PUSH_PROMO", "PUSH_ORDER").forEach { key ->
            f(key)?.let { me.obj("settings").addProperty(key, it.toIntOrNull()?.takeIf { v -> v in 0..1 } ?: fail(400, "Wrong $key")) }
        }
        me.obj("settings").addProperty("TOKEN", f("TOKEN"))
        json()
    }
    on(M, "GET", "notification", MOB) { me.arr("notifications").objs().sortedByDescending { it.num("timestamp") } }
    on(M, "GET", "notification/new", MOB) { me.arr("notifications").objs().filter { !it.bool("isRead") }.sortedByDescending { it.num("timestamp") } }
    on(M, "GET", "notification/update", MOB) { me.arr("notifications").objs().forEach { it.addProperty("isRead", true) }; json() }
}

// ORDERS

private val ORDER_DATE = SimpleDateFormat("dd.MM.yy HH:mm", Locale.US)

/** An order with its totals, names and pictures worked out from its basket and the catalog. */
private fun StandInServer.order(o: JsonObject, me: JsonObject): JsonObject {
    val out = o.deepCopy()
    val currency = me.str("currency")
    fun money(d: Double) = "${amount(d)} $currency"
    val basket = o.arr("BASKET").objs().map { b ->
        val m = member(b.str("MEMBER_ID"))
        val items = b.arr("ITEMS").objs().map { i ->
            val p = productByCode(i.str("CODE")) ?: JsonObject()
            val q = i.num("QUANTITY")
            json("CODE" to i.num("CODE").toInt(), "QUANTITY" to q.toInt(), "TRANSFER" to i.num("TRANSFER").toInt(), "PRICE" to p.num("PRICE") * q,
                "PRICE_FORMATTED" to money(p.num("PRICE") * q), "BONUS" to p.num("BB") * q, "NAME" to p.str("NAME"),
                "PREVIEW_PICTURE" to p.str("PREVIEW_PICTURE"), "LINK" to "/shop/${p.str("CODE")}/")
        }
        fun sum(k: String, transfer: Boolean? = null) =
            items.filter { transfer == null || (it.num("TRANSFER") > 0) == transfer }.sumOf { it.num(k) }
        json("MEMBER_ID" to b.str("MEMBER_ID"), "NAME" to "${m?.str("nameFirst").orEmpty()} ${m?.str("nameLast").orEmpty()}".trim(),
            "AVATAR" to m?.str("avatar").orEmpty(), "PRODUCTS" to sum("QUANTITY").toInt(), "BONUS" to sum("BONUS"), "SUM" to sum("PRICE"),
            "BONUS_P" to sum("BONUS", false), "BONUS_T" to sum("BONUS", true),
            "PRODUCTS_P" to sum("QUANTITY", false).toInt(), "PRODUCTS_T" to sum("QUANTITY", true).toInt(), "ITEMS" to items)
    }
    fun total(k: String) = basket.sumOf { it.num(k) }
    val full = total("SUM") + o.num("PRICE_DELIVERY")
    val id = o.str("ORDER_ID")
    listOf("PRODUCTS", "PRODUCTS_P", "PRODUCTS_T").forEach { out.addProperty(it, total(it).toInt()) }
    listOf("BONUS", "BONUS_P", "BONUS_T").forEach { out.addProperty(it, total(it)) }
    return out.also {
        it.add("BASKET", basket.toJsonArray())
        it.addProperty("CURRENCY", currency)
        it.addProperty("MEMBER_ID", me.num("cc").toInt())
        it.addProperty("FULL_PRICE", amount(full))
        it.addProperty("FULL_PRICE_FORMATTED", amount(full))
        it.addProperty("PRODUCT_SUM", total("SUM"))
        it.addProperty("PRODUCT_SUM_FORMATTED", money(total("SUM")))
        it.addProperty("PRICE_DELIVERY", amount(o.num("PRICE_DELIVERY")))
        it.addProperty("PRICE_DELIVERY_FORMATTED", money(o.num("PRICE_DELIVERY")))
        it.addProperty("PHONE", me.str("phone"))
        it.addProperty("EMAIL", contact(me, "EMAIL"))
        it.addProperty("FIO", "${me.str("nameLast")} ${me.str("nameFirst")}")
        it.addProperty("LINK_PAY", if (o.str("STATUS") == "UNPAID") "/personal/order/payment/?ORDER_ID=$id" else null)
        it.addProperty("COPY_ORDER", "/personal/order/copy/?ORDER_ID=$id")
    }
}

private fun StandInServer.orders() {
    on(M, "GET", "orders/", MOB) {
        val limit = q("limit")?.toIntOrNull()?.takeIf { it > 0 } ?: 10
        val page = q("page")?.toIntOrNull()?.takeIf { it > 0 } ?: 1
        val type = q("type") ?: "ONLINE"
        me.arr("orders").objs().filter { it.str("ORDER_WHERE_IS_CREATED") == type }
            .sortedByDescending { ORDER_DATE.parse(it.str("CREATE_DATE")).time }
            .drop((page - 1) * limit).take(limit)
            .map { order(it, me).pick("ORDER_ID", "CREATE_DATE", "CURRENCY", "ORDER_WHERE_IS_CREATED", "STATUS", "MEMBER_ID", "FULL_PRICE",
                "FULL_PRICE_FORMATTED", "PRODUCTS", "PRODUCTS_P", "PRODUCTS_T", "BONUS", "BONUS_P", "BONUS_T") }
    }
    on(M, "GET", "order/{id}", MOB) {
        me.arr("orders").objs().find { it.str("ORDER_ID") == p("id") }?.let { order(it, me) } ?: json("ORDER_ID" to 0)
    }
    on(M, "GET", "order/{id}/", MOB) {
        if (q("ACTION") != "CANCEL") fail(400, "Unknown ACTION")
        val o = me.arr("orders").objs().find { it.str("ORDER_ID") == p("id") }
        when {
            o == null -> json("status" to false, "error" to "No order ${p("id")}")
            o.str("STATUS") != "UNPAID" -> json("status" to false, "error" to "Only an unpaid order can be canceled")
            else -> { o.addProperty("STATUS", "CANCELED"); json("status" to true, "error" to "") }
        }
    }
}

// BONUSES AND TRANSFERS

private fun StandInServer.wallet() {
    on(M, "GET", "bonuses/", MOB) {
        if (me.obj("bonuses").arr("REPORT").size() > app.num("bonusReportLimit")) throw Fail(400, "Limit", "Limit").also { it.body.addProperty("ERROR_API", "Limit") }
        me.obj("bonuses")
    }
    on(M, "GET", "report/", MOB) {
        val period = q("period")?.toIntOrNull()
        if (q("type") != "bonus" || period == null || period !in 1..12) json("STATUS" to "ERROR", "CODE" to "WRONG_REQUEST")
        else json("STATUS" to "OK", "CODE" to "R${nextId()}").also { me.arr("bonusReports").add(json("period" to period, "code" to it.str("CODE"))) }
    }
    on(M, "GET", "transfer/months/", MOB) { me.arr("transferMonths") }
    on(M, "POST", "transfer/", MOB) {
        val month = me.arr("transferMonths").objs().find { it.str("YEAR") + it.str("MONTH") == f("MONTH") }
        /** The receivers and points asked for, or the reason they cannot be sent. */
        fun check(pairs: List<Pair<String, String>>): String? {
            val total = pairs.sumOf { it.second.toDoubleOrNull() ?: 0.0 }
            return when {
                month == null -> "No balance for month ${f("MONTH")}"
                pairs.isEmpty() -> "No receivers"
                pairs.any { (cc, _) -> member(cc)?.str("type") != "DISTRIBUTOR" || cc == me.str("cc") } -> "A receiver is not another distributor"
                pairs.any { (it.second.toDoubleOrNull() ?: 0.0) <= 0 } -> "Wrong number of points"
                total > month.num("BALANCE") -> "Not enough points"
                else -> null
            }
        }
        when (f("ACTION")) {
            "CheckTransferPerson" -> {
                val cc = f("MEMBER_ID").orEmpty()
                check(listOf(cc to f("TRANSFER_POINTS").orEmpty()))?.let { json("status" to false, "member" to it) }
                    ?: json("status" to true, "member" to member(cc)!!.let { "${it.str("nameLast")} ${it.str("nameFirst")}" })
            }
            "Transfer" -> {
                val pairs = form.keys.mapNotNull { Regex("MEMBERS\\[(.+)]").matchEntire(it)?.groupValues?.get(1) }.map { it to f("MEMBERS[$it]").orEmpty() }
                check(pairs)?.let { json("status" to false, "member" to it) } ?: run {
                    pairs.forEach { (cc, points) ->
                        month!!.addProperty("BALANCE", amount(month.num("BALANCE") - points.toDouble()))
                        val to = member(cc)!!.arr("transferMonths")
                        val theirs = to.objs().find { it.str("YEAR") == month.str("YEAR") && it.str("MONTH") == month.str("MONTH") }
                            ?: json("YEAR" to month.str("YEAR"), "MONTH" to month.str("MONTH"), "BALANCE" to "0", "NOT_PAID_POINTS" to "0").also { to.add(it) }
                        theirs.addProperty("BALANCE", amount(theirs.num("BALANCE") + points.toDouble()))
                    }
                    me.arr("transfers").add(json("month" to f("MONTH"), "members" to pairs.toMap()))
                    json("status" to true, "member" to pairs.map { it.first })
                }
            }
            else -> fail(400, "Unknown ACTION")
        }
    }
}

// GROUP-PURCHASE RECIPIENTS, AVATAR, WALLET CODE

private fun StandInServer.recipientsAndCode() {
    on(M, "GET", "recipient/list/", MOB) { me.arr("recipients") }
    on(M, "POST", "recipient/add/", MOB) {
        val cc = f("MEMBER_ID").orEmpty()
        val m = member(cc)
        val error = when {
            m == null -> "No member $cc"
            cc == me.str("cc") -> "You cannot add yourself"
            !m.str("nameLast").equals(f("LAST_NAME").orEmpty().trim(), ignoreCase = true) -> "The last name does not match the card"
            me.arr("recipients").objs().any { it.str("MEMBER_ID") == cc } -> "$cc is already a recipient"
            else -> null
        }
        if (error == null) me.arr("recipients").add(json("NAME" to m!!.str("nameFirst"), "LAST_NAME" to m.str("nameLast"), "MEMBER_ID" to cc))
        json("ERROR" to if (error == null) "N" else "Y", "ERROR_MESSAGE" to error)
    }
    on(M, "POST", "recipient/delete/", MOB) {
        val r = me.arr("recipients").objs().find { it.str("MEMBER_ID") == f("MEMBER_ID") }
        r?.let { me.arr("recipients").remove(it) }
        json("ERROR" to if (r == null) "Y" else "N")
    }
    on(M, "POST", "avatar/", MOB) {
        val (file, bytes) = parts["avatar"]?.takeIf { it.second.isNotEmpty() } ?: fail(400, "No avatar")
        val name = "avatar-${me.str("cc")}-${nextId()}.${file.orEmpty().substringAfterLast('.', "png")}"
        uploads[name] = bytes
        me.addProperty("avatar", "{base}img/$name")
        json()
    }
    on(M, "GET", "infoCode/", MOB) { json("PASS" to me.str("codePassword")) }
    on(M, "POST", "infoCode/", MOB) {
        val code = f("PASS").orEmpty()
        val ok = code.isEmpty() || Regex("[0-9]{4}").matches(code)
        if (ok) me.addProperty("codePassword", code)
        json("status" to ok)
    }
}

// FILE STORAGE

private fun StandInServer.files() {
    // section: the folder opened (none: the root); a folder's amountOfFiles counts what it holds
    on(M, "GET", "storage/", null) {
        val all = seed.arr("storage").objs()
        val folder = q("section")?.toIntOrNull() ?: 0
        all.filter { it.num("PARENT_ID").toInt() == folder }.map { s ->
            s.deepCopy().also { if (s.str("CONTENT_TYPE").isEmpty()) it.addProperty("amountOfFiles", all.count { f -> f.num("PARENT_ID") == s.num("ID") }.toString()) }
        }
    }
}
