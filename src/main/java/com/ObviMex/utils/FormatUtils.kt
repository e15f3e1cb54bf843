/*
 * Turns nullable text into an integer, returning a default when parsing fails.
 */
package com.ObviMex.utils

/**
 * Утилиты для форматирования данных
 */
object FormatUtils {
    
    @JvmStatic
    fun safeParseInt(str: String?, defaultValue: Int = 0): Int {
        if (str.isNullOrEmpty()) return defaultValue
        return try {
            // Trimming lets " 42 " parse as 42, while blank input or "4x" throws here and yields
            // the default.
            str.trim().toInt()
        } catch (_: NumberFormatException) {
            defaultValue
        }
    }
}
