/*
 * Checks that LicenseManager refuses usage in every case shown: a refusing backend, an unreachable
 * backend with no cache or an unverifiable one, and signed answers that fail the key or nonce
 * check. verdict starts a manager and waits for its first state past CHECKING, and pointAt sets
 * the base URL the manager reads. Whether anything was cached is tested by pointing a new manager
 * at a closed port and expecting UNREACHABLE.
 */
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
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private val hour = 60L * 60 * 1000

    @After fun stopStub() = LicenseStub.stop()

    private fun pointAt(url: String) = app.getSharedPreferences("aldetra_settings", Context.MODE_PRIVATE).edit()
        .putString(LicenseManager.SETTING_BASE_URL, url).commit()

    /**
     * Starting and at once stopping the stub leaves a port that was just free and now has no
     * listener.
     */
    private fun closedPort(): Int = LicenseStub.start(0).also { LicenseStub.stop() }

    private fun LicenseManager.verdict() = runBlocking {
        start()
        // Fails with a timeout exception if no verdict arrives within 20 s.
        withTimeout(20_000) { state.first { it.code != LicenseCode.CHECKING } }
    }

    private fun assertRefused(snapshot: LicenseSnapshot, code: LicenseCode) {
        assertEquals(code, snapshot.code)
        assertFalse(snapshot.allowsUsage)
        // Every refusal must carry a non-blank reason.
        assertTrue(snapshot.reason!!.isNotBlank())
    }

    @Test
    fun theStandInAndAnUnreachableBackendWithoutValidCacheRefuse() {
        pointAt("http://127.0.0.1:${LicenseStub.start(0)}")
        val manager = LicenseManager(app)
        val refused = manager.verdict()
        assertRefused(refused, LicenseCode.DENIED)
        assertTrue(refused.reason!!.contains(manager.activationCode))
        // Three groups of four characters from A to Z and 2 to 9, for example "AB2C-9XYZ-QR34".
        assertTrue(Regex("[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}").matches(refused.activationCode!!))

        pointAt("http://127.0.0.1:${closedPort()}")
        assertRefused(LicenseManager(app).verdict(), LicenseCode.UNREACHABLE)
        // A cached verdict whose signature does not verify is no grace either.
        app.getSharedPreferences("aldetra_license", Context.MODE_PRIVATE).edit()
            .putString("verdict_payload", "eyJzdGF0dXMiOiJBQ1RJVkUifQ==").putString("verdict_signature", "AAAA").commit()
        assertRefused(LicenseManager(app).verdict(), LicenseCode.UNREACHABLE)
    }

    @Test
    fun answersNotSignedWithTheBuiltInKeyForThisRequestAreRefusedAndNotCached() {
        // A freshly generated key, so the signature cannot match the built-in key.
        val key = Ed25519PrivateKeyParameters(SecureRandom())
        val manager = LicenseManager(app)
        // The payload carries the manager's own code, nonce n1 and an expiry 30 days
        // (2,592,000,000 ms) after issue. Only the signing and the expected nonce vary in the
        // cases below.
        val answer = JSONObject().put("status", "ACTIVE").put("activationCode", manager.activationCode).put("nonce", "n1")
            .put("issuedAt", System.currentTimeMillis()).put("expiresAt", System.currentTimeMillis() + 30 * 24 * hour)
            .toString().toByteArray()
        val signed = JSONObject().put("payload", Base64.getEncoder().encodeToString(answer))
            .put("signature", Base64.getEncoder().encodeToString(Ed25519Signer().run {
                init(true, key); update(answer, 0, answer.size); generateSignature()
            })).toString()

        // evaluate takes the HTTP status, the body and the nonce expected for this request.
        assertRefused(manager.evaluate(200, String(answer), "n1"), LicenseCode.INVALID) // unsigned
        assertRefused(manager.evaluate(200, signed, "n1"), LicenseCode.INVALID) // signed by another key
        assertRefused(manager.evaluate(200, signed, "other-nonce"), LicenseCode.INVALID) // nonce of another request
        pointAt("http://127.0.0.1:${closedPort()}")
        // A fresh manager facing a closed port still refuses, so none of the three answers was
        // cached.
        assertRefused(LicenseManager(app).verdict(), LicenseCode.UNREACHABLE) // nothing was cached
    }
}
