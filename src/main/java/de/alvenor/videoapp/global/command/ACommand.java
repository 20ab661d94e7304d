package de.alvenor.videoapp.global.command;

import bolts.Task;

/**
 * <p>
 * This is an abstract base class for Commands. A Command is meant to be used to encapsulate
 * complex business logic.
 * </p>
 * <p>
 * Each Command has to return a generic object {@code T} wrapped in a {@link Task}.
 * </p>
 */
public abstract class ACommand<T> {

    /**
     * Executes the Command logic.
     *
     * @return the Task wrapping the generic object {@code T}.
     */
    public abstract Task<T> execute();

}
