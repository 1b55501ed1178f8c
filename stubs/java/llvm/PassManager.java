package llvm;

import java.util.ArrayList;

/** Stand-in for the native compiler library's module PassManager binding: runs its passes in order. */
public class PassManager
{
	private ArrayList<Pass> m_passes = new ArrayList<Pass>();

	public void add(Pass pass)
	{
		m_passes.add(pass);
	}

	public boolean run(Module m)
	{
		for (Pass pass : m_passes)
			pass.runOnModule(m);
		// Always true, whatever the passes did.
		return true;
	}

	public void delete()
	{
	}
}
