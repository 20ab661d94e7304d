// Stand-in for com.google.android.gms.fitness.data.Field (play-services-fitness is not served here).
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_ACTIVITY = new Field();

    private Field() {
    }
}
