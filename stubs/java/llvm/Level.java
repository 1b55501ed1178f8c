package llvm;

/** Stand-in for the native compiler library's code generation optimization level binding. */
public enum Level
{
	/**
	 * Lacks the library's Less and Default levels.
	 */
	None, Aggressive
}
