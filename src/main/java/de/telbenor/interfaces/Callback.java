/*
 * Single-method hook that hands one untyped object to its receiver.
 */
package de.telbenor.interfaces;

public interface Callback {
    void execute(Object data);
}
