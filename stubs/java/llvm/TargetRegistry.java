package llvm;

/** Stand-in for the native compiler library's TargetRegistry binding. */
public class TargetRegistry
{
	public static Target lookupTarget(String triple)
	{
		// Any triple gives a target here, while LLVM fails on an unknown one.
		return new Target();
	}
}
