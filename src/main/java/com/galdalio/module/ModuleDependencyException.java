package com.galdalio.module;

/** A module cannot start because a dependency it declared is unavailable. */
public class ModuleDependencyException extends Exception {

    private static final long serialVersionUID = 1L;

    public ModuleDependencyException(String message) {
        // Caught on its own by the manager, which logs it as a warning with only this message and
        // no stack trace.
        super(message);
    }
}
