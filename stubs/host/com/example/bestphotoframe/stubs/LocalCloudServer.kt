// Stand-in for the cloud API (CloudApiEndpoint's base URL) and the update server (AppUpdateClient's
// update.json and the APK it points to), which can't be had here: an in-memory HTTP server on
// 127.0.0.1 with the endpoints the app calls and the fields it reads. Billing answers unpaid: an
// order never becomes paid. install() starts it and points the app's URLs at it through
// CloudApiEndpoint.LOCAL_SERVER_PROPERTY; close() stops it and clears that setting.
package com.example.bestphotoframe.stubs

import com.example.bestphotoframe.foundation.cloud.CloudApiEndpoint
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class LocalCloudServer(private val accessTtlSeconds: Int = 3600) : AutoCloseable {
    private class User(val id: String, val email: String, val salt: String, val passwordHash: String, val displayName: String?)
    private class Access(val userId: String, val refreshToken: String, val expiresAt: Long)
    private class Device(val id: String, val installationId: String, val type: String, var model: String?, var appVersion: String?, var ownerUserId: String?)
    private class Member(val id: String, val userId: String, val role: String)
    private class Binding(val id: String, val deviceId: String, val displayName: String?)
    private class Family(val id: String, val name: String) {
        val members = LinkedHashMap<String, Member>()
        val bindings = LinkedHashMap<String, Binding>()
    }
    private class Invite(val id: String, val familyId: String, val code: String, val expiresAt: Long)
    private class Claim(val id: String, val token: String, val shortCode: String, val installationId: String, val model: String?, val appVersion: String?, val expiresAt: Long) {
        var familyId: String? = null
        var deviceId: String? = null
        var lifecycleToken: String? = null
    }
    private class Order(val id: String, val commercialDeviceId: String, val product: String, val statusToken: String, val mockCompleteToken: String)
    private class Release(val versionCode: Long, val versionName: String, val minimumSupportedVersionCode: Long, val changelog: String, val fileName: String, val bytes: ByteArray)
    private class Reply(val status: Int, val body: Any? = null) : Exception(null, null, false, false)

    private val random = SecureRandom()
    private val users = HashMap<String, User>()
    private val accessTokens = HashMap<String, Access>()
    private val refreshTokens = HashMap<String, String>()
    private val devices = LinkedHashMap<String, Device>()
    private val families = LinkedHashMap<String, Family>()
    private val invites = HashMap<String, Invite>()
    private val claims = LinkedHashMap<String, Claim>()
    private val lifecycleTokens = HashMap<String, String>()
    private val orders = HashMap<String, Order>()
    private var release: Release? = null

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    /** Serves update.json for this release and the APK bytes it points to. */
    @Synchronized
    fun publishRelease(versionCode: Long, versionName: String, apk: ByteArray, minimumSupportedVersionCode: Long = 1, changelog: String = "") {
        release = Release(versionCode, versionName, minimumSupportedVersionCode, changelog, "bestphotoframe-$versionCode.apk", apk)
    }

    override fun close() {
        server.stop(0)
        if (System.getProperty(CloudApiEndpoint.LOCAL_SERVER_PROPERTY) == baseUrl) {
            System.clearProperty(CloudApiEndpoint.LOCAL_SERVER_PROPERTY)
        }
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val text = exchange.requestBody.bufferedReader().use { it.readText() }
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            synchronized(this) { route(exchange.requestMethod, exchange.requestURI.rawPath, body, bearer(exchange)) }
        } catch (reply: Reply) {
            reply
        } catch (error: org.json.JSONException) {
            Reply(400, detail("invalid_json"))
        } catch (error: RuntimeException) {
            Reply(500, detail("server_error"))
        }
        val bytes = when (val body = reply.body) {
            null -> null
            is ByteArray -> body
            else -> body.toString().toByteArray(Charsets.UTF_8)
        }
        exchange.responseHeaders.add("Content-Type", if (reply.body is ByteArray) "application/vnd.android.package-archive" else "application/json")
        exchange.sendResponseHeaders(reply.status, bytes?.size?.toLong() ?: -1L)
        bytes?.let { exchange.responseBody.use { out -> out.write(it) } }
        exchange.close()
    }

    private fun route(method: String, path: String, body: JSONObject, token: String?): Reply {
        val p = path.trimEnd('/').split('/').drop(1).map { URLDecoder.decode(it, "UTF-8") }
        if (p.size < 2 || p[0] != "api" || p[1] != "v1") {
            return when {
                method == "GET" && p == listOf("downloads", "update.json") -> updateManifest()
                method == "GET" && p.size == 2 && p[0] == "downloads" && release?.fileName == p[1] -> Reply(200, release!!.bytes)
                else -> Reply(404, detail("not_found"))
            }
        }
        val api = p.drop(2)
        return when {
            method == "POST" && api == listOf("auth", "register") -> register(body)
            method == "POST" && api == listOf("auth", "login") -> login(body)
            method == "POST" && api == listOf("auth", "refresh") -> refresh(body)
            method == "GET" && api == listOf("auth", "me") -> Reply(200, JSONObject().put("user", userJson(user(authUser(token)))))
            method == "POST" && api == listOf("auth", "logout") -> logout(token)
            method == "POST" && api == listOf("devices", "register") -> registerDevice(authUser(token), body)
            method == "POST" && api == listOf("families") -> createFamily(authUser(token), body)
            method == "GET" && api == listOf("families") -> listFamilies(authUser(token))
            method == "POST" && api == listOf("families", "join") -> joinFamily(authUser(token), body)
            method == "GET" && api.size == 2 && api[0] == "families" -> familyDetail(authUser(token), api[1])
            method == "POST" && api.size == 3 && api[0] == "families" && api[2] == "invites" -> {
                val userId = authUser(token)
                memberFamily(userId, api[1])
                Reply(201, createInvite(api[1]))
            }
            method == "GET" && api.size == 3 && api[0] == "families" && api[2] == "devices" -> {
                val family = memberFamily(authUser(token), api[1])
                Reply(200, JSONArray(family.bindings.values.map { bindingJson(it) }))
            }
            method == "POST" && api.size == 4 && api[0] == "families" && api[2] == "devices" -> bindDevice(authUser(token), api[1], api[3], body)
            method == "DELETE" && api.size == 4 && api[0] == "families" && api[2] == "devices" -> unbindDevice(authUser(token), api[1], api[3])
            method == "POST" && api.size == 4 && api[0] == "families" && api[2] == "frame-claims" && api[3] == "redeem" -> redeemClaim(authUser(token), api[1], body)
            method == "POST" && api == listOf("frame-claims") -> createClaim(body)
            method == "POST" && api.size == 3 && api[0] == "frame-claims" && api[2] == "status" -> claimStatus(api[1], body)
            method == "POST" && api == listOf("frame-lifecycle", "status") -> lifecycleStatus(body)
            method == "POST" && api == listOf("frame-lifecycle", "family-invites") -> {
                val device = lifecycleDevice(body)
                val family = boundFamily(device.id) ?: throw Reply(409, detail("frame_not_bound"))
                Reply(201, createInvite(family.id))
            }
            method == "POST" && api == listOf("commercial", "devices", "status") -> Reply(200, deviceEntitlement(body))
            method == "POST" && api == listOf("commercial", "orders") -> createOrder(body)
            method == "POST" && api.size == 4 && api[0] == "commercial" && api[1] == "orders" && api[3] == "status" ->
                Reply(200, orderStatusJson(order(api[2], body.optString("status_token"), Order::statusToken)))
            method == "POST" && api.size == 4 && api[0] == "commercial" && api[1] == "orders" && api[3] == "mock-complete" ->
                // No payment stands behind a mock completion, so the order stays unpaid.
                Reply(200, orderStatusJson(order(api[2], body.optString("mock_complete_token"), Order::mockCompleteToken)))
            else -> Reply(404, detail("not_found"))
        }
    }

    // Auth: salted password hashes, expiring access tokens, refresh tokens that rotate on use.
    private fun register(body: JSONObject): Reply {
        val email = required(body, "email").lowercase()
        val password = required(body, "password")
        if (users.containsKey(email)) throw Reply(409, detail("email_already_registered"))
        val salt = newToken(8)
        val user = User(newId(), email, salt, hash(salt, password), optional(body, "display_name"))
        users[email] = user
        return Reply(201, tokenPair(user))
    }

    private fun login(body: JSONObject): Reply {
        val user = users[required(body, "email").lowercase()]
        if (user == null || user.passwordHash != hash(user.salt, required(body, "password"))) {
            throw Reply(401, detail("invalid_credentials"))
        }
        return Reply(200, tokenPair(user))
    }

    private fun refresh(body: JSONObject): Reply {
        val userId = refreshTokens.remove(required(body, "refresh_token")) ?: throw Reply(401, detail("invalid_refresh_token"))
        return Reply(200, tokenPair(user(userId)))
    }

    private fun logout(token: String?): Reply {
        authUser(token)
        accessTokens.remove(token)?.let { refreshTokens.remove(it.refreshToken) }
        return Reply(204)
    }

    private fun tokenPair(user: User): JSONObject {
        val access = newToken(32)
        val refresh = newToken(32)
        accessTokens[access] = Access(user.id, refresh, System.currentTimeMillis() + accessTtlSeconds * 1000L)
        refreshTokens[refresh] = user.id
        return JSONObject()
            .put("access_token", access)
            .put("refresh_token", refresh)
            .put("token_type", "bearer")
            .put("expires_in", accessTtlSeconds)
            .put("user", userJson(user))
    }

    private fun authUser(token: String?): String {
        val access = token?.let { accessTokens[it] } ?: throw Reply(401, detail("invalid_token"))
        if (System.currentTimeMillis() >= access.expiresAt) throw Reply(401, detail("token_expired"))
        return access.userId
    }

    private fun user(id: String): User = users.values.first { it.id == id }

    private fun userJson(user: User) = JSONObject()
        .put("id", user.id)
        .put("email", user.email)
        .put("display_name", user.displayName ?: JSONObject.NULL)

    // Devices are keyed by installation and type; signing in on a phone makes it that user's.
    private fun registerDevice(userId: String, body: JSONObject): Reply {
        val device = device(required(body, "installation_id"), required(body, "device_type"), optional(body, "model"), optional(body, "app_version"))
        device.ownerUserId = userId
        return Reply(200, deviceJson(device))
    }

    private fun device(installationId: String, type: String, model: String?, appVersion: String?): Device {
        val device = devices.values.firstOrNull { it.installationId == installationId && it.type == type }
            ?: Device(newId(), installationId, type, model, appVersion, null).also { devices[it.id] = it }
        device.model = model
        device.appVersion = appVersion
        return device
    }

    private fun deviceJson(device: Device) = JSONObject()
        .put("id", device.id)
        .put("installation_id", device.installationId)
        .put("device_type", device.type)
        .put("model", device.model ?: JSONObject.NULL)
        .put("app_version", device.appVersion ?: JSONObject.NULL)
        .put("status", "ACTIVE")

    // Families: the creator is OWNER, people joining by invite code are MEMBER.
    private fun createFamily(userId: String, body: JSONObject): Reply {
        val name = required(body, "name").trim()
        if (name.isEmpty()) throw Reply(422, detail("family_name_required"))
        val family = Family(newId(), name)
        family.members[userId] = Member(newId(), userId, "OWNER")
        families[family.id] = family
        return Reply(201, familyJson(family, userId))
    }

    private fun listFamilies(userId: String) =
        Reply(200, JSONArray(families.values.filter { userId in it.members }.map { familyJson(it, userId) }))

    private fun familyDetail(userId: String, familyId: String): Reply {
        val family = memberFamily(userId, familyId)
        val members = family.members.values.map { member ->
            JSONObject()
                .put("id", member.id)
                .put("user_id", member.userId)
                .put("display_name", user(member.userId).displayName ?: JSONObject.NULL)
                .put("role", member.role)
        }
        return Reply(
            200,
            JSONObject()
                .put("id", family.id)
                .put("name", family.name)
                .put("role", family.members.getValue(userId).role)
                .put("members", JSONArray(members))
                .put("devices", JSONArray(family.bindings.values.map { bindingJson(it) })),
        )
    }

    private fun familyJson(family: Family, userId: String) = JSONObject()
        .put("id", family.id)
        .put("name", family.name)
        .put("role", family.members.getValue(userId).role)
        .put("member_count", family.members.size)
        .put("device_count", family.bindings.size)

    private fun memberFamily(userId: String, familyId: String): Family {
        val family = families[familyId] ?: throw Reply(404, detail("family_not_found"))
        if (userId !in family.members) throw Reply(403, detail("family_forbidden"))
        return family
    }

    private fun createInvite(familyId: String): JSONObject {
        var code: String
        do {
            code = (0 until 8).map { random.nextInt(10) }.joinToString("")
        } while (invites.containsKey(code))
        val invite = Invite(newId(), familyId, code, System.currentTimeMillis() + INVITE_TTL_MILLIS)
        invites[code] = invite
        return JSONObject()
            .put("id", invite.id)
            .put("family_id", familyId)
            .put("family_name", families.getValue(familyId).name)
            .put("code", code)
            .put("expires_at", Instant.ofEpochMilli(invite.expiresAt).toString())
    }

    private fun joinFamily(userId: String, body: JSONObject): Reply {
        val invite = invites[required(body, "code")] ?: throw Reply(404, detail("family_invite_not_found"))
        if (System.currentTimeMillis() >= invite.expiresAt) throw Reply(410, detail("family_invite_expired"))
        val family = families.getValue(invite.familyId)
        family.members.getOrPut(userId) { Member(newId(), userId, "MEMBER") }
        return Reply(200, familyJson(family, userId))
    }

    private fun bindDevice(userId: String, familyId: String, deviceId: String, body: JSONObject): Reply {
        val family = memberFamily(userId, familyId)
        val device = devices[deviceId] ?: throw Reply(404, detail("device_not_found"))
        if (device.ownerUserId != userId) throw Reply(403, detail("device_forbidden"))
        val binding = Binding(family.bindings[deviceId]?.id ?: newId(), deviceId, optional(body, "display_name"))
        family.bindings[deviceId] = binding
        return Reply(200, bindingJson(binding))
    }

    // Managers remove any device; other members only their own.
    private fun unbindDevice(userId: String, familyId: String, deviceId: String): Reply {
        val family = memberFamily(userId, familyId)
        val device = devices[deviceId]
        if (device == null || deviceId !in family.bindings) throw Reply(404, detail("family_device_not_found"))
        if (family.members.getValue(userId).role != "OWNER" && device.ownerUserId != userId) {
            throw Reply(403, detail("family_forbidden"))
        }
        family.bindings.remove(deviceId)
        return Reply(204)
    }

    private fun bindingJson(binding: Binding): JSONObject {
        val device = devices.getValue(binding.deviceId)
        return JSONObject()
            .put("id", binding.id)
            .put("device_id", device.id)
            .put("installation_id", device.installationId)
            .put("device_type", device.type)
            .put("display_name", binding.displayName ?: JSONObject.NULL)
            .put("model", device.model ?: JSONObject.NULL)
            .put("app_version", device.appVersion ?: JSONObject.NULL)
            .put("status", "ACTIVE")
    }

    // Frame claims: a frame asks for a ticket, a family member redeems it by token or short code,
    // and the frame's next status read carries the lifecycle token.
    private fun createClaim(body: JSONObject): Reply {
        var shortCode: String
        do {
            shortCode = (0 until 8).map { random.nextInt(10) }.joinToString("")
        } while (claims.values.any { it.shortCode == shortCode && it.familyId == null })
        val claim = Claim(newId(), newToken(24), shortCode, required(body, "installation_id"), optional(body, "model"), optional(body, "app_version"), System.currentTimeMillis() + CLAIM_TTL_SECONDS * 1000L)
        claims[claim.id] = claim
        return Reply(
            201,
            JSONObject()
                .put("id", claim.id)
                .put("claim_token", claim.token)
                .put("short_code", claim.shortCode)
                .put("expires_in", CLAIM_TTL_SECONDS)
                .put("expires_at", Instant.ofEpochMilli(claim.expiresAt).toString()),
        )
    }

    private fun claimStatus(claimId: String, body: JSONObject): Reply {
        val claim = claims[claimId] ?: throw Reply(404, detail("frame_claim_not_found"))
        if (claim.token != required(body, "claim_token")) throw Reply(401, detail("invalid_claim_token"))
        val status = when {
            claim.familyId != null -> "CLAIMED"
            System.currentTimeMillis() >= claim.expiresAt -> "EXPIRED"
            else -> "PENDING"
        }
        return Reply(
            200,
            JSONObject()
                .put("id", claim.id)
                .put("status", status)
                .put("expires_at", Instant.ofEpochMilli(claim.expiresAt).toString())
                .put("family_id", claim.familyId ?: JSONObject.NULL)
                .put("family_name", claim.familyId?.let { families[it]?.name } ?: JSONObject.NULL)
                .put("device_id", claim.deviceId ?: JSONObject.NULL)
                .put("lifecycle_token", claim.lifecycleToken ?: JSONObject.NULL),
        )
    }

    private fun redeemClaim(userId: String, familyId: String, body: JSONObject): Reply {
        val family = memberFamily(userId, familyId)
        val token = optional(body, "claim_token")
        val shortCode = optional(body, "short_code")
        val claim = claims.values.lastOrNull { (token != null && it.token == token) || (token == null && shortCode != null && it.shortCode == shortCode) }
            ?: throw Reply(404, detail("frame_claim_not_found"))
        if (claim.familyId != null) throw Reply(409, detail("frame_claim_already_redeemed"))
        if (System.currentTimeMillis() >= claim.expiresAt) throw Reply(410, detail("frame_claim_expired"))
        val device = device(claim.installationId, "FRAME", claim.model, claim.appVersion)
        // A frame belongs to one family at a time.
        families.values.forEach { it.bindings.remove(device.id) }
        val binding = Binding(newId(), device.id, optional(body, "display_name"))
        family.bindings[device.id] = binding
        claim.familyId = family.id
        claim.deviceId = device.id
        claim.lifecycleToken = newToken(32).also { lifecycleTokens[it] = device.id }
        return Reply(200, bindingJson(binding))
    }

    private fun lifecycleDevice(body: JSONObject): Device =
        lifecycleTokens[required(body, "lifecycle_token")]?.let { devices[it] }
            ?: throw Reply(404, detail("frame_lifecycle_not_found"))

    private fun boundFamily(deviceId: String): Family? = families.values.firstOrNull { deviceId in it.bindings }

    private fun lifecycleStatus(body: JSONObject): Reply {
        val device = lifecycleDevice(body)
        val family = boundFamily(device.id)
        return Reply(
            200,
            JSONObject()
                .put("status", if (family != null) "BOUND" else "UNBOUND")
                .put("device_id", device.id)
                .put("installation_id", device.installationId)
                .put("family_id", family?.id ?: JSONObject.NULL)
                .put("family_name", family?.name ?: JSONObject.NULL),
        )
    }

    // Commercial: devices and orders are recorded, but nothing ever pays an order.
    private fun deviceEntitlement(body: JSONObject) = JSONObject()
        .put("commercial_device_id", required(body, "commercial_device_id"))
        .put("ad_free_lifetime", false)
        .put("entitlement_status", "FREE_WITH_ADS")

    private fun createOrder(body: JSONObject): Reply {
        val deviceId = required(body, "commercial_device_id")
        val product = required(body, "product")
        if (product != "AD_FREE_LIFETIME") throw Reply(422, detail("product_unknown"))
        val order = Order(newId(), deviceId, product, newToken(24), newToken(24))
        orders[order.id] = order
        return Reply(
            201,
            orderStatusJson(order)
                .put("amount_fen", AD_FREE_PRICE_FEN)
                .put("status_token", order.statusToken)
                .put("payment_provider", "MOCK")
                .put("mock_payment_url", "$baseUrl/pay/mock/${order.id}")
                .put("mock_complete_token", order.mockCompleteToken),
        )
    }

    private fun order(orderId: String, token: String, tokenOf: (Order) -> String): Order {
        val order = orders[orderId] ?: throw Reply(404, detail("order_not_found"))
        if (tokenOf(order) != token) throw Reply(401, detail("invalid_order_token"))
        return order
    }

    private fun orderStatusJson(order: Order) = JSONObject()
        .put("order_id", order.id)
        .put("commercial_device_id", order.commercialDeviceId)
        .put("product", order.product)
        .put("status", "PENDING")
        .put("ad_free_lifetime", false)

    private fun updateManifest(): Reply {
        val current = release ?: throw Reply(404, detail("no_release"))
        val sha256 = MessageDigest.getInstance("SHA-256").digest(current.bytes).joinToString("") { "%02x".format(it) }
        return Reply(
            200,
            JSONObject()
                .put("versionCode", current.versionCode)
                .put("versionName", current.versionName)
                .put("minimumSupportedVersionCode", current.minimumSupportedVersionCode)
                .put("apkUrl", "$baseUrl/downloads/${current.fileName}")
                .put("sha256", sha256)
                .put("changelog", current.changelog)
                .put("sizeBytes", current.bytes.size),
        )
    }

    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

    private fun required(body: JSONObject, key: String): String =
        optional(body, key) ?: throw Reply(422, detail("${key}_required"))

    private fun optional(body: JSONObject, key: String): String? =
        if (body.has(key) && !body.isNull(key)) body.getString(key) else null

    private fun detail(code: String) = JSONObject().put("detail", code)

    private fun newId(): String = newToken(8)

    private fun newToken(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun hash(salt: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    companion object {
        private const val INVITE_TTL_MILLIS = 24L * 60 * 60 * 1000
        private const val CLAIM_TTL_SECONDS = 600
        private const val AD_FREE_PRICE_FEN = 1990

        /** Starts a server and points the app's cloud and update URLs at it. */
        fun install(accessTtlSeconds: Int = 3600): LocalCloudServer =
            LocalCloudServer(accessTtlSeconds).also { System.setProperty(CloudApiEndpoint.LOCAL_SERVER_PROPERTY, it.baseUrl) }
    }
}
