/*
 * Checked exception whose message describes a command-line mistake; Arguments throws it.
 */
package com.adobe.argv;

/**
 * A mistake in the arguments given on a command line or in a response file.
 */
public class UsageError extends Exception {

    public UsageError(String message) {
        super(message);
    }
}
