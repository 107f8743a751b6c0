/*
 * Reads device state from Android system services and settings, including memory, storage,
 * battery, screen brightness, power saving, do-not-disturb, airplane mode, night mode, root
 * status, audio output route, ringer and keyboard languages, and returns each as a plain value.
 * Most readers catch exceptions, log them through Logger and fall back to null, false, an empty
 * list or a fixed code. Storage figures come from one cached snapshot that is guarded by a lock
 * and stamped with the injected clock, which the time getters also read. SDK checks choose between
 * newer and legacy APIs.
 */
package com.chartboost.sdk.impl

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.annotation.RequiresApi
import java.util.Locale

/**
 * The clock drives both the time getters and the age of the storage snapshot, so a test clock also
 * controls when the cache expires.
 */
class DeviceEnvironmentReader(
    context: Context,
    private val rootDetector: RootDetector = RootDetector(context.applicationContext),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Every system service and setting is read through the application context, never through the
    // context that was passed in.
    private val appContext = context.applicationContext
    // Serialises access to cachedSnapshot, so concurrent callers cannot both rebuild it and
    // overwrite each other.
    private val lock = Any()

    // Holds byte counts and the clock time they were read; both counts are -1 when the read
    // failed.
    private data class DiskSnapshot(
        val available: Long,
        val total: Long,
        val capturedAt: Long,
    )

    // Null until the first storage query, and touched only while holding lock.
    private var cachedSnapshot: DiskSnapshot? = null

    fun getTotalMemory(): Long? =
        try {
            val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            // getMemoryInfo fills the object passed in, and totalMem is then read from that
            // object.
            activityManager.getMemoryInfo(memoryInfo)
            memoryInfo.totalMem
        } catch (e: Exception) {
            Logger.error("Cannot read total memory", e)
            null
        }

    // Available and total bytes are each read in a separate call, so an expiry between the two
    // calls can make them come from different snapshots.
    fun getAvailableDiskBytes(): Long = synchronized(lock) { currentSnapshot().available }

    fun getTotalDiskBytes(): Long = synchronized(lock) { currentSnapshot().total }

    fun getBatteryInfo(): BatteryInfo? {
        // BATTERY_PROPERTY_CAPACITY needs API 21, so older devices get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null

        return try {
            val batteryManager = appContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            // A null receiver returns the last sticky battery intent without registering anything;
            // if that intent is null, status is null and charging is false.
            val batteryStatus = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // A full battery counts as charging.
            val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
            BatteryInfo(level, charging)
        } catch (e: Exception) {
            Logger.error("Cannot create environment device battery for tracking", e)
            null
        }
    }

    fun getScreenBrightness(): Double? =
        try {
            // The setting ranges from 0 to 255, so 128 gives about 0.502 and coerceIn clamps
            // anything outside 0 to 1. A missing setting throws and yields null without logging.
            Settings.System.getInt(appContext.contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255.0
        } catch (e: Exception) {
            null
        }?.coerceIn(0.0, 1.0)

    fun isPowerSaveMode(): Boolean? =
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
                powerManager.isPowerSaveMode
            } else {
                null
            }
        } catch (e: Exception) {
            Logger.error("Cannot read battery saver state", e)
            null
        }

    fun isDoNotDisturbOn(): Boolean? =
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // ALL means nothing is filtered, so it maps to false; PRIORITY, NONE and ALARMS
                // all map to true.
                when (notificationManager.currentInterruptionFilter) {
                    NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> null
                    NotificationManager.INTERRUPTION_FILTER_ALL -> false
                    else -> true
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Logger.error("Cannot read DND state", e)
            null
        }

    fun getAirplaneModeOn(): Boolean? =
        try {
            // The default of 0 makes a missing setting read as off.
            Settings.Global.getInt(appContext.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
        } catch (e: Exception) {
            Logger.error("Cannot read airplane mode state", e)
            null
        }

    fun isDarkMode(): Boolean? =
        when (appContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_NO -> false
            Configuration.UI_MODE_NIGHT_YES -> true
            else -> null
        }

    fun isRooted(): Boolean? = rootDetector.isRooted()

    // API 23 and later inspect the connected output devices, while older versions use the legacy
    // flags; any failure reports AUDIO_OUTPUT_OTHER.
    fun getAudioOutputType(): Int =
        try {
            val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                detectOutputFromDevices(audioManager)
            } else {
                detectLegacyOutput(audioManager)
            }
        } catch (e: Exception) {
            Logger.error("Cannot create environment audio output for tracking", e)
            AUDIO_OUTPUT_OTHER
        }

    fun isRingerOn(): Boolean =
        try {
            val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // True in RINGER_MODE_NORMAL only, so both silent and vibrate give false;
            // any failure gives false.
            audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL
        } catch (e: Exception) {
            Logger.error("Cannot create environment audio for tracking", e)
            false
        }

    fun getInputLanguages(): List<String> =
        try {
            val imm = appContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val enabledInputMethods = imm.enabledInputMethodList
            // Passing true also includes implicitly enabled subtypes.
            val enabledSubtypes = enabledInputMethods.flatMap { inputMethodInfo ->
                imm.getEnabledInputMethodSubtypeList(inputMethodInfo, true)
            }
            enabledSubtypes
                .mapNotNull { subtype ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val languageTag = subtype.languageTag
                        if (languageTag.isNotEmpty()) {
                            val primarySubtag = languageTag.substringBefore('-').lowercase(Locale.ROOT)
                            if (primarySubtag !in IGNORED_LANGUAGE_TAGS)
                                return@mapNotNull languageTag
                        }
                    }
                    subtype.locale.takeIf(String::isNotEmpty)?.let(::normalizeLanguageTag)
                }.distinct()
        } catch (e: Exception) {
            Logger.error("Cannot read input languages", e)
            emptyList()
        }

    fun getCurrentTimeMillis(): Long = clock()

    // This reads the injected clock, like getCurrentTimeMillis; 1,500 ms gives 1.5.
    fun currentTimeSeconds(): Double = clock() / 1000.0

    // Storage figures are re-read only once the cached snapshot is older than the TTL.
    private fun currentSnapshot(): DiskSnapshot {
        // With a TTL of 600,000 ms, a snapshot captured at 1,000 is reused through 600,999 and
        // rebuilt at 601,000. A clock that goes backwards keeps the snapshot, because the age is
        // then negative.
        val now = clock()
        return cachedSnapshot
            ?.takeIf { now - it.capturedAt < DISK_SNAPSHOT_TTL_MS }
            ?: createSnapshot(now).also { cachedSnapshot = it }
    }

    private fun createSnapshot(capturedAt: Long): DiskSnapshot =
        try {
            // A failed read is cached like a good one, so -1 is reported until the TTL passes.
            val stat = StatFs(appContext.cacheDir.toString() + "/.chartboost")
            DiskSnapshot(stat.availableBytes, stat.totalBytes, capturedAt)
        } catch (e: Exception) {
            Logger.error("Cannot read device storage", e)
            DiskSnapshot(-1L, -1L, capturedAt)
        }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun detectOutputFromDevices(audioManager: AudioManager): Int {
        // The checks run in order, so a set holding both the built-in speaker and a Bluetooth A2DP
        // device reports AUDIO_OUTPUT_BLUETOOTH.
        val types = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }.toSet()
        return when {
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP in types ||
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO in types ||
                (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        (
                            AudioDeviceInfo.TYPE_BLE_HEADSET in types ||
                                AudioDeviceInfo.TYPE_BLE_SPEAKER in types
                        )
                ) -> AUDIO_OUTPUT_BLUETOOTH

            AudioDeviceInfo.TYPE_WIRED_HEADPHONES in types ||
                AudioDeviceInfo.TYPE_WIRED_HEADSET in types ||
                AudioDeviceInfo.TYPE_USB_DEVICE in types ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AudioDeviceInfo.TYPE_USB_HEADSET in types) -> AUDIO_OUTPUT_HEADPHONES

            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER in types -> AUDIO_OUTPUT_SPEAKER
            else -> AUDIO_OUTPUT_OTHER
        }
    }

    @Suppress("DEPRECATION")
    private fun detectLegacyOutput(audioManager: AudioManager): Int = when {
        audioManager.isBluetoothA2dpOn -> AUDIO_OUTPUT_BLUETOOTH
        audioManager.isWiredHeadsetOn -> AUDIO_OUTPUT_HEADPHONES
        audioManager.isSpeakerphoneOn -> AUDIO_OUTPUT_SPEAKER
        else -> AUDIO_OUTPUT_OTHER
    }

    private fun normalizeLanguageTag(rawLocale: String): String? {
        // For example, "en_US" gives the primary subtag "en", which is not ignored.
        val primarySubtag = rawLocale
            .substringBefore('_')
            .lowercase(Locale.ROOT)
        if (primarySubtag in IGNORED_LANGUAGE_TAGS) {
            return null
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // "en_US" becomes "en-US". Input that Locale cannot parse yields "und" or an "und-"
            // tag and is dropped as null.
            val normalized = Locale.forLanguageTag(rawLocale.replace('_', '-')).toLanguageTag()
            normalized.takeIf { it != "und" && !it.startsWith("und-") }
        } else {
            // Below API 21 only the underscores change, and no validation is done.
            rawLocale.replace('_', '-')
        }
    }

    private companion object {
        /**
         * 10 × 60 × 1000 = 600,000 ms, or ten minutes.
         */
        const val DISK_SNAPSHOT_TTL_MS = 10L * 60 * 1000
        /**
         * Compared against the primary subtag after lowercasing, so "EMOJI" is ignored too.
         */
        val IGNORED_LANGUAGE_TAGS = setOf("auto", "emoji", "zxx")

        // Audio output codes reported for tracking.
        const val AUDIO_OUTPUT_SPEAKER = 0
        const val AUDIO_OUTPUT_HEADPHONES = 1
        const val AUDIO_OUTPUT_BLUETOOTH = 2
        const val AUDIO_OUTPUT_OTHER = 3
    }
}
