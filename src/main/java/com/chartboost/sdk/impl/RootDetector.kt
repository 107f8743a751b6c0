/*
 * Decides whether the device looks rooted from three signals checked in turn: test-keys in the
 * build tags, an su file in one of the listed directories, or an installed root manager package.
 * The first signal found skips the rest. Any exception escaping the checks is logged and turns the
 * answer into null.
 */
package com.chartboost.sdk.impl

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

class RootDetector(private val context: Context) {
    // True where the device shows it is rooted, false where nothing does, null where the check fails.
    fun isRooted(): Boolean? =
        try {
            // Build.TAGS may be null, and comparing with == true counts that as no signal.
            Build.TAGS?.contains("test-keys") == true ||
                SU_DIRECTORIES.any { File(it, "su").exists() } ||
                ROOT_MANAGER_PACKAGES.any(::isInstalled)
        } catch (e: Exception) {
            Logger.error("Cannot check root state", e)
            null
        }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
     * the next line means the package is present.
     */
    private fun isInstalled(packageName: String): Boolean =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    private companion object {
        val SU_DIRECTORIES = listOf(
            "/system/bin", "/system/xbin", "/system/sbin", "/sbin", "/vendor/bin",
            "/system/bin/failsafe", "/data/local", "/data/local/bin", "/data/local/xbin", "/su/bin",
        )
        val ROOT_MANAGER_PACKAGES = listOf(
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.noshufou.android.su",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.kingroot.kinguser",
        )
    }
}
