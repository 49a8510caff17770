package br.com.aldetra.tv.licensing

import android.app.Application
import android.content.Context
import backend.LicenseStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.security.SecureRandom
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicenseManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val hour = 60L * 60 * 1000

    @After fun stopStub() = LicenseStub.stop()

    private fun pointAt(url: String) = app.getSharedPreferences("aldetra_settings", Context.MODE_PRIVATE).edit()
        .putString(LicenseManager.SETTING_BASE_URL, url).commit()

    private fun closedPort(): Int = LicenseStub.start(0).also { LicenseStub.stop() }

    private fun LicenseManager.verdict() = runBlocking {
        start()
        withTimeout(20_000) { state.first { it.code != LicenseCode.CHECKING } }
    }

    private fun assertRefused(snapshot: LicenseSnapshot, code: LicenseCode) {
        assertEquals(code, snapshot.code)
        assertFalse(snapshot.allowsUsage)
        assertTrue(snapshot.reason!!.isNotBlank())
    }

    @Test
    fun theStandInAndAnUnreachableBackendWithoutValidCacheRefuse() {
        pointAt("http://127.0.0.1:${LicenseStub.start(0)}")
        val manager = LicenseManager(app)
        val refused = manager.verdict()
        assertRefused(refused, LicenseCode.DENIED)
        assertTrue(refused.reason!!.contains(manager.activationCode))
        assertTrue(Regex("[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}").matches(refused.activationCode!!))

        pointAt("http://127.0.0.1:${closedPort()}")
        assertRefused(LicenseManager(app).verdict(), LicenseCode.UNREACHABLE)
        // A cached verdict whose signature does not verify is no grace either.
        app.getSharedPreferences("aldetra_license", Context.MODE_PRIVATE).edit()
            .putString("verdict_payload", "eyJzdGF0dXMiOiJBQ1RJVkUifQ==").putString("verdict_signature", "AAAA").commit()
        assertRefused(LicenseManager(app).verdict(), LicenseCode.UNREACHABLE)
    }

    @Test
    fun onlyAnswersSignedWithTheBuiltInKeyAllowUsageAndOnlyThoseAreCached() {
        val key = Ed25519PrivateKeyParameters(SecureRandom())
        val testKey = Base64.getEncoder().encodeToString(key.generatePublicKey().encoded)
        val production = LicenseManager(app)
        val code = production.activationCode
        fun payload(issuedAt: Long) = JSONObject().put("status", "ACTIVE").put("activationCode", code).put("nonce", "n1")
            .put("issuedAt", issuedAt).put("expiresAt", System.currentTimeMillis() + 30 * 24 * hour).toString().toByteArray()
        fun signed(bytes: ByteArray) = JSONObject().put("payload", Base64.getEncoder().encodeToString(bytes))
            .put("signature", Base64.getEncoder().encodeToString(Ed25519Signer().run {
                init(true, key); update(bytes, 0, bytes.size); generateSignature()
            })).toString()
        val fresh = payload(System.currentTimeMillis())

        assertRefused(production.evaluate(200, String(fresh), "n1"), LicenseCode.INVALID) // unsigned
        assertRefused(production.evaluate(200, signed(fresh), "n1"), LicenseCode.INVALID) // signed by another key
        pointAt("http://127.0.0.1:${closedPort()}")
        assertRefused(LicenseManager(app).verdict(), LicenseCode.UNREACHABLE) // nothing was cached

        // The same answer verifies against its own key (the seam tests use), and is then cached.
        val trusting = LicenseManager(app, testKey)
        assertRefused(trusting.evaluate(200, signed(fresh), "other-nonce"), LicenseCode.INVALID)
        val granted = trusting.evaluate(200, signed(fresh), "n1")
        assertTrue(granted.allowsUsage && granted.code == LicenseCode.ACTIVE && !granted.fromCache)
        val cached = LicenseManager(app, testKey).verdict()
        assertTrue(cached.allowsUsage && cached.fromCache)
        // The production key does not accept that cache, and a verdict older than the grace period is refused.
        assertRefused(LicenseManager(app).verdict(), LicenseCode.UNREACHABLE)
        assertTrue(trusting.evaluate(200, signed(payload(System.currentTimeMillis() - LicenseManager.GRACE_MS - hour)), "n1").allowsUsage)
        assertRefused(LicenseManager(app, testKey).verdict(), LicenseCode.UNREACHABLE)
    }
}
