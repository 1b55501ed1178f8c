package llvm;

/** Stand-in for the native compiler library's GlobalValue binding: a named function or global. */
public class GlobalValue
{
	public enum LinkageTypes
	{
		ExternalLinkage, InternalLinkage, PrivateLinkage
	}

	Module m_parent;
	String m_name;
	LinkageTypes m_linkage;
	/** A definition (function body, global initializer) or only a declaration. */
	boolean m_defined;

	GlobalValue(Module parent, String name, LinkageTypes linkage, boolean defined)
	{
		m_parent = parent;
		m_name = name;
		m_linkage = linkage;
		m_defined = defined;
	}

	public JNIStringRef getName()
	{
		return new JNIStringRef(m_name);
	}

	public boolean hasName()
	{
		return m_name.length() > 0;
	}

	public void setName(Twine name)
	{
		// Takes the name as given; the library renames it on a clash.
		m_name = name.m_value;
	}

	public boolean hasInternalLinkage()
	{
		return m_linkage == LinkageTypes.InternalLinkage;
	}

	public boolean hasPrivateLinkage()
	{
		return m_linkage == LinkageTypes.PrivateLinkage;
	}

	public void setLinkage(LinkageTypes linkage)
	{
		m_linkage = linkage;
	}

	/** "<linkage> <define|declare> <name>", as in module files and assembly. */
	String describe()
	{
		return m_linkage + " " + (m_defined ? "define" : "declare") + " " + m_name;
	}
}
