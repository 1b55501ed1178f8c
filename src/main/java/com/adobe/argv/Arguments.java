/*
 * Cursor over command-line arguments. peek tests whether any remain, accept takes the next one or
 * fails with a UsageError, and acceptEquals takes it only on an exact match, so a parser can test
 * for options before reading their values.
 */
package com.adobe.argv;

/**
 * Reads a list of arguments from the front, one at a time.
 */
public class Arguments {

    public Arguments(String[] args) {
        m_args = args;
    }

    /**
     * @return true while arguments are left
     */
    public boolean peek() {
        return m_next < m_args.length;
    }

    /**
     * Takes the next argument.
     * @throws UsageError when none is left
     */
    public String accept() throws UsageError {
        if (!peek())
            throw new UsageError("Missing argument" + (m_next > 0 ? " after " + m_args[m_next - 1] : ""));
        return m_args[m_next++];
    }

    /**
     * Takes the next argument only if it equals the given text.
     * @return true if it was taken
     */
    public boolean acceptEquals(String s) {
        // The comparison is case-sensitive, and on no match the cursor stays put.
        if (peek() && m_args[m_next].equals(s)) {
            m_next++;
            return true;
        }
        return false;
    }

    private String[] m_args;
    private int m_next = 0;
}
