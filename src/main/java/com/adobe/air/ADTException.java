/*
 * Carries an exit code along with its message; ADT.main catches it before the general Exception
 * handler and exits with that code.
 */
package com.adobe.air;

import java.io.IOException;

/**
 * A failure that ends ADT with its own exit code.
 */
public class ADTException extends IOException {

    public ADTException(String message, int exitCode) {
        super(message);
        m_exitCode = exitCode;
    }

    public int getExitCode() {
        return m_exitCode;
    }

    /**
     * Set once by the constructor.
     */
    private int m_exitCode;
}
