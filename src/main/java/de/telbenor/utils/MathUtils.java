package de.telbenor.utils;

import java.util.Random;

public class MathUtils {

    // Returns a random value between min and max, both inclusive.
    public static int randomIntBetweenRange(int max, int min) {
        // Max comes first and must be at least min; (5, 2) yields 2..5.
        return new Random().nextInt(max - min + 1) + min;
    }
}
