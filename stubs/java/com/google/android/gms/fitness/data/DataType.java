// Stand-in for com.google.android.gms.fitness.data.DataType (play-services-fitness is not served here).
package com.google.android.gms.fitness.data;

public final class DataType {
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType(
            "https://www.googleapis.com/auth/fitness.activity.read",
            "https://www.googleapis.com/auth/fitness.activity.write");

    /** The OAuth scopes that read and write this type of data. */
    public final String readScope;
    public final String writeScope;

    private DataType(String readScope, String writeScope) {
        this.readScope = readScope;
        this.writeScope = writeScope;
    }
}
