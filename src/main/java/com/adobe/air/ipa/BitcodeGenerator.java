package com.adobe.air.ipa;

import adobe.abc.LLVMEmitter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Class which provides a single main(...) entry point, which assumes that we've
  * been launched from the commandline.
  */
public class BitcodeGenerator
{
    /** Main entrypoint. Creates an AOTCompiler instance from serialized options,
      * replaces its abc files with the ones in the given directory (sorted by name),
      * then runs the abc to bitcode conversion.
      * The 2 commandline args are as follows (in order):
      * 1. The options to compile with, serialized out to a file
      * 2. A path to a directory containing the abc files to compile
      * @param args The commandline args, converted in the order listed above.
      */
    public static void main(String args[]) throws IOException, ProcessError
    {
		File optsSerFile = new File(args[0]);
		AOTCompilerOptions opts = null;
		try {
			// Any failure to read or cast the options exits with status 5, so opts is never null
			// below.
			opts = (AOTCompilerOptions) AOTCompiler.readObject(optsSerFile);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(5);
		}

		// Shell abcs are dropped before the compiler is built, so only the directory contents are
		// compiled.
		opts.shellAbcs.clear();
        AOTCompiler aotcompiler = new AOTCompiler(opts);

		// Whatever abc list the constructor set up is replaced wholesale.
		aotcompiler.m_abcFiles.clear();
		File abcDir = new File(args[1]);
		File[] files = abcDir.listFiles();
		// Sorting by path fixes the compile order, whatever order listFiles returns. Every entry
		// is added, including subdirectories.
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			aotcompiler.m_abcFiles.add(files[i]);
		}

        LLVMEmitter.loadJNI();
		aotcompiler.convertAbcToLlvmBitcodeImpl();
    }
}
