package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

// ── Request bodies ──────────────────────────────────────

@Serializable
data class RegisterRequest(
    val name: String,
    val email: String,
    val password: String,
)
