// Stand-in for com.google.android.gms.fitness.FitnessActivities (play-services-fitness is not served here).
package com.google.android.gms.fitness;

public class FitnessActivities {
    public static final String MEDITATION = "meditation";
    public static final String YOGA = "yoga";

    private FitnessActivities() {
    }
}
