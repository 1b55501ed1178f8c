package llvm;

import java.util.ArrayList;

/** Stand-in for the native compiler library's FunctionPassManager binding: runs its passes on one function at a time. */
public class FunctionPassManager
{
	private ArrayList<Pass> m_passes = new ArrayList<Pass>();

	private FunctionPassManager()
	{
	}

	public static FunctionPassManager create(Module m)
	{
		return new FunctionPassManager();
	}

	public void add(Pass pass)
	{
		m_passes.add(pass);
	}

	public boolean doInitialization()
	{
		return false;
	}

	public boolean run(Function f)
	{
		for (Pass pass : m_passes)
			pass.runOnFunction(f);
		// Always true; the library reports whether anything changed.
		return true;
	}

	public boolean doFinalization()
	{
		return false;
	}

	public void delete()
	{
	}
}
