package llvm;

/**
 * Stand-in for the native compiler library's TargetMachine binding. Its code generation pass
 * writes one assembly line per function it runs on.
 */
public class TargetMachine
{
	public enum CodeGenFileType
	{
		CGFT_AssemblyFile
	}

	private String m_triple;

	TargetMachine(String triple)
	{
		m_triple = triple;
	}

	public TargetData getTargetData()
	{
		return new TargetData();
	}

	/** Returns false on success, as the library does. */
	public boolean addPassesToEmitFile(FunctionPassManager fpm, final formatted_raw_ostream os,
		CodeGenFileType type, Level level, boolean disableVerify)
	{
		// Unlike LLVM, which emits real assembly, this ignores level and disableVerify and writes
		// marker lines.
		os.write("\t.target " + m_triple);
		fpm.add(new Pass()
		{
			void runOnFunction(Function f)
			{
				os.write("\t.function " + f.describe());
			}
		});
		return false;
	}

	public void delete()
	{
	}
}
