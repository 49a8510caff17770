package br.com.aldetra.tv

import android.app.Application
import java.util.concurrent.atomic.AtomicBoolean

class SmartIPTVApplication : Application() {
    /** Built once, on first use. */
    val container: AppContainer by lazy { AppContainer(this) }
    private val backgroundStarted = AtomicBoolean(false)

    override fun onCreate() {
        super.onCreate()
        CrashDiagnostics.installCrashHandler(this)
    }

    /** Opens the database off the main thread, so the first screen does not wait for it. Runs once. */
    fun startBackgroundInitialization() {
        if (!backgroundStarted.compareAndSet(false, true)) return
        Thread({
            runCatching { container.database.openHelper.writableDatabase }
                .onFailure { CrashDiagnostics.mark(this, "Background initialization failed: $it") }
        }, "aldetra-init").start()
    }
}
