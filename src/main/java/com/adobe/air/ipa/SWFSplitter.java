/*
 * Command-line step that reads serialized compiler options, splits their root SWF into its ABC
 * blocks, writes each block as a numbered file, then writes the SWF with the blocks stripped.
 */
package com.adobe.air.ipa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/** Class which provides a single main(...) entry point, which assumes that we've
  * been launched from the commandline.
  */
public class SWFSplitter
{
	/** Main entrypoint. Splits the root SWF into its ABCs and a stripped SWF.
	  * The 3 commandline args are as follows (in order):
	  * 1. The options to compile with, serialized out to a file (its rootSwf is split)
	  * 2. Path of the stripped SWF to write (compressed when the options' compressSWF is set)
	  * 3. The directory into which each ABC is written, under names that sort in tag order
	  * @param args The commandline args, in the order listed above.
	  */
	public static void main(String args[])
		throws IOException, ClassNotFoundException, NoSuchAlgorithmException
	{
		// args[0] must hold a serialized AOTCompilerOptions; any other type fails the cast.
		AOTCompilerOptions opts = (AOTCompilerOptions) AOTCompiler.readObject(new File(args[0]));

		SWFUtils swf;
		InputStream in = new FileInputStream(opts.rootSwf);
		try
		{
			// Stripping makes exportToFile put each ABC's SHA-1 in its place.
			swf = new SWFUtils(in, opts.compressSWF, true);
		}
		finally
		{
			// The input is closed even when the SWF is rejected.
			in.close();
		}

		List<byte[]> abcs = swf.getABCs();
		for (int i = 0; i < abcs.size(); i++)
		{
			// Five-digit zero-padded names such as 00000.abc keep name order equal to tag order up
			// to 100000 blocks.
			FileOutputStream out = new FileOutputStream(new File(args[2], String.format("%05d.abc", i)));
			out.write(abcs.get(i));
			out.close();
		}
		swf.exportToFile(new File(args[1]));
	}
}
