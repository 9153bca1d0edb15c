package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.F22PhotoPlan

private enum class F22PhotoStatusFilter(val label: String) {
    ALL("全部照片"),
    TRANSFERRED("已传到相框"),
    NOT_TRANSFERRED("未传到相框"),
    COMPRESSED("以前缩小过"),
    ORIGINAL("还没缩小过"),
    ;

    fun matches(item: F22PhotoPlan): Boolean {
        // Compression is judged only by a case-insensitive "BPF22_" name prefix, so renaming a
        // file moves it between COMPRESSED and ORIGINAL.
        val compressed = item.photo.displayName.startsWith("BPF22_", ignoreCase = true)
        return when (this) {
            ALL -> true
            TRANSFERRED -> item.previousTransfer
            NOT_TRANSFERRED -> !item.previousTransfer
            COMPRESSED -> compressed
            ORIGINAL -> !compressed
        }
    }
}
