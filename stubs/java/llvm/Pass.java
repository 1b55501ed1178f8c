package llvm;

/** Stand-in for the native compiler library's Pass binding: a pass that does nothing unless it says otherwise. */
public class Pass
{
	Pass()
	{
	}

	void runOnModule(Module m)
	{
	}

	void runOnFunction(Function f)
	{
	}
}
