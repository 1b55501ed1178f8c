package com.adobe.air.ipa;

import adobe.abc.LLVMEmitter;

import java.io.File;
import java.io.IOException;

/** Class which provides a single main(...) entry point, which assumes that we've
  * been launched from the commandline.
  */
public class ASMGenerator
{

	/** Main entrypoint. A generated .bc is used as input. An asm file is output.
	  * The 7 commandline args are as follows (in order):
	  * 1. The options to compile with, serialized out to a file
	  * 2. The bitcode file to compile
	  * 3. The number of the module we're compiling
	  * 4. The starting position of the current module
	  * 5. The split size of the module
	  * 6. Path to temporary disk file into which the assembly will be written
	  * 7. Path to temporary disk file into which the executable mach object
	  *    file will be written
	  * @param args The commandline args, converted in the order listed above.
	  */
	public static void main(String args[]) throws IOException, ProcessError
	{
		File optsSerFile = new File(args[0]);
		AOTCompilerOptions opts = null;
		try {
			// Any failure to read or cast the options prints the trace and exits with status 5, so
			// opts is never null below.
			opts = (AOTCompilerOptions) AOTCompiler.readObject(optsSerFile);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(5);
		}

		AOTCompiler aotcompiler = new AOTCompiler(opts);

		File bitcode = new File(args[1]);
		// The arguments are parsed without checks, so fewer than seven arguments or a non-integer
		// value throws before any compilation starts.
		int moduleCount = Integer.parseInt(args[2]);
		int startpos = Integer.parseInt(args[3]);
		int splitSize = Integer.parseInt(args[4]);
		File asmFile = new File(args[5]);
		File macOFile = new File(args[6]);

		// The native library is loaded only after every argument has parsed and just before the
		// compile call that writes asmFile and macOFile.
		LLVMEmitter.loadJNI();
		aotcompiler.trimAndCompileBitcode(bitcode, moduleCount, startpos, splitSize, asmFile, macOFile);
	}
}
