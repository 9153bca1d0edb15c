package com.example.bestphotoframe.foundation.phone

/**
 * F22-owned temporary images are an implementation detail of online slimming,
 * so ordinary space cleanup must not offer them.
 */
object F22StageMediaNames {
    /**
     * Accepts an optional ".pending-<digits>-" prefix and an optional underscore, e.g.
     * ".pending-12-_.bpf_f22_stage_0123456789abcdef0123.jpg". The hex part is exactly 20
     * characters.
     */
    private val pattern = Regex(
        pattern = "^(?:\\.pending-[0-9]+-)?_?\\.bpf_f22_stage_[0-9a-f]{20}\\.jpg$",
        option = RegexOption.IGNORE_CASE,
    )
    fun matches(name: String) = pattern.matches(name)

    /** Matches a stage filename whose hash part is the first 20 characters of [key]. */
    fun matchesRow(name: String, key: String) =
        key.length >= 20 && matches(name) && name.endsWith(".bpf_f22_stage_${key.take(20)}.jpg", ignoreCase = true)
}
