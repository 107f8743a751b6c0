/*
 * Pairs a battery charge level with whether the device counts as charging.
 */
package com.chartboost.sdk.impl

data class BatteryInfo(
    val level: Int,
    val charging: Boolean,
)
