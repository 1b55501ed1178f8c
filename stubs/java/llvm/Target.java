package llvm;

/** Stand-in for the native compiler library's Target binding. */
public class Target
{
	Target()
	{
	}

	public TargetMachine createTargetMachine(String triple, String features)
	{
		return new TargetMachine(triple);
	}
}
