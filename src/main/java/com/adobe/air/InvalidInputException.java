/*
 * An IOException, so it passes through methods that declare only IOException, such as
 * createPackage.
 */
package com.adobe.air;

import java.io.IOException;

/**
 * Thrown when an input given to ADT (a file, a package or an option value) cannot be used.
 */
public class InvalidInputException extends IOException {

    public InvalidInputException(String message) {
        super(message);
    }
}
