/*
 * Assigns the integer ids for bindable variables; zero is the catch-all _all.
 */
package de.alvenor.videoapp;

public class BR {
  public static final int _all = 0;

  public static final int isFuture = 1;

  public static final int isFutureUserProgram = 2;

  public static final int startDate = 3;
}
