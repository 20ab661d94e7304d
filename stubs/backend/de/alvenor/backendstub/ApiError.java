/*
 * Part of the stand-in for the app's REST backend: a refused request, answered with its status and the error
 * body the app reads ({"error": ..., "message": ...}; the app shows "message").
 */
package de.alvenor.backendstub;

final class ApiError extends RuntimeException {
    final int status;
    final String error;

    ApiError(int status, String error, String message) {
        super(message);
        this.status = status;
        this.error = error;
    }

    static ApiError invalid(String language, String german, String english) {
        return new ApiError(422, "unprocessable_entity", "de".equals(language) ? german : english);
    }

    static ApiError unauthorized(String message) {
        return new ApiError(401, "invalid_token", message);
    }

    static ApiError notFound(String what) {
        return new ApiError(404, "not_found", what + " not found");
    }

    static ApiError forbidden(String language, String german, String english) {
        return new ApiError(403, "forbidden", "de".equals(language) ? german : english);
    }
}
