/*
 * Lists the repeat choices offered to the UI: off, all and one.
 */
package com.jaldeza.app.audio

enum class RepeatModeUi {
    OFF, ALL, ONE
}
