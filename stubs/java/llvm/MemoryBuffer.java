package llvm;

import java.io.File;

/** Stand-in for the native compiler library's MemoryBuffer binding: names the file that LLVM.ParseBitcodeFile reads. */
public class MemoryBuffer
{
	File m_file;

	private MemoryBuffer(File file)
	{
		m_file = file;
	}

	public static MemoryBuffer getFile(JNIStringRef path)
	{
		// Reads nothing; the library loads the file.
		return new MemoryBuffer(new File(path.data()));
	}

	public void delete()
	{
	}
}
