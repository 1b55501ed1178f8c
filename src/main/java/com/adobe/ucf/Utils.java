/*
 * Holds OutputEater, a thread that reads a stream to its end and may copy each chunk it reads on
 * to a sink.
 */
package com.adobe.ucf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Process helpers.
 */
public class Utils {

    /**
     * A thread that reads a stream until its end, copying what it reads to a sink when one is
     * given. Used to drain the output of child processes; run() may also be called directly.
     */
    public static class OutputEater extends Thread {

        /**
         * Creates an eater that discards what it reads.
         * @param in The stream to drain
         */
        public OutputEater(InputStream in) {
            this(in, null);
        }

        /**
         * Creates an eater that copies what it reads.
         * @param in The stream to drain
         * @param sinkOrNull Where to copy the bytes, or null to discard them
         */
        public OutputEater(InputStream in, OutputStream sinkOrNull) {
            m_in = in;
            m_sink = sinkOrNull;
        }

        @Override
        public void run() {
            // Reads in 8 KiB chunks until read returns -1 at end of stream. Each chunk is flushed
            // to the sink at once, so copied output appears as it arrives.
            byte[] buffer = new byte[8192];
            try {
                int n;
                while ((n = m_in.read(buffer)) != -1) {
                    if (m_sink != null) {
                        m_sink.write(buffer, 0, n);
                        m_sink.flush();
                    }
                }
            } catch (IOException e) {
                // The stream closed under us: nothing more to copy
            }
        }

        private final InputStream m_in;
        private final OutputStream m_sink;
    }
}
