package llvm;

import java.io.File;

/**
 * Stand-in for the native compiler library's Linker binding. Linking in an archive or file reads
 * nothing of it: it notes the library as a function named after its file, and fails when the file
 * is not there.
 */
public class Linker
{
	private Module m_module;

	public Linker(JNIStringRef programName, Module m, int flags)
	{
		m_module = m;
	}

	/** Returns false on success, as the library does. */
	public boolean LinkInArchive(String path)
	{
		return LinkInFile(path);
	}

	/** Returns false on success, as the library does. */
	public boolean LinkInFile(String path)
	{
		if (!new File(path).isFile())
		{
			System.err.println("error: cannot find " + path);
			return true;
		}
		String name = "linked_" + new File(path).getName().replaceAll("[^A-Za-z0-9_]", "_");
		if (m_module.getFunction(new JNIStringRef(name)) == null)
			m_module.addFunction(name, GlobalValue.LinkageTypes.InternalLinkage, true);
		return false;
	}

	public Module releaseModule()
	{
		Module m = m_module;
		m_module = null;
		return m;
	}

	public void delete()
	{
	}
}
