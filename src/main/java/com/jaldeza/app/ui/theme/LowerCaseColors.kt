package com.jaldeza.app.ui.theme

// Same colours under the lower-case names some files import. They live in their own file: in
// Color.kt their getters would clash with the capitalised ones on the JVM.
val catedralBlack = CatedralBlack
val catedralSurface = CatedralSurface
val catedralDivider = CatedralDivider
val catedralWhite = CatedralWhite
val catedralMuted = CatedralMuted
val catedralOrange = CatedralOrange
val catedralGold = CatedralGold
