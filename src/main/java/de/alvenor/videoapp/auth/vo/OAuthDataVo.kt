package de.alvenor.videoapp.auth.vo

/**
 * Every value is kept as the raw nullable string, with nothing parsed.
 */
@Suppress("unused")
class OAuthDataVo {

    var accessToken: String? = null

    var basic: String? = null

    var createdAt: String? = null

    var expiresIn: String? = null

    var refreshToken: String? = null

    var scope: String? = null

    var tokenType: String? = null

}
