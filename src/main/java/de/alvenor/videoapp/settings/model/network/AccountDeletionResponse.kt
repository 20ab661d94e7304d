package de.alvenor.videoapp.settings.model.network

/**
 * Response for account deletion
 */
class AccountDeletionResponse(val mStatusCode: Int, val mErrorMessage: String?) {

    /**
     * List of possible response codes
     */
    enum class ResponseCode(val value: Int) {
        /**
         * Values match HTTP status codes; only these four are named.
         */
        SUCCESS(200),
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        NOT_FOUND(404)
    }
}
