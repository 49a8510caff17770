package br.com.aldetra.tv

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// A plain Application: the manifest's SmartIPTVApplication is not part of the compiled list yet.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun appNameResolvesThroughTheCommittedR() {
        assertEquals("AldeTra", RuntimeEnvironment.getApplication().getString(R.string.app_name))
    }
}
