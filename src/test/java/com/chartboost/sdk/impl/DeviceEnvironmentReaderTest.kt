/*
 * Tests DeviceEnvironmentReader under Robolectric by fixing each device state through system
 * services, settings and shadows, then asserting the value the reader reports. The reader's clock
 * is a lambda over the mutable field now, so tests move time by assignment instead of waiting. A
 * custom InputMethodManager shadow answers enabled subtypes from a shared map that setUp clears.
 * Within a test the order is: set the state, advance now if needed, then read.
 */
package com.chartboost.sdk.impl

import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowInputMethodManager
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceEnvironmentReaderTest.EnabledSubtypesShadow::class])
class DeviceEnvironmentReaderTest {
    // Robolectric's own shadow has no enabled-subtype list; this one answers from a map per keyboard.
    @Implements(InputMethodManager::class)
    class EnabledSubtypesShadow : ShadowInputMethodManager() {
        /**
         * Robolectric routes getEnabledInputMethodSubtypeList here. A null InputMethodInfo or an
         * id with no map entry yields an empty list, and the implicit-subtype flag is ignored.
         */
        @Implementation
        protected fun getEnabledInputMethodSubtypeList(
            imi: InputMethodInfo?,
            allowsImplicitlyEnabledSubtypes: Boolean,
        ): List<InputMethodSubtype> = enabledSubtypes[imi?.id].orEmpty()
    }

    private lateinit var context: Application
    /**
     * Fake time in milliseconds that tests assign to step past cache windows.
     */
    private var now = 0L
    private lateinit var reader: DeviceEnvironmentReader

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        // The map lives in the companion object and outlives each test instance, so clearing it
        // keeps one test's keyboards out of the next.
        enabledSubtypes.clear()
        // The lambda reads now on each call, so later assignments are seen by this same reader.
        reader = DeviceEnvironmentReader(context, clock = { now })
    }

    private inline fun <reified T> service(name: String): T = context.getSystemService(name) as T

    /**
     * Posts a sticky ACTION_BATTERY_CHANGED intent carrying only EXTRA_STATUS. Each call replaces
     * the previous sticky intent as the latest battery state.
     */
    private fun setBatteryStatus(status: Int) =
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status))

    private fun setOutputs(vararg types: Int) =
        shadowOf(service<AudioManager>(Context.AUDIO_SERVICE))
            .setOutputDevices(types.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })

    @Test
    fun readsDeviceStates() {
        shadowOf(service<ActivityManager>(Context.ACTIVITY_SERVICE))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4_000_000_000L })
        // Capacity comes from the BatteryManager property and charging from the sticky broadcast,
        // so both are set to get BatteryInfo(42, true).
        shadowOf(service<BatteryManager>(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
        setBatteryStatus(BatteryManager.BATTERY_STATUS_CHARGING)
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        shadowOf(service<PowerManager>(Context.POWER_SERVICE)).setIsPowerSaveMode(true)
        service<NotificationManager>(Context.NOTIFICATION_SERVICE).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        Settings.Global.putInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        RuntimeEnvironment.setQualifiers("+night")
        service<AudioManager>(Context.AUDIO_SERVICE).ringerMode = AudioManager.RINGER_MODE_NORMAL
        setOutputs(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        now = 1_500L

        assertEquals(4_000_000_000L, reader.getTotalMemory())
        assertEquals(BatteryInfo(42, true), reader.getBatteryInfo())
        // 128 / 255 ≈ 0.502, which matches the 0–255 setting divided by 255.
        assertEquals(0.502, reader.getScreenBrightness()!!, 0.001)
        assertEquals(true, reader.isPowerSaveMode())
        assertEquals(false, reader.isDoNotDisturbOn())
        assertEquals(true, reader.getAirplaneModeOn())
        assertEquals(true, reader.isDarkMode())
        assertTrue(reader.isRingerOn())
        // Output codes in these tests: 0 for the built-in speaker, 1 for a wired or USB headset, 2
        // for Bluetooth, 3 for any other type.
        assertEquals(0, reader.getAudioOutputType())
        assertEquals(1_500L, reader.getCurrentTimeMillis())
        // 1,500 ms on the clock reads as exactly 1.5 seconds.
        assertEquals(1.5, reader.currentTimeSeconds(), 0.0)
    }

    @Test
    fun chargingMeansChargingOrFull() {
        // A full battery also counts as charging.
        setBatteryStatus(BatteryManager.BATTERY_STATUS_FULL)
        assertTrue(reader.getBatteryInfo()!!.charging)
        setBatteryStatus(BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertFalse(reader.getBatteryInfo()!!.charging)
    }

    @Test
    fun brightnessIsClampedAndSettingsDefaultToOff() {
        // 300 lies above the 0–255 range and -5 below it. They come back clamped to 1.0 and 0.0.
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 300)
        assertEquals(1.0, reader.getScreenBrightness()!!, 0.0)
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, -5)
        assertEquals(0.0, reader.getScreenBrightness()!!, 0.0)
        // AIRPLANE_MODE_ON is never written in this test, and the reader reports false rather than
        // null.
        assertEquals(false, reader.getAirplaneModeOn())
    }

    @Test
    fun doNotDisturbIsOnForEveryRestrictingFilter() {
        val notificationManager = service<NotificationManager>(Context.NOTIFICATION_SERVICE)
        // PRIORITY, ALARMS and NONE each restrict interruptions and must all report true, while
        // ALL gave false in readsDeviceStates.
        for (filter in listOf(
            NotificationManager.INTERRUPTION_FILTER_PRIORITY,
            NotificationManager.INTERRUPTION_FILTER_ALARMS,
            NotificationManager.INTERRUPTION_FILTER_NONE,
        )) {
            notificationManager.setInterruptionFilter(filter)
            assertEquals(true, reader.isDoNotDisturbOn())
        }
        // An unknown filter gives null, not false.
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_UNKNOWN)
        assertNull(reader.isDoNotDisturbOn())
    }

    @Test
    fun darkModeFollowsNightQualifier() {
        RuntimeEnvironment.setQualifiers("+notnight")
        assertEquals(false, reader.isDarkMode())
    }

    @Test
    fun ringerIsOffWhenSilentOrVibrating() {
        val audioManager = service<AudioManager>(Context.AUDIO_SERVICE)
        // Only RINGER_MODE_NORMAL counts as on.
        audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
        assertFalse(reader.isRingerOn())
        audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        assertFalse(reader.isRingerOn())
    }

    @Test
    fun audioOutputPrefersBluetoothThenWiredOrUsbThenSpeaker() {
        setOutputs(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        assertEquals(2, reader.getAudioOutputType())
        // Without Bluetooth, a USB headset outranks the speaker and gets 1, the same code as a
        // wired headset.
        setOutputs(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_USB_HEADSET)
        assertEquals(1, reader.getAudioOutputType())
        setOutputs(AudioDeviceInfo.TYPE_TELEPHONY)
        assertEquals(3, reader.getAudioOutputType())
    }

    @Test
    fun storageIsReReadOnlyAfterTenMinutes() {
        // The reader takes disk stats for the .chartboost folder under the cache directory, so the
        // fake StatFs must be registered at exactly this path.
        val path = context.cacheDir.toString() + "/.chartboost"
        // The arguments are total, free and available blocks. The reader reports available and
        // total times BLOCK_SIZE.
        ShadowStatFs.registerStats(path, 100, 50, 40)
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, reader.getAvailableDiskBytes())
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, reader.getTotalDiskBytes())

        // The first read happened at 0 ms. At 599,999 ms the cached 40 blocks still come back, and
        // only at 600,000 ms are the new stats read.
        ShadowStatFs.registerStats(path, 200, 20, 10)
        now = 10 * 60 * 1000L - 1
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, reader.getAvailableDiskBytes())
        now = 10 * 60 * 1000L
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, reader.getAvailableDiskBytes())
        assertEquals(200L * ShadowStatFs.BLOCK_SIZE, reader.getTotalDiskBytes())
    }

    @Test
    fun failedStorageReadGivesMinusOne() {
        // getCacheDir throws, and getApplicationContext returns this wrapper so the reader cannot
        // reach the real cache directory through it.
        val noCacheDir = object : ContextWrapper(context) {
            override fun getApplicationContext(): Context = this
            override fun getCacheDir(): File = throw IllegalStateException("no cache dir")
        }
        val failingReader = DeviceEnvironmentReader(noCacheDir, clock = { now })
        // Both storage getters turn the failure into -1 instead of throwing.
        assertEquals(-1L, failingReader.getAvailableDiskBytes())
        assertEquals(-1L, failingReader.getTotalDiskBytes())
    }

    @Test
    fun rootIsShownByTestKeysOrRootManagerApp() {
        // The default Robolectric build has no test-keys tag and no root manager package, giving
        // false.
        assertEquals(false, DeviceEnvironmentReader(context).isRooted())

        ShadowBuild.setTags("test-keys")
        assertEquals(true, DeviceEnvironmentReader(context).isRooted())

        ShadowBuild.setTags("release-keys")
        // With release-keys tags, the installed com.topjohnwu.magisk package, one of
        // RootDetector's root manager packages, is what makes the result true.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })
        assertEquals(true, DeviceEnvironmentReader(context).isRooted())
    }

    @Test
    fun inputLanguagesAreNormalisedFilteredAndDistinct() {
        val latin = InputMethodInfo("com.example.keyboard", "LatinIme", "Latin", "")
        val other = InputMethodInfo("com.example.other", "OtherIme", "Other", "")
        shadowOf(service<InputMethodManager>(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(listOf(latin, other))
        // en_US is turned into en-US, the emoji locale is dropped, and fr-FR comes from the
        // language tag alone.
        enabledSubtypes[latin.id] = listOf(subtype(locale = "en_US"), subtype(locale = "emoji"), subtype(tag = "fr-FR"))
        // The repeated en_US is removed, and zxx with locale auto is filtered out. That leaves
        // en-US then fr-FR, in first-seen order.
        enabledSubtypes[other.id] = listOf(subtype(locale = "en_US"), subtype(tag = "zxx", locale = "auto"))

        assertEquals(listOf("en-US", "fr-FR"), reader.getInputLanguages())
    }

    /**
     * Empty defaults let each subtype set only its locale, only its language tag, or both.
     */
    private fun subtype(locale: String = "", tag: String = ""): InputMethodSubtype =
        InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeLocale(locale).setLanguageTag(tag).build()

    private companion object {
        // Kept in the companion so the shadow, which has no link to the test instance, can read
        // it. Keyed by InputMethodInfo id.
        val enabledSubtypes = mutableMapOf<String, List<InputMethodSubtype>>()
    }
}
