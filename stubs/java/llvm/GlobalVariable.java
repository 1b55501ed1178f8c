package llvm;

/** Stand-in for the native compiler library's GlobalVariable binding. */
public class GlobalVariable extends GlobalValue
{
	GlobalVariable(Module parent, String name, LinkageTypes linkage, boolean defined)
	{
		super(parent, name, linkage, defined);
	}

	public void eraseFromParent()
	{
		// Only unlinks; the library also deletes it.
		m_parent.getGlobalList().remove(this);
	}

	/** A null initializer leaves a declaration. */
	public void setInitializer(Object initializer)
	{
		m_defined = (initializer != null);
	}
}
