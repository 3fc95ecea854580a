/*
 * Stand-in server (see StandInServer.kt): the backend host, Backend.BACKEND_API_RELEASE. Login,
 * session, profile, registration, indicators, structure with its forecast, and leads.
 */
package com.garrorel.app.stubs.server

import com.garrorel.app.stubs.server.StandInServer.Tok
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.random.Random

private const val B = "b"
private val ACC = Tok.ACC
private const val DAY = 24L * 3600 * 1000

/** Structure index codes as StructureEntry names them, and their IndexType. */
private val INDEX_TYPES = linkedMapOf("LO" to "PERSONAL_VOLUME", "NSO" to "CUMULATIVE_NET_VOLUME", "GO" to "GROUP_VOLUME",
    "SOP" to "NET_VOLUME", "SOPbalanced" to "BALANCED_SOP")

internal fun StandInServer.backendRoutes() {
    auth()
    profileAndStatic()
    structure()
    forecast()
    leads()
    registration()
}

// AUTH

private fun StandInServer.auth() {
    on(B, "POST", "auth/", null) {
        val m = member(body().str("cc").trim())
        if (m == null || m.str("password") != body().str("password")) fail(400, "Wrong card number or password", "WRONG_CREDENTIALS")
        json("token" to issueToken(m.str("cc"), ACC).first)
    }
    on(B, "GET", "auth/co/", ACC) {
        val (token, expires) = issueToken(me.str("cc"), Tok.MOB, header("X-Access-Token"))
        json("value" to token, "expiryDateTime" to formatDate(expires))
    }
    on(B, "POST", "auth/logout/", ACC) { endSession(header("X-Access-Token")!!); json() }
    on(B, "POST", "auth/change_password_request/", null) {
        val m = member(body().str("cc"))
        if (m == null || !contact(m, "EMAIL").equals(body().str("email").trim(), ignoreCase = true)) fail(400, "Wrong card number or e-mail")
        resetCodes[m.str("cc")] = java.util.UUID.randomUUID().toString().replace("-", "") // 32 characters, as AuthRestoreCodeScreen asks
        json()
    }
    on(B, "POST", "auth/change_password/", null) {
        val cc = body().str("cc")
        if (resetCodes[cc] == null || resetCodes[cc] != body().str("code")) fail(400, "Wrong or used code")
        if (body().str("password").length < 6) fail(400, "The password is shorter than 6 characters")
        member(cc)!!.addProperty("password", body().str("password"))
        resetCodes.remove(cc)
        json()
    }
    on(B, "GET", "check_version/", ACC) {
        val current = q("version")?.toLongOrNull() ?: 0
        json("actualVersion" to app.str("actualVersion"), "currentVersion" to current.toString(),
            "needNotify" to (current < app.num("actualVersion").toLong()), "distributiveUrl" to app.str("distributiveUrl"))
    }
}

// PROFILE, DICTIONARIES, INDICATORS

private fun StandInServer.calcs() = seed.arr("calcs").objs()
private fun StandInServer.calc(id: String) = calcs().find { it.str("id") == id }
private fun StandInServer.rankIndex(rank: String) = seed.arr("ranks").strs().indexOf(rank)

/** A member's value of one index code (LO, GO...) in a calculation. */
private fun stat(m: JsonObject, calcId: String, code: String) = m.obj("stats").obj(calcId).num(code)
private fun rankAt(m: JsonObject, calcId: String) = m.obj("stats").obj(calcId).str("rank").ifEmpty { m.str("rank") }

private fun StandInServer.profile(m: JsonObject): JsonObject {
    val lastCalc = calcs().maxByOrNull { parseDate(it.str("month")) ?: 0 }?.str("id").orEmpty()
    return m.pick("cc", "avatar", "nameFirst", "nameMiddle", "nameLast", "country", "city", "type", "rank", "isRankOpen", "isRankNew",
        "phone", "isPhonePrivate", "isEmailPrivate", "isMessengersPrivate", "contactList").also {
        it.add("indices", INDEX_TYPES.map { (code, type) ->
            json("type" to type, "currentValue" to stat(m, lastCalc, code),
                "forecastValue" to if (code == "GO") forecastGO(m, m, lastCalc) else stat(m, lastCalc, code))
        }.toJsonArray())
        it.addProperty("refLink", refLink(m))
        it.add("balance", json("amount" to amount(balance(m)), "currency" to m.str("currency"), "transferBonus" to null))
    }
}

private fun StandInServer.structureStats(m: JsonObject, calc: JsonObject) = json("month" to calc.str("month"),
    "rank" to rankAt(m, calc.str("id")), "indexList" to INDEX_TYPES.map { (code, type) -> json("type" to type, "value" to amount(stat(m, calc.str("id"), code))) },
    "calcTime" to calc.str("calcTime"), "type" to calc.str("type"), "isOpen" to m.bool("isRankOpen"), "isNew" to m.bool("isRankNew"))

private fun StandInServer.profileAndStatic() {
    on(B, "GET", "profile/", ACC) { profile(me) }
    on(B, "PATCH", "profile/", ACC) {
        val body = body()
        body.entrySet().forEach { (k, v) ->
            when (k) {
                "phone" -> if (!Regex("\\+?[0-9]{7,15}").matches(v.asString)) fail(400, "Wrong phone number")
                "isPhonePrivate", "isEmailPrivate", "isMessengersPrivate" -> if (!v.isJsonPrimitive || !v.asJsonPrimitive.isBoolean) fail(400, "$k is not a boolean")
                "contactList" -> if (!v.isJsonArray || v.asJsonArray.any { !it.isJsonObject || it.asJsonObject.str("type").isEmpty() }) fail(400, "Wrong contactList")
                else -> fail(400, "$k cannot be changed")
            }
        }
        body.entrySet().forEach { (k, v) -> me.add(k, if (k == "phone") JsonPrimitive(v.asString.removePrefix("+")) else v) }
        json()
    }
    on(B, "GET", "static/maximum-candidate-days/", ACC) { app.num("maxCandidateDays").toInt() }
    on(B, "GET", "static/minimum-index-values/", ACC) { seed["minIndexValues"] }
    on(B, "GET", "indicator/", ACC) {
        distributorOnly(me)
        val finals = calcs().filter { it.str("type") == "F" }.sortedByDescending { parseDate(it.str("month")) ?: 0 }
        json("cc" to me.str("cc"), "maxRank" to me.str("maxRank"),
            "unfulfilledRankMonths" to finals.takeWhile { rankAt(me, it.str("id")) != me.str("maxRank") }.size,
            "stats" to calcs().map { structureStats(me, it) })
    }
}

private fun distributorOnly(me: JsonObject) {
    if (me.str("type") != "DISTRIBUTOR") fail(403, "The back office is open to distributors only", "FORBIDDEN")
}

// STRUCTURE

private fun StandInServer.downline(cc: String) = members.filter { it.str("upline") == cc && cc.isNotEmpty() }

/** How many lines below me the member is (0 for me); null when outside my structure. */
private fun StandInServer.level(me: JsonObject, m: JsonObject): Int? {
    var cur: JsonObject? = m
    var n = 0
    while (cur != null) {
        if (cur.str("cc") == me.str("cc")) return n
        cur = member(cur.str("upline"))
        n++
    }
    return null
}

private fun StandInServer.inStructure(me: JsonObject, cc: String): JsonObject =
    member(cc)?.takeIf { level(me, it) != null } ?: fail(403, "$cc is not in your structure", "FORBIDDEN")

private fun StandInServer.entry(me: JsonObject, m: JsonObject, calcId: String) =
    m.pick("cc", "type", "isRankOpen", "isRankNew", "avatar", "nameFirst", "nameLast").also { e ->
        e.addProperty("rank", rankAt(m, calcId))
        e.addProperty("hasBranch", downline(m.str("cc")).isNotEmpty())
        INDEX_TYPES.keys.forEach { e.addProperty(it, amount(stat(m, calcId, it))) }
        e.add("branch", JsonArray())
        e.addProperty("branchLevel", level(me, m))
        e.add("isSelected", null)
    }

private fun registeredDaysAgo(m: JsonObject) = ((System.currentTimeMillis() - (parseDate(m.str("registered")) ?: 0)) / DAY).toInt()

/** The member filter of the structure screen, as stored by PUT structure/filter/. */
private fun StandInServer.matches(me: JsonObject, m: JsonObject, calcId: String): Boolean {
    val f = me.obj("structureFilter")
    val rank = rankAt(m, calcId)
    val tags = me.obj("notes").obj(m.str("cc")).arr("tagList").strs()
    val reg = m.str("registered").substringBefore('T')
    return when (f.str("membersType")) {
        "PERSONAL" -> m.str("upline") == me.str("cc")
        "DIRECTORS" -> rankIndex(rank) >= rankIndex("DIRECTOR")
        else -> true
    } && (f.value("rankList") == null || rank in f.arr("rankList").strs()) &&
        (f.value("tagIdList") == null || f.arr("tagIdList").strs().any { it in tags }) &&
        (f.value("regDate") == null || reg in f.obj("regDate").str("from").substringBefore('T')..f.obj("regDate").str("to").substringBefore('T')) &&
        (!f.bool("newcomersOnly") || registeredDaysAgo(m) <= app.num("maxCandidateDays")) &&
        f.arr("indices").objs().all { r ->
            val code = INDEX_TYPES.entries.find { it.value == r.str("type") }?.key
            val v = if (code == null) 0.0 else stat(m, calcId, code)
            (r.value("from") == null || v >= r.num("from")) && (r.value("to") == null || v <= r.num("to"))
        }
}

/**
 * A search of my structure: my first line down to the members whose card number or name holds
 * [query], each level in its parent's branch, the matches marked isSelected (what the screen expands
 * and highlights).
 */
private fun StandInServer.found(me: JsonObject, query: String, entry: (JsonObject) -> JsonObject): JsonArray {
    val text = query.trim().lowercase()
    fun hit(m: JsonObject) = text.isNotEmpty() && listOf("cc", "nameFirst", "nameLast").any { text in m.str(it).lowercase() }
    fun level(cc: String): List<JsonObject> = downline(cc).mapNotNull { m ->
        val below = level(m.str("cc"))
        if (!hit(m) && below.isEmpty()) null
        else entry(m).also { e -> e.add("branch", below.toJsonArray()); if (hit(m)) e.addProperty("isSelected", true) }
    }
    return level(me.str("cc")).toJsonArray()
}

private fun tags(list: JsonArray, ids: List<String>) = list.objs().filter { it.str("id") in ids }.map { it.deepCopy() }

/** The tag ids of a JSON array that holds ids or tag objects. */
private fun tagIds(e: JsonElement?): List<String> =
    e?.takeIf { it.isJsonArray }?.asJsonArray?.map { if (it.isJsonObject) it.asJsonObject.str("id") else it.asString } ?: fail(400, "tagList is not a list")

private fun StandInServer.structure() {
    on(B, "GET", "structure/calcs/", ACC) { distributorOnly(me); calcs() }
    on(B, "GET", "structure/{cc}/calc/{calcId}/", ACC) {
        distributorOnly(me)
        inStructure(me, p("cc"))
        downline(p("cc")).filter { matches(me, it, p("calcId")) }.map { entry(me, it, p("calcId")) }
    }
    on(B, "GET", "structure/calc/{id}/find/", ACC) {
        distributorOnly(me)
        found(me, q("query").orEmpty()) { entry(me, it, p("id")) }
    }
    on(B, "GET", "structure/profile/{cc}/calc/{calcId}/", ACC) {
        distributorOnly(me)
        val m = inStructure(me, p("cc"))
        val note = me.obj("notes").obj(m.str("cc"))
        val birthday = runCatching { SimpleDateFormat("yyyyMMdd", Locale.US).parse(m.str("birthday")).time }.getOrNull()
        val messengers = if (m.bool("isMessengersPrivate")) m.arr("contactList").objs().filter { it.str("type") == "EMAIL" } else m.arr("contactList").objs()
        m.pick("cc", "avatar", "nameFirst", "nameMiddle", "nameLast", "country", "city", "type", "isRankOpen", "isRankNew", "maxRank").also {
            it.addProperty("rank", rankAt(m, p("calcId")))
            it.addProperty("phone", if (m.bool("isPhonePrivate")) "" else m.str("phone"))
            it.add("contactList", messengers.filter { c -> c.str("type") != "EMAIL" || !m.bool("isEmailPrivate") }.toJsonArray())
            it.addProperty("birthday", birthday?.let { t -> formatDate(t) })
            it.addProperty("notifyBirthday", note.bool("notifyBirthday"))
            it.addProperty("dateRegistration", m.str("registered"))
            it.addProperty("daysAfterRegistration", registeredDaysAgo(m))
            it.add("stats", calcs().map { c -> structureStats(m, c) }.toJsonArray())
            it.addProperty("note", note.str("note"))
            it.add("dateNote", note.get("dateNote"))
            it.add("tagList", tags(me.arr("structureTags"), note.arr("tagList").strs()).toJsonArray())
        }
    }
    on(B, "PATCH", "structure/profile/{cc}/calc/{calcId}/", ACC) {
        distributorOnly(me)
        val cc = inStructure(me, p("cc")).str("cc")
        val body = body()
        val note = me.obj("notes").obj(cc)
        body.entrySet().forEach { (k, v) ->
            when (k) {
                "note" -> { note.addProperty("note", v.asString); note.addProperty("dateNote", formatDate(System.currentTimeMillis())) }
                "tagList" -> note.add("tagList", tags(me.arr("structureTags"), tagIds(v)).map { it.str("id").toInt() }.toJsonArray())
                else -> fail(400, "$k cannot be changed")
            }
        }
        json()
    }
    on(B, "GET", "structure/filter/", ACC) { me.obj("structureFilter") }
    on(B, "PUT", "structure/filter/", ACC) { me.add("structureFilter", body()); json() }
    tagRoutes("structure/tags/", "structureTags") { id ->
        me.obj("notes").entrySet().forEach { (_, n) -> n.asJsonObject.add("tagList", n.asJsonObject.arr("tagList").filter { it.asString != id }.toJsonArray()) }
    }
}

/** GET, POST, PATCH and DELETE of a member's tag list; onDelete takes the tag off what carries it. */
private fun StandInServer.tagRoutes(path: String, key: String, onDelete: StandInServer.Req.(String) -> Unit) {
    fun StandInServer.Req.name() = json.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "A tag name is expected")
    fun StandInServer.Req.tag() = me.arr(key).objs().find { it.str("id") == p("id") } ?: fail(404, "No tag ${p("id")}")
    on(B, "GET", path, ACC) { me.arr(key) }
    on(B, "POST", path, ACC) {
        val name = name()
        if (me.arr(key).objs().any { it.str("name").equals(name, ignoreCase = true) }) fail(400, "The tag $name exists")
        json("id" to nextId(), "name" to name).also { me.arr(key).add(it) }
    }
    on(B, "PATCH", "$path{id}/", ACC) {
        val name = name()
        tag().addProperty("name", name)
        // Leads hold copies of their tags (structure notes hold ids only).
        me.arr("leads").objs().forEach { l -> l.arr("tagList").objs().filter { it.str("id") == p("id") }.forEach { it.addProperty("name", name) } }
        json()
    }
    on(B, "DELETE", "$path{id}/", ACC) {
        me.arr(key).remove(tag())
        this.onDelete(p("id"))
        json()
    }
}

// FORECAST (calculations of type C): a planned group volume per member, rolled up the structure

private fun StandInServer.plan(me: JsonObject, calcId: String, cc: String): JsonObject? =
    me.obj("forecasts").value("$calcId/$cc")?.asJsonObject?.takeIf { it.bool("enableForecast") }

/** Group volume with the plans of me for the member and its downline. */
private fun StandInServer.forecastGO(me: JsonObject, m: JsonObject, calcId: String): Double =
    plan(me, calcId, m.str("cc"))?.num("value")
        ?: (stat(m, calcId, "GO") + downline(m.str("cc")).sumOf { forecastGO(me, it, calcId) - stat(it, calcId, "GO") })

/** The highest rank whose minimum values the forecast meets, never below the present one. */
private fun StandInServer.forecastRank(m: JsonObject, calcId: String, go: Double): String {
    var best = rankAt(m, calcId)
    seed.arr("minIndexValues").objs().forEach { r ->
        val met = r.arr("indexList").objs().all { i ->
            val code = INDEX_TYPES.entries.find { it.value == i.str("type") }?.key
            (if (code == "GO") go else if (code == null) 0.0 else stat(m, calcId, code)) >= i.num("value")
        }
        if (met && rankIndex(r.str("rank")) > rankIndex(best)) best = r.str("rank")
    }
    return best
}

private fun StandInServer.forecastValues(me: JsonObject, m: JsonObject, calcId: String) = json(
    "minValue" to (seed.arr("minIndexValues").objs().find { it.str("rank") == "DIRECTOR" }?.arr("indexList")?.objs()
        ?.find { it.str("type") == "GROUP_VOLUME" }?.num("value") ?: 0.0),
    "defaultValue" to stat(m, calcId, "GO"), "currentValue" to forecastGO(me, m, calcId))

private fun StandInServer.forecastEntry(me: JsonObject, m: JsonObject, calcId: String): JsonObject {
    val go = forecastGO(me, m, calcId)
    val now = rankAt(m, calcId)
    val next = forecastRank(m, calcId, go)
    return m.pick("cc", "type", "isRankOpen", "isRankNew", "avatar", "nameFirst", "nameLast").also { e ->
        e.add("rank", json("currentRank" to json("type" to now, "isOpen" to m.bool("isRankOpen"), "isNew" to m.bool("isRankNew")),
            "forecastRank" to json("type" to next, "isOpen" to false, "isNew" to (next != now))))
        e.add("indices", INDEX_TYPES.map { (code, type) ->
            json("type" to type, "currentValue" to stat(m, calcId, code), "forecastValue" to if (code == "GO") go else stat(m, calcId, code))
        }.toJsonArray())
        e.add("forecastValues", forecastValues(me, m, calcId))
        e.addProperty("hasBranch", downline(m.str("cc")).isNotEmpty())
        e.add("branch", JsonArray())
        e.addProperty("branchLevel", level(me, m))
        e.add("isSelected", null)
        e.addProperty("isForecastEnabled", plan(me, calcId, m.str("cc")) != null)
        e.addProperty("isForecasted", go != stat(m, calcId, "GO"))
    }
}

private fun StandInServer.forecast() {
    on(B, "GET", "structure/forecast/{calcId}/", ACC) {
        distributorOnly(me)
        val cc = q("cc")
        if (cc == null) listOf(forecastEntry(me, me, p("calcId")))
        else { inStructure(me, cc); downline(cc).filter { matches(me, it, p("calcId")) }.map { forecastEntry(me, it, p("calcId")) } }
    }
    on(B, "GET", "structure/forecast/{id}/find/", ACC) {
        distributorOnly(me)
        found(me, q("query").orEmpty()) { forecastEntry(me, it, p("id")) }
    }
    on(B, "PUT", "structure/forecast/{calcId}/{cc}/", ACC) {
        distributorOnly(me)
        val calcId = p("calcId")
        if (calc(calcId)?.str("type") != "C") fail(400, "Calculation $calcId takes no forecast")
        val m = inStructure(me, p("cc"))
        val body = body()
        if (body.num("value") < 0) fail(400, "The planned volume cannot be negative")
        me.obj("forecasts").add("$calcId/${m.str("cc")}", json("value" to body.num("value"), "enableForecast" to body.bool("enableForecast")))
        generateSequence(m) { cur -> member(cur.str("upline"))?.takeIf { cur.str("cc") != me.str("cc") } }.map { u ->
            val go = forecastGO(me, u, calcId)
            json("cc" to u.str("cc"), "forecastValues" to forecastValues(me, u, calcId), "targetValue" to go,
                "rank" to json("type" to forecastRank(u, calcId, go), "isOpen" to false, "isNew" to (forecastRank(u, calcId, go) != rankAt(u, calcId))))
        }.toList()
    }
}

// LEADS

private val LEAD_STATUSES = listOf("NEW", "IN_WORK", "PAUSED", "ARCHIVED")

private fun StandInServer.leads() {
    fun StandInServer.Req.lead() = me.arr("leads").objs().find { it.str("id") == p("id") } ?: fail(404, "No lead ${p("id")}")
    fun StandInServer.Req.interactions() = me.obj("interactions").arr(lead().str("id"))
    fun StandInServer.Req.interaction() = interactions().objs().find { it.str("id") == p("iid") } ?: fail(404, "No interaction ${p("iid")}")
    fun now() = formatDate(System.currentTimeMillis())

    on(B, "GET", "leads/", ACC) {
        val text = q("content").orEmpty().trim().lowercase()
        val tagIds = query["tag[]"].orEmpty()
        val format = SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US)
        val from = q("dateFrom")?.let { runCatching { format.parse(it).time }.getOrNull() }
        val to = q("dateTo")?.let { runCatching { format.parse(it).time }.getOrNull() }
        me.arr("leads").objs().filter { l ->
            val created = parseDate(l.str("dateCreate")) ?: 0
            (text.isEmpty() || (listOf("nameFirst", "nameMiddle", "nameLast", "phone", "city", "note").map { l.str(it) } +
                l.arr("contactList").objs().map { it.str("value") }).any { text in it.lowercase() }) &&
                (tagIds.isEmpty() || l.arr("tagList").objs().any { it.str("id") in tagIds }) &&
                (from == null || created >= from) && (to == null || created <= to)
        }
    }
    on(B, "POST", "leads/", ACC) {
        val list = json.takeIf { it.isJsonArray }?.asJsonArray?.objs() ?: fail(400, "A list of leads is expected")
        if (list.any { it.str("nameFirst").isBlank() && it.str("phone").isBlank() }) fail(400, "A lead needs a name or a phone")
        list.map { l ->
            json("nameFirst" to "", "nameMiddle" to "", "nameLast" to "", "city" to "", "phone" to "", "contactList" to JsonArray(),
                "status" to "NEW", "dateCreate" to now(), "dateUpdate" to null, "datePause" to null, "dateArchive" to null,
                "dateInvite" to null, "note" to "", "dateNote" to null, "avatar" to "").also { out ->
                l.entrySet().filter { !it.value.isJsonNull && it.key in out.keySet() }.forEach { out.add(it.key, it.value) }
                if (out.str("status") !in LEAD_STATUSES) fail(400, "Wrong status")
                out.addProperty("id", nextId())
                out.add("tagList", tags(me.arr("leadTags"), tagIds(l.get("tagList") ?: JsonArray())).toJsonArray())
                me.arr("leads").add(out)
            }
        }
    }
    on(B, "GET", "leads/{id}/", ACC) { lead() }
    on(B, "DELETE", "leads/{id}/", ACC) {
        me.arr("leads").remove(lead())
        me.obj("interactions").remove(p("id"))
        json()
    }
    on(B, "PATCH", "leads/{id}/", ACC) {
        val lead = lead()
        val body = body()
        body.entrySet().forEach { (k, v) ->
            when (k) {
                "nameFirst", "nameMiddle", "nameLast", "phone" -> lead.addProperty(k, v.asString)
                "countryId" -> lead.addProperty("city", v.asString)
                "note" -> { lead.addProperty("note", v.asString); lead.addProperty("dateNote", now()) }
                "contactList" -> lead.add(k, v.takeIf { it.isJsonArray } ?: fail(400, "contactList is not a list"))
                "tagList" -> lead.add(k, tags(me.arr("leadTags"), tagIds(v)).toJsonArray())
                "status" -> {
                    if (v.asString !in LEAD_STATUSES) fail(400, "Wrong status")
                    lead.addProperty("status", v.asString)
                    lead.addProperty("datePause", if (v.asString == "PAUSED") now() else null)
                    if (v.asString == "ARCHIVED") lead.addProperty("dateArchive", now())
                }
                else -> fail(400, "$k cannot be changed")
            }
        }
        lead.addProperty("dateUpdate", now())
        json()
    }
    on(B, "GET", "leads/{id}/interaction/", ACC) { interactions() }
    on(B, "POST", "leads/{id}/interaction/", ACC) {
        val body = body()
        if (body.str("content").isBlank()) fail(400, "The interaction is empty")
        json("id" to nextId(), "content" to body.str("content"), "date" to body.value("date")?.asString.takeIf { parseDate(it.orEmpty()) != null }.orEmpty().ifEmpty { now() })
            .also { interactions().add(it) }
    }
    on(B, "PUT", "leads/{id}/interaction/{iid}/", ACC) {
        val body = body()
        if (body.str("content").isBlank()) fail(400, "The interaction is empty")
        interaction().addProperty("content", body.str("content"))
        body.value("date")?.asString?.takeIf { parseDate(it) != null }?.let { interaction().addProperty("date", it) }
        json()
    }
    on(B, "DELETE", "leads/{id}/interaction/{iid}/", ACC) { interactions().remove(interaction()); json() }
    tagRoutes("leads/tags/", "leadTags") { id ->
        me.arr("leads").objs().forEach { l -> l.add("tagList", l.arr("tagList").objs().filter { it.str("id") != id }.toJsonArray()) }
    }
}

// REGISTRATION

private fun StandInServer.registration() {
    on(B, "GET", "reg/adviser/{value}/", null) {
        val value = p("value")
        val digits = value.filter { it.isDigit() }
        val m = member(value) ?: members.find { digits.length > 6 && it.str("phone") == digits } ?: fail(404, "No adviser $value")
        if (m.str("type") != "DISTRIBUTOR") fail(404, "$value is not a distributor")
        json("cc" to m.str("cc"), "avatar" to m.str("avatar"), "nameLastLetter" to m.str("nameLast").take(1),
            "nameFirst" to m.str("nameFirst"), "phone" to if (m.bool("isPhonePrivate")) "" else m.str("phone"))
    }
    on(B, "POST", "reg/", null) {
        val by = header("X-Access-Token")?.takeIf { it.isNotEmpty() }?.let { authorize(it, ACC) }
        val d = body()
        val email = d.str("email").trim()
        val adviser = member(d.str("adviserCc"))
        val error = when {
            adviser == null || adviser.str("type") != "DISTRIBUTOR" -> "No adviser ${d.str("adviserCc")}"
            listOf("nameLast", "nameFirst", "city", "phone", "country").any { d.str(it).isBlank() } -> "Fill in every field"
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> "Wrong e-mail"
            members.any { contact(it, "EMAIL").equals(email, ignoreCase = true) } -> "The e-mail $email is registered"
            by == null && d.str("password").length < 6 -> "The password is shorter than 6 characters"
            else -> null
        }
        if (error != null) fail(400, error)
        val cc = ((members.maxOfOrNull { it.num("cc").toLong() } ?: 1000000) + 1).toString()
        val birthday = parseDate(d.str("birthday"))?.let { SimpleDateFormat("yyyyMMdd", Locale.US).format(it) }.orEmpty()
        seed.arr("members").add(json("cc" to cc, "password" to d.str("password").ifEmpty { (10000000 + Random.nextInt(90000000)).toString() },
            "nameFirst" to d.str("nameFirst"), "nameMiddle" to d.str("nameMiddle"), "nameLast" to d.str("nameLast"), "birthday" to birthday,
            "gender" to d.str("gender"), "country" to d.str("country"), "region" to d.str("region"), "city" to d.str("city"), "address" to "",
            "zip" to "", "phone" to d.str("phone").filter { it.isDigit() }, "type" to "CANDIDATE", "rank" to "CUSTOMER", "maxRank" to "CUSTOMER",
            "isRankOpen" to false, "isRankNew" to false, "upline" to adviser!!.str("cc"), "registered" to formatDate(System.currentTimeMillis()),
            "registeredBy" to by?.str("cc"), "avatar" to "", "currency" to adviser.str("currency"), "privacyAccepted" to 0,
            "isPhonePrivate" to false, "isEmailPrivate" to false, "isMessengersPrivate" to false,
            "contactList" to listOf(json("id" to 1, "type" to "EMAIL", "value" to email, "title" to null))))
        json("cc" to cc)
    }
}
