/*
 * Checked exception whose getMessage returns exactly the constructor's string, which may be null.
 */
package de.alvenor.videoapp.auth.exeptions;

public class InvalidDataException extends Exception {

    private final String mMessage;

    public InvalidDataException(String msg) {
        mMessage = msg;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }
}
