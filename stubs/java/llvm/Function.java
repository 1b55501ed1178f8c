package llvm;

/** Stand-in for the native compiler library's Function binding. */
public class Function extends GlobalValue
{
	Function(Module parent, String name, LinkageTypes linkage, boolean defined)
	{
		super(parent, name, linkage, defined);
	}

	public long getNumUses()
	{
		// Always 0; the library counts uses.
		return 0;
	}

	public void setOnlyReadsMemory(boolean onlyReadsMemory)
	{
	}

	/** Leaves a declaration. */
	public void deleteBody()
	{
		m_defined = false;
	}
}
