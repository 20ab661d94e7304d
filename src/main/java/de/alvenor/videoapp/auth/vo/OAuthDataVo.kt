/*
 * Holds OAuth token response values as nullable strings.
 */
package de.alvenor.videoapp.auth.vo

@Suppress("unused")
class OAuthDataVo {

    /**
     * JvmField exposes these as plain public fields to Java, with no getters or setters.
     */
    @JvmField var accessToken: String? = null

    @JvmField var basic: String? = null

    @JvmField var createdAt: String? = null

    @JvmField var expiresIn: String? = null

    @JvmField var refreshToken: String? = null

    @JvmField var scope: String? = null

    @JvmField var tokenType: String? = null

}
