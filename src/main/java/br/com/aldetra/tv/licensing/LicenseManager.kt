package br.com.aldetra.tv.licensing

import android.app.Application
import android.content.Context
import android.util.Base64
import br.com.aldetra.tv.BuildConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

enum class LicenseCode { CHECKING, TRIAL, ACTIVE, EXPIRED, REVOKED, DENIED, INVALID, UNREACHABLE }

/** What the licence screens show. [reason] explains a refusal (Portuguese, shown on the blocked screen). */
data class LicenseSnapshot(
    val code: LicenseCode,
    val allowsUsage: Boolean,
    val activationCode: String?,
    val expiresAtEpochMs: Long?,
    val fromCache: Boolean,
    val reason: String?,
)

/**
 * Asks the licence backend whether this device may use the app. Only an answer signed with the
 * Ed25519 key of [BuildConfig.LICENSING_PUBLIC_KEY_B64] that names this device's activation code and
 * echoes the request's nonce can allow usage; the last such ACTIVE/TRIAL verdict is kept and reused
 * (re-verified) for [GRACE_MS] after its signed issue time while the backend cannot be reached.
 * Anything else is a refusal.
 */
class LicenseManager(private val app: Application) {
    private val publicKey = Base64.decode(BuildConfig.LICENSING_PUBLIC_KEY_B64, Base64.DEFAULT)
    private val prefs = app.getSharedPreferences("aldetra_license", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /** The device's code, XXXX-XXXX-XXXX, derived from a random install id kept in app-private prefs. */
    val activationCode: String = activationCodeOf(installId())

    private val mutableState = MutableStateFlow(refusal(LicenseCode.CHECKING, null))
    val state: StateFlow<LicenseSnapshot> = mutableState.asStateFlow()

    /** Starts the first check on the manager's own scope; later calls do nothing. */
    @Synchronized
    fun start() {
        if (job == null) refreshNow()
    }

    /** Runs a new check unless one is already running; the current state stays until it ends. */
    @Synchronized
    fun refreshNow() {
        if (job?.isActive == true) return
        job = scope.launch { mutableState.value = check() }
    }

    private fun check(): LicenseSnapshot {
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val base = app.getSharedPreferences("aldetra_settings", Context.MODE_PRIVATE)
            .getString(SETTING_BASE_URL, null)?.takeIf { it.isNotBlank() } ?: BuildConfig.LICENSING_BASE_URL
        val request = JSONObject()
            .put("activationCode", activationCode)
            .put("nonce", nonce)
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("platform", BuildConfig.PLATFORM_NAME)
        val (status, body) = try {
            post(base.trimEnd('/') + "/v1/license/check", request.toString())
        } catch (error: Exception) {
            return cachedOrUnreachable()
        }
        // A server error is treated like an unreachable backend; any other answer is judged.
        return if (status >= 500) cachedOrUnreachable() else evaluate(status, body, nonce)
    }

    /** Judges one answer of the backend to the request that carried [nonce]. */
    internal fun evaluate(status: Int, body: String, nonce: String): LicenseSnapshot {
        val json = runCatching { JSONObject(body) }.getOrNull()
        val payloadB64 = json?.optString("payload").orEmpty()
        val signatureB64 = json?.optString("signature").orEmpty()
        if (payloadB64.isEmpty() || signatureB64.isEmpty()) {
            // An unsigned refusal is accepted as a refusal; an unsigned grant never is.
            return if (status in 400..499) {
                refusal(LicenseCode.DENIED, json?.optString("reason")?.takeIf { it.isNotBlank() } ?: "O servidor de licenças recusou este aparelho.")
            } else {
                refusal(LicenseCode.INVALID, "A resposta do servidor de licenças não está assinada.")
            }
        }
        val payload = verifiedPayload(payloadB64, signatureB64)
            ?: return refusal(LicenseCode.INVALID, "A resposta do servidor de licenças não tem uma assinatura válida para este aparelho.")
        if (payload.optString("nonce") != nonce) {
            return refusal(LicenseCode.INVALID, "A resposta do servidor de licenças não corresponde a esta verificação.")
        }
        val verdict = verdictOf(payload, fromCache = false)
        if (verdict.allowsUsage) {
            prefs.edit().putString(KEY_PAYLOAD, payloadB64).putString(KEY_SIGNATURE, signatureB64).apply()
        } else {
            prefs.edit().remove(KEY_PAYLOAD).remove(KEY_SIGNATURE).apply()
        }
        return verdict
    }

    private fun cachedOrUnreachable(): LicenseSnapshot {
        val unreachable = refusal(
            LicenseCode.UNREACHABLE,
            "Não foi possível contatar o servidor de licenças e não há validação recente salva. Verifique a conexão e tente novamente.",
        )
        val payload = verifiedPayload(prefs.getString(KEY_PAYLOAD, null) ?: return unreachable, prefs.getString(KEY_SIGNATURE, null) ?: return unreachable)
            ?: return unreachable
        val age = System.currentTimeMillis() - payload.optLong("issuedAt", 0L)
        if (age !in -CLOCK_SKEW_MS..GRACE_MS) return unreachable
        return verdictOf(payload, fromCache = true)
    }

    /** The payload as JSON when the signature verifies with the built-in key and it names this device. */
    private fun verifiedPayload(payloadB64: String, signatureB64: String): JSONObject? = runCatching {
        val bytes = Base64.decode(payloadB64, Base64.DEFAULT)
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(publicKey, 0))
        verifier.update(bytes, 0, bytes.size)
        if (!verifier.verifySignature(Base64.decode(signatureB64, Base64.DEFAULT))) return null
        JSONObject(String(bytes, Charsets.UTF_8)).takeIf { it.optString("activationCode") == activationCode }
    }.getOrNull()

    private fun verdictOf(payload: JSONObject, fromCache: Boolean): LicenseSnapshot {
        val expiresAt = payload.optLong("expiresAt", 0L).takeIf { it > 0 }
        val signedReason = payload.optString("reason").takeIf { it.isNotBlank() }
        return when (val code = LicenseCode.entries.firstOrNull { it.name == payload.optString("status") && it != LicenseCode.CHECKING }) {
            LicenseCode.ACTIVE, LicenseCode.TRIAL -> when {
                expiresAt == null -> refusal(LicenseCode.INVALID, "A resposta do servidor de licenças não informa a validade.")
                expiresAt <= System.currentTimeMillis() -> refusal(LicenseCode.EXPIRED, "A licença deste aparelho expirou.", expiresAt)
                else -> LicenseSnapshot(code, true, activationCode, expiresAt, fromCache, null)
            }
            null -> refusal(LicenseCode.INVALID, "A resposta do servidor de licenças é desconhecida.")
            LicenseCode.EXPIRED -> refusal(code, signedReason ?: "A licença deste aparelho expirou.", expiresAt)
            LicenseCode.REVOKED -> refusal(code, signedReason ?: "A licença deste aparelho foi revogada.", expiresAt)
            else -> refusal(code, signedReason ?: "O servidor de licenças recusou este aparelho.", expiresAt)
        }
    }

    private fun post(url: String, body: String): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            return status to (stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } finally {
            connection.disconnect()
        }
    }

    private fun installId(): String = prefs.getString(KEY_INSTALL_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_INSTALL_ID, it).apply() }

    private fun refusal(code: LicenseCode, reason: String?, expiresAt: Long? = null) =
        LicenseSnapshot(code, false, activationCode, expiresAt, false, reason)

    companion object {
        /** Setting (prefs "aldetra_settings") that points the check at another backend, e.g. this machine. */
        const val SETTING_BASE_URL = "licensing_base_url"
        const val GRACE_MS = 72L * 60 * 60 * 1000
        private const val CLOCK_SKEW_MS = 5L * 60 * 1000
        private const val KEY_INSTALL_ID = "install_id"
        private const val KEY_PAYLOAD = "verdict_payload"
        private const val KEY_SIGNATURE = "verdict_signature"
        private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        private fun activationCodeOf(installId: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(installId.toByteArray(Charsets.UTF_8))
            return (0 until 12).map { ALPHABET[(digest[it].toInt() and 0xff) % ALPHABET.length] }
                .chunked(4).joinToString("-") { it.joinToString("") }
        }
    }
}
