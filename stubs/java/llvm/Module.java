package llvm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native compiler library's Module binding: a target triple and lists of named
 * functions and globals, written to and read from a text file in place of bitcode. The file has
 * a "target <triple>" line, then one "<function|global> <linkage> <define|declare> <name>" line
 * per value.
 */
public class Module
{
	private String m_targetTriple;
	private LLVMContext m_context;
	private Function_vector m_functions = new Function_vector();
	private GlobalVariable_vector m_globals = new GlobalVariable_vector();

	public Module(String targetTriple, LLVMContext context)
	{
		m_targetTriple = targetTriple;
		m_context = context;
	}

	public Function addFunction(String name, GlobalValue.LinkageTypes linkage, boolean defined)
	{
		// Names stay as given: a repeat adds a second value that getFunction never finds, whereas
		// the library renames a clash.
		Function f = new Function(this, name, linkage, defined);
		m_functions.add(f);
		return f;
	}

	public GlobalVariable addGlobal(String name, GlobalValue.LinkageTypes linkage, boolean defined)
	{
		GlobalVariable gv = new GlobalVariable(this, name, linkage, defined);
		m_globals.add(gv);
		return gv;
	}

	public LLVMContext getContext()
	{
		return m_context;
	}

	public String getTargetTriple()
	{
		return m_targetTriple;
	}

	/** The module's own list: changes to it change the module. */
	public Function_vector getFunctionList()
	{
		return m_functions;
	}

	/** The module's own list: changes to it change the module. */
	public GlobalVariable_vector getGlobalList()
	{
		return m_globals;
	}

	public Function getFunction(JNIStringRef name)
	{
		for (Function f : m_functions)
			if (f.m_name.equals(name.data()))
				return f;
		return null;
	}

	public GlobalVariable getGlobalVariable(JNIStringRef name)
	{
		for (GlobalVariable gv : m_globals)
			if (gv.m_name.equals(name.data()))
				return gv;
		return null;
	}

	public void dropAllReferences()
	{
	}

	public void delete()
	{
	}

	void write(File file) throws IOException
	{
		PrintWriter out = new PrintWriter(file, "UTF-8");
		out.println("target " + m_targetTriple);
		for (Function f : m_functions)
			out.println("function " + f.describe());
		for (GlobalVariable gv : m_globals)
			out.println("global " + gv.describe());
		out.close();
		if (out.checkError())
			throw new IOException("Unable to write " + file);
	}

	static Module read(File file, LLVMContext context) throws IOException
	{
		BufferedReader in = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8));
		try
		{
			String line = in.readLine();
			if (line == null || !line.startsWith("target "))
				throw new IOException("Invalid module file " + file);
			Module m = new Module(line.substring(7), context);
			while ((line = in.readLine()) != null)
			{
				String[] parts = line.split(" ", 4);
				if (parts.length != 4)
					throw new IOException("Invalid module file " + file);
				GlobalValue.LinkageTypes linkage = GlobalValue.LinkageTypes.valueOf(parts[1]);
				boolean defined = parts[2].equals("define");
				if (parts[0].equals("function"))
					m.addFunction(parts[3], linkage, defined);
				else
					m.addGlobal(parts[3], linkage, defined);
			}
			return m;
		}
		finally
		{
			in.close();
		}
	}
}
