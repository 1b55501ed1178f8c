/*
 * Gets each message and the done and total progress counts from a packager.
 */
package com.adobe.air;

/**
 * Receives the messages and the progress of a packager.
 */
public interface Listener {

    void message(Message message);

    void progress(int done, int total);
}
