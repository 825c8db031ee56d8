/*
 * Serializable login credentials, with an optional captcha id and answer that default to null.
 */
package com.telvotia.android.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    val captchaId: String? = null,
    val captchaAns: String? = null,
)
