package com.example.bestphotoframe.ui.phone

/**
 * label is display text only; ALL shares its label with F22PhotoStatusFilter.ALL.
 */
private enum class F22BulkScope(val label: String) {
    ALL("全部照片"),
    CURRENT("当前筛选"),
    TRANSFERRED("已转存"),
    COMPRESS("当前压缩"),
    DELETE("当前删除"),
}
