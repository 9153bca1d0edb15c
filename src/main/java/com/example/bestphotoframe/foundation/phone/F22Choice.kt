package com.example.bestphotoframe.foundation.phone

/**
 * Per-photo choice of the space review. CHECK_PAD is an obsolete stored choice and is shown as
 * REVIEW.
 */
enum class F22Choice(val label: String) {
    KEEP("保留"),
    DELETE("删除"),
    COMPRESS("压缩"),
    REVIEW("待确认"),
    CHECK_PAD("到相框查看"),
}
