/*
 * Holds a captcha id and image string; a missing key decodes as empty.
 */
package com.telvotia.android.api

import kotlinx.serialization.Serializable

@Serializable
data class CaptchaResponse(
    val captchaId: String = "",
    val captchaImage: String = ""
)
