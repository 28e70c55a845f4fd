/*
 * STAND-IN for the account server, which cannot be had here. It answers on 127.0.0.1:443 for the
 * hosts in stubs/hosts, with a certificate made at start and trusted through the JVM trust store
 * settings, and serves only the endpoints the SDK calls, computing every answer.
 */
package com.gallerio.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.net.InetAddress
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One host client, whose browser redirects go to [appScheme] (or its [serverRedirectUri]); the
 * SDK client ids act for it as cobrand.
 */
class AccountServerStandIn(
    val clientId: String,
    val appScheme: String,
    val serverRedirectUri: String? = null,
    private val sdkClientIds: Set<String> = setOf("YOUR_STAGING_CLIENT_ID", "YOUR_PRODUCTION_CLIENT_ID"),
) : Dispatcher() {

    class Grant(val clientId: String, val redirectUri: String, val challenge: String?)

    class Issued(val clientId: String, val accessToken: String, val refreshToken: String, val createdAt: Long, val expiresIn: Long) {
        val expired get() = (createdAt + expiresIn) * 1000 < System.currentTimeMillis()

        fun toJson() = buildJsonObject {
            put("access_token", accessToken)
            put("refresh_token", refreshToken)
            put("created_at", createdAt)
            put("expires_in", expiresIn)
            put("resource_server", "https://jp-api.gallerio.com")
        }
    }

    private val codes = ConcurrentHashMap<String, Grant>()
    val accessTokens = ConcurrentHashMap<String, Issued>()
    private val refreshTokens = ConcurrentHashMap<String, Issued>()
    val subscriptions: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val magicLinkRequests = CopyOnWriteArrayList<JsonObject>()

    /** The links the magic-link mails would carry, as the app receives them. */
    val sentMagicLinks = CopyOnWriteArrayList<String>()
    private val magicTokens = ConcurrentHashMap<String, String>()

    /** The last authorize grant served, as a browser session keeps it. */
    @Volatile private var lastGrant: Grant? = null

    /** Lifetime of the tokens oauth/token issues, in seconds. */
    var expiresIn = 3600L

    /** While true, the API answers 503, as during an outage. */
    var unavailable = false

    /** Issues a token as oauth/token would; tests use it to begin signed in, or expired. */
    fun issue(clientId: String, createdAt: Long = System.currentTimeMillis() / 1000, expiresIn: Long = 3600): Issued =
        Issued(clientId, token(), token(), createdAt, expiresIn).also {
            accessTokens[it.accessToken] = it
            refreshTokens[it.refreshToken] = it
        }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // The Host header names the service asked for; the URL itself is this machine's.
        val url = request.requestUrl!!.newBuilder().host(request.getHeader("Host")!!.substringBefore(':')).build()
        if (unavailable && url.host.startsWith("jp-api")) return error(503, "unavailable")
        magicTokens.remove(url.queryParameter("magic_token") ?: "")?.let { backTo ->
            // A browser that authorized before returns with a code for that grant.
            val grant = lastGrant?.takeIf { it.challenge != null } ?: return redirect("$backTo?action=close")
            return redirect("$backTo?action=close&" + codeQuery(grant))
        }
        return when (url.encodedPath) {
            "/oauth/authorize", "/onboard" -> authorize(url)
            "/oauth/upgrade/authorize" -> {
                val sdkToken = url.queryParameter("mt_token")?.removePrefix("MTTOKEN")?.let { accessTokens[it] }
                if (sdkToken == null || sdkToken.expired || sdkToken.clientId !in sdkClientIds) page(401, "invalid mt_token")
                else authorize(url)
            }
            "/oauth/token" -> tokenEndpoint(request)
            "/oauth/token/info.json" -> bearer(request)?.let {
                json(200, buildJsonObject {
                    put("client_id", it.clientId)
                    put("scopes", kotlinx.serialization.json.JsonArray(listOf(JsonPrimitive("guest_read"))))
                    put("created_at", it.createdAt)
                    put("expires_in", it.expiresIn)
                    put("resource_server", "https://jp-api.gallerio.com")
                })
            } ?: error(401, "invalid_token")
            "/notifications/v1/subscriptions" -> bearer(request)?.let {
                val deviceToken = body(request)?.get("device_token")?.jsonPrimitive?.content
                when {
                    deviceToken.isNullOrEmpty() -> error(422, "device_token missing")
                    request.method == "POST" -> subscriptions.add(deviceToken).let { MockResponse().setResponseCode(201) }
                    request.method == "DELETE" && subscriptions.remove(deviceToken) -> MockResponse().setResponseCode(204)
                    else -> error(404, "not subscribed")
                }
            } ?: error(401, "invalid_token")
            "/magic_links" -> {
                val body = body(request)
                val fields = listOf("client_id", "email", "magic_link_to", "state", "configs")
                    .map { body?.get(it)?.jsonPrimitive?.content.orEmpty() }
                when {
                    fields[0] != clientId -> error(401, "invalid_client")
                    !fields[1].contains("@") || fields.any { it.isEmpty() } -> error(422, "invalid request")
                    else -> {
                        magicLinkRequests.add(body!!)
                        val magicToken = token()
                        magicTokens[magicToken] = HttpUrl.Builder().scheme("https").host("x").encodedQuery(fields[4]).build()
                            .queryParameter("back_to").orEmpty()
                        val page = url.newBuilder().encodedPath("/${fields[2]}").query(null).addQueryParameter("magic_token", magicToken)
                            .addQueryParameter("state", fields[3]).addQueryParameter("configs", fields[4]).build()
                        val encoded = Base64.getUrlEncoder().encodeToString(page.toString().toByteArray())
                        sentMagicLinks.add(url.newBuilder().encodedPath("/magic_links/open").query(null).addQueryParameter("url", encoded).build().toString())
                        json(200, buildJsonObject { })
                    }
                }
            }
            "/guests/sign_out" ->
                if (url.queryParameter("client_id") != clientId) page(400, "unknown client")
                else redirect("${appScheme}runAction?action=logout")
            else -> page(404, "not found")
        }
    }

    /** Authorize, onboard and upgrade pages: a known client is sent back with a fresh code. */
    private fun authorize(url: HttpUrl): MockResponse {
        val client = url.queryParameter("client_id")
        val redirectUri = url.queryParameter("redirect_uri") ?: return page(400, "redirect_uri missing")
        val cobrand = url.queryParameter("cobrand_client_id") ?: clientId
        if (client != clientId && !(client in sdkClientIds && cobrand == clientId)) return page(400, "unknown client")
        if (!redirectUri.startsWith(appScheme) && redirectUri != serverRedirectUri) return page(400, "redirect_uri not registered")
        val challenge = url.queryParameter("code_challenge")
        if (challenge != null && url.queryParameter("code_challenge_method") != "S256") return page(400, "unsupported challenge")
        val grant = Grant(client!!, redirectUri, challenge).also { lastGrant = it }
        return redirect(redirectUri + (if ("?" in redirectUri) "&" else "?") + codeQuery(grant, url.queryParameter("state")))
    }

    /** A fresh code for [grant], with the grant's challenge and the [state] to echo. */
    private fun codeQuery(grant: Grant, state: String? = null) = listOfNotNull(
        "code" to token().also { codes[it] = grant },
        state?.let { "state" to it },
        grant.challenge?.let { "code_challenge" to it },
        grant.challenge?.let { "code_challenge_method" to "S256" },
    ).joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }

    private fun tokenEndpoint(request: RecordedRequest): MockResponse {
        val body = body(request) ?: return error(400, "invalid_request")
        fun field(name: String) = body[name]?.jsonPrimitive?.content
        val client = field("client_id")
        if (client != clientId && client !in sdkClientIds) return error(401, "invalid_client")
        return when (field("grant_type")) {
            "authorization_code" -> {
                val grant = codes.remove(field("code") ?: "") ?: return error(400, "invalid_grant")
                val verifier = field("code_verifier")
                val proved = grant.challenge == null || (verifier != null && s256(verifier) == grant.challenge)
                if (grant.clientId != client || grant.redirectUri != field("redirect_uri") || !proved) {
                    error(400, "invalid_grant")
                } else {
                    json(200, issue(client, expiresIn = expiresIn).toJson())
                }
            }
            "refresh_token" -> {
                val old = refreshTokens[field("refresh_token") ?: ""]
                if (old == null || old.clientId != client) return error(401, "invalid_grant")
                refreshTokens.remove(old.refreshToken)
                accessTokens.remove(old.accessToken)
                json(200, issue(client, expiresIn = expiresIn).toJson())
            }
            else -> error(400, "unsupported_grant_type")
        }
    }

    private fun bearer(request: RecordedRequest): Issued? =
        request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { accessTokens[it] }?.takeUnless { it.expired }

    private fun body(request: RecordedRequest): JsonObject? =
        runCatching { Json.parseToJsonElement(request.body.readUtf8()).jsonObject }.getOrNull()

    private fun token() = UUID.randomUUID().toString().replace("-", "")

    private fun redirect(location: String) = MockResponse().setResponseCode(302).setHeader("Location", location)

    private fun page(code: Int, text: String) = MockResponse().setResponseCode(code).setBody("<html><body>$text</body></html>")

    private fun error(code: Int, error: String) = json(code, buildJsonObject { put("error", error) })

    private fun json(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    companion object {
        private val server by lazy { start() }

        fun s256(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

        /** Serves [standIn] from now on; the server itself starts once per JVM. */
        fun serve(standIn: AccountServerStandIn): AccountServerStandIn = standIn.also { server.dispatcher = it }

        private fun start(): MockWebServer {
            val hosts = File(System.getProperty("jdk.net.hosts.file") ?: "stubs/hosts").readLines()
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .flatMap { it.trim().split(Regex("\\s+")).drop(1) }
            val root = HeldCertificate.Builder().certificateAuthority(0).build()
            val certificate = HeldCertificate.Builder().signedBy(root)
                .apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
            val trustStore = File.createTempFile("account-server-trust", ".p12").apply { deleteOnExit() }
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("account-server", root.certificate)
                trustStore.outputStream().use { store(it, "stand-in".toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            return MockWebServer().apply {
                protocols = listOf(Protocol.HTTP_1_1)
                useHttps(HandshakeCertificates.Builder().heldCertificate(certificate, root.certificate).build().sslSocketFactory(), false)
                start(InetAddress.getByName("127.0.0.1"), 443)
            }
        }
    }
}
