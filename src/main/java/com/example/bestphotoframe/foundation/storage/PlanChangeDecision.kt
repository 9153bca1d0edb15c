package com.example.bestphotoframe.foundation.storage

enum class PlanChangeDecision {
    ALLOW_NOW,
    REQUIRE_USER_CLEANUP,
}
