/*
 * Hosts the Compose UI and stops playback when the app leaves the foreground or its output goes
 * away. onCreate registers a screen-off and shutdown receiver and an HDMI audio-device callback,
 * then installs the UI once. The uiStarted flag gates every later call into the container. Leaving
 * via Home closes the whole task, and screen-off or shutdown only stop the player. Losing an HDMI
 * output stops the player and closes the task. The hooks are removed again in onDestroy.
 */
package br.com.aldetra.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import br.com.aldetra.tv.ui.SmartIPTVApp
import br.com.aldetra.tv.ui.theme.SmartIPTVTheme

class MainActivity : ComponentActivity() {
    private val container: AppContainer
        get() = (application as SmartIPTVApplication).container

    /**
     * Tracks receiver and callback registration, so a second register call is skipped and
     * unregister only runs after a register.
     */
    private var playbackExitHooksRegistered = false
    private var uiStarted = false

    private val powerStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> handlePlaybackExit("screen_off", closeTask = false)
                Intent.ACTION_SHUTDOWN -> handlePlaybackExit("shutdown", closeTask = false)
            }
        }
    }

    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            // Only removals count. A batch containing any HDMI, HDMI ARC or eARC device closes the
            // task, while removing other outputs, such as headphones, is ignored.
            if (removedDevices.any { it.isHdmiOutput() }) handlePlaybackExit("hdmi_disconnected", closeTask = true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerPlaybackExitHooks()
        CrashDiagnostics.mark(this, "MainActivity.onCreate fireTv=false")
        Log.i(TAG, "MainActivity.onCreate fireTv=false")
        startUi()
    }

    private fun startUi() {
        // Guards against installing content twice. The lifecycle methods below read the same flag,
        // so they never touch the container before the UI has started.
        if (uiStarted) return
        uiStarted = true
        val appContainer = container
        (application as SmartIPTVApplication).startBackgroundInitialization()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            SmartIPTVTheme {
                SmartIPTVApp(appContainer)
            }
        }
        CrashDiagnostics.mark(this, "Compose content installed")
    }

    override fun onResume() {
        super.onResume()
        if (uiStarted) container.updates.onHostResume()
    }

    override fun onUserLeaveHint() {
        if (uiStarted) container.stopPlayerForBackgroundIfInitialized()
        super.onUserLeaveHint()
        // After the player is stopped, pressing Home ends the activity and removes its task
        // instead of leaving it in recents.
        finishAndRemoveTask()
    }

    // The backup file pickers are started from here. Without this flag Android reports them to
    // onUserLeaveHint as if Home were pressed, and the task closes under the picker.
    @Deprecated("Deprecated in Java")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        super.startActivityForResult(intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION), requestCode, options)
    }

    override fun onStop() {
        if (uiStarted) container.stopPlayerForBackgroundIfInitialized()
        super.onStop()
    }

    override fun onDestroy() {
        unregisterPlaybackExitHooks()
        super.onDestroy()
    }

    private fun registerPlaybackExitHooks() {
        if (playbackExitHooksRegistered) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SHUTDOWN)
        }
        // From Android 13 a runtime receiver must state whether it is exported. These are system
        // broadcasts, so the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(powerStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(powerStateReceiver, filter)
        }
        getSystemService(AudioManager::class.java)?.registerAudioDeviceCallback(audioDeviceCallback, null)
        playbackExitHooksRegistered = true
    }

    private fun unregisterPlaybackExitHooks() {
        if (!playbackExitHooksRegistered) return
        // unregisterReceiver throws if the receiver is not registered, so a failure here is
        // ignored and the audio callback is still removed.
        runCatching { unregisterReceiver(powerStateReceiver) }
        getSystemService(AudioManager::class.java)?.unregisterAudioDeviceCallback(audioDeviceCallback)
        playbackExitHooksRegistered = false
    }

    private fun handlePlaybackExit(reason: String, closeTask: Boolean) {
        CrashDiagnostics.mark(this, "Playback exit trigger=$reason closeTask=$closeTask")
        Log.i(TAG, "Playback exit trigger=$reason closeTask=$closeTask")
        // Clearing keep-screen-on happens on every trigger, before the player stop, so the window
        // no longer holds the display awake.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (uiStarted) container.stopPlayerForBackgroundIfInitialized()
        // The isFinishing check prevents a second finish when more HDMI removals arrive while the
        // activity is already closing.
        if (closeTask && !isFinishing) finishAndRemoveTask()
    }

    private fun AudioDeviceInfo.isHdmiOutput(): Boolean {
        return type == AudioDeviceInfo.TYPE_HDMI ||
            type == AudioDeviceInfo.TYPE_HDMI_ARC ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && type == AudioDeviceInfo.TYPE_HDMI_EARC)
    }

    companion object {
        private const val TAG = "AldeTra"
    }
}
