package llvm;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the native compiler library's static functions binding. Modules are written and
 * read as text (see Module); global value extraction keeps only the listed values; the other
 * passes and settings do nothing.
 */
public class LLVM
{
	/** Returns false when the module is valid, as the library does. */
	public static boolean verifyModule(Module m)
	{
		// Always false, so no module is reported broken; the library returns true for an invalid
		// one.
		return false;
	}

	public static void WriteModuleToFile(String path, Module m, int bufferSize) throws IOException
	{
		m.write(new File(path));
	}

	public static Module ParseBitcodeFile(MemoryBuffer buffer, LLVMContext context) throws IOException
	{
		return Module.read(buffer.m_file, context);
	}

	public static Function_vector toVector(Function_vector list)
	{
		Function_vector v = new Function_vector();
		v.addAll(list);
		return v;
	}

	public static GlobalVariable_vector toVector(GlobalVariable_vector list)
	{
		GlobalVariable_vector v = new GlobalVariable_vector();
		v.addAll(list);
		return v;
	}

	/** A pass that removes from the module every function and global not in gvs. */
	public static Pass createGVExtractionPass(final GlobalValue_vector gvs, boolean deleteFn, boolean relinkCallees)
	{
		// deleteFn and relinkCallees are ignored; when deleteFn is true the library removes the
		// listed values instead.
		return new Pass()
		{
			void runOnModule(Module m)
			{
				m.getFunctionList().retainAll(gvs);
				m.getGlobalList().retainAll(gvs);
			}
		};
	}

	public static Pass createGlobalDCEPass()
	{
		return new Pass();
	}

	public static Pass createDeadTypeEliminationPass()
	{
		return new Pass();
	}

	public static Pass createStripDeadPrototypesPass()
	{
		return new Pass();
	}

	public static Pass createInternalizePass(String apiFile)
	{
		return new Pass();
	}

	public static Pass createAggressiveDCEPass()
	{
		return new Pass();
	}

	public static Pass createFunctionInliningPass(int threshold)
	{
		return new Pass();
	}

	public static Pass createLowerInvokePass(Object targetLowering, boolean expensiveEHSupport)
	{
		return new Pass();
	}

	public static void createStandardFunctionPasses(FunctionPassManager fpm, int optLevel)
	{
	}

	public static void createStandardModulePasses(PassManager pm, int optLevel, boolean optimizeSize,
		boolean unitAtATime, boolean unrollLoops, boolean simplifyLibCalls, boolean haveExceptions,
		Pass inliningPass)
	{
	}

	public static void InitializeAllTargets()
	{
	}

	public static void InitializeAllAsmPrinters()
	{
	}

	public static void setNoFramePointerElim(boolean value)
	{
	}

	public static void setDisableSSCOpt(boolean value)
	{
	}

	public static void setEnableFastISel(boolean value)
	{
	}
}
