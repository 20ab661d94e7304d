/*
 * Declares an empty public class with no declared members.
 */
package de.alvenor.videoapp;

public class DataBindingTriggerClass {
}
