package adobe.abc;

import java.io.File;
import java.io.IOException;
import java.util.List;

import llvm.GlobalValue.LinkageTypes;
import llvm.LLVMContext;
import llvm.Module;

/**
 * Stand-in for the ABC compiler's emitter, which turns ABC into modules of the native compiler
 * library (see the llvm stand-ins). It reads no ABC: it makes one abcMethod function per
 * application ABC, beside a few runtime functions and globals.
 */
public class LLVMEmitter
{
	private static final String[] RUNTIME_FUNCTIONS = {
		"_ZNK7avmplus10PoolObject9getStringEi", "abcOP_add", "abcOP_callproperty", "_Unwind_SjLj_Register"
	};

	/** Nothing to load: the stand-in is plain Java. */
	public static void loadJNI()
	{
	}

	/** Fails when an input file is missing. */
	public static Module generateBitcode(LLVMEmitterOptions opts, boolean unused) throws IOException
	{
		checkExists(opts.runtimeBitcode.getPath());
		for (String abc : opts.builtInABCs)
			checkExists(abc);

		Module m = new Module(triple(opts.useARMCallingConvention), new LLVMContext());
		for (String name : RUNTIME_FUNCTIONS)
			m.addFunction(name, LinkageTypes.InternalLinkage, true);
		m.addGlobal("", LinkageTypes.PrivateLinkage, true);
		m.addGlobal("abcPools", LinkageTypes.InternalLinkage, true);
		for (int i = 0; i < opts.appABCs.size(); i++)
		{
			String abc = opts.appABCs.get(i);
			checkExists(abc);
			m.addFunction("abcMethod_" + i + "_" + new File(abc).getName().replaceAll("[^A-Za-z0-9_]", "_"),
				LinkageTypes.InternalLinkage, true);
		}
		return m;
	}

	/** A module holding the map global and a declaration of each exported symbol. */
	public static Module generateSymbolToFunctionPtrMap(String name, boolean arm, List<String> symbols)
	{
		Module m = new Module(triple(arm), new LLVMContext());
		m.addGlobal(name, LinkageTypes.ExternalLinkage, true);
		for (String symbol : symbols)
			m.addFunction(symbol, LinkageTypes.ExternalLinkage, false);
		return m;
	}

	private static String triple(boolean arm)
	{
		return arm ? "armv6-apple-darwin9" : "i686-apple-darwin9";
	}

	private static void checkExists(String path) throws IOException
	{
		if (!new File(path).isFile())
			throw new IOException("Unable to read " + path);
	}
}
