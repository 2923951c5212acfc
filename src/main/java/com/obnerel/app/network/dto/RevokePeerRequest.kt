/*
 * Wraps a single integer peer id as its only field; being a data class, it gets value equality and
 * copy.
 */
package com.obnerel.app.network.dto

data class RevokePeerRequest(
    val peer_id: Int
)
