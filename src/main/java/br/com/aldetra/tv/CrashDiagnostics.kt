package br.com.aldetra.tv

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps the last [MAX_MARKS] timestamped marks in filesDir/crash_marks.log, so the diagnostics
 * screen can show what happened before a crash. Never throws: it is called from lifecycle callbacks.
 */
object CrashDiagnostics {
    private const val MAX_MARKS = 50
    @Volatile private var appContext: Context? = null
    private var handlerInstalled = false

    @Synchronized
    fun mark(context: Context, message: String) {
        runCatching {
            val file = file(context)
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            val lines = (readLines(file) + "$stamp ${message.replace('\n', ' ')}").takeLast(MAX_MARKS)
            file.writeText(lines.joinToString("\n", postfix = "\n"))
        }
    }

    /** The kept marks, oldest first. */
    @Synchronized
    fun recent(context: Context): List<String> = runCatching { readLines(file(context)) }.getOrDefault(emptyList())

    /** Marks uncaught exceptions, then hands them to the handler that was there before. Installed once per process. */
    @Synchronized
    fun installCrashHandler(context: Context) {
        appContext = context.applicationContext
        if (handlerInstalled) return
        handlerInstalled = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            appContext?.let { mark(it, "Crash in ${thread.name}: $error @ ${error.stackTrace.firstOrNull()}") }
            previous?.uncaughtException(thread, error)
        }
    }

    private fun file(context: Context) = File(context.applicationContext.filesDir, "crash_marks.log")

    private fun readLines(file: File): List<String> = if (file.exists()) file.readLines().filter { it.isNotBlank() } else emptyList()
}
