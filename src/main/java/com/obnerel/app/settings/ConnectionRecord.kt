/*
 * One history entry; durationSeconds stays null until a disconnect sets it.
 */
package com.obnerel.app.settings

data class ConnectionRecord(
    val id: String,
    val server: String,
    val startedAt: Long,
    val durationSeconds: Long? = null,
)
