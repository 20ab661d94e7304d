/*
 * An exception that keeps an HTTP-style status code and pulls a short message out of a JSON error
 * body. The constructor looks for "message", then "error"; if the text has neither key, or is not
 * JSON or is null, it keeps the raw text. getReadableErrorMessage maps one known message to a
 * German user text and returns any other message unchanged.
 */
package de.alvenor.videoapp.global.services.networking.exeptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps an API exception and converts the json to readable Strings.
 */

public class ApiException extends Exception {
    public final int statusCode;

    private String message; // not final to allow to use setter

    public ApiException(int statusCode, String message) {
        super();

        this.statusCode = statusCode;
        
        // For example, a body of {"error":"invalid"} yields the message "invalid".
        try {
            JSONObject json = new JSONObject(message);
            if (json.has("message")) {
                this.message = json.getString("message");
            }
            else if (json.has("error")) {
                this.message = json.getString("error");
            }
            else {
                this.message = message;
            }
        }
        catch (JSONException | NullPointerException e) {
            // Invalid JSON throws JSONException and a null message throws NullPointerException,
            // and both fall back to the raw text.
            e.printStackTrace();
            this.message = message;
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReadableErrorMessage() {

        if (this.message == null) {
            return null;
        }
        // A null message returns null before the switch, because switching on a null String
        // throws.
        switch (this.message) {
            case "purchase_token already exists":
                return "Die Subscription wurde bereits von einem anderen Beispielapp.example Nutzer eingelöst.\n\nBitte kontaktiere den Support.";
            default:
                // unknown error works here too.
                return message;
        }
    }
}
