/*
 * Layout choices, stored by name, so renaming one resets saved values.
 */
package com.obnerel.app

enum class DeviceLayoutPreference(
    val label: String
) {
    AUTOMATIC("Automática"),
    TV("TV / controle remoto"),
    MOBILE("Celular / tablet")
}
