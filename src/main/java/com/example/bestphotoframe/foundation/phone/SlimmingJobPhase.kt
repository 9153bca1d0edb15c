/*
 * Names the states a slimming job can be in, including paused and error.
 */
package com.example.bestphotoframe.foundation.phone

enum class SlimmingJobPhase {
    IDLE,
    PREPARING,
    WAITING_APPROVAL,
    PAUSED,
    DONE,
    ERROR,
}
