/*
 * An exception for a failed build tool, keeping the tool's name separate from a message that
 * already carries its exit code.
 */
package com.adobe.air.ipa;

/** A step of the native build that failed: the tool (or child process) name and what went wrong. */
public class ProcessError extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String m_processName;

	/**
	 * @param name the tool that failed, e.g. "as" or "ld64"
	 * @param message what failed
	 * @param code the tool's exit code, kept in the message
	 */
	public ProcessError(String name, String message, int code)
	{
		// A message "link failed" with code 1 gives "link failed (exit code 1)".
		super(message + " (exit code " + code + ")");
		m_processName = name;
	}

	public String getProcessName()
	{
		return m_processName;
	}
}
