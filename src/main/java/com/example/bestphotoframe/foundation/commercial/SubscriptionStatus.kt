/*
 * Lists the states a subscription record can carry in its status.
 */
package com.example.bestphotoframe.foundation.commercial

enum class SubscriptionStatus { ACTIVE, PAST_DUE, CANCELED, EXPIRED }
