package llvm;

/** Stand-in for the native compiler library's TargetData (data layout) pass binding. */
public class TargetData extends Pass
{
	TargetData()
	{
	}

	/**
	 * LLVM reads the module's data layout; these constructors ignore their argument.
	 */
	public TargetData(Module m)
	{
	}

	public TargetData(TargetData td)
	{
	}
}
