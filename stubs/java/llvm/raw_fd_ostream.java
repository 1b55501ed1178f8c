package llvm;

import java.io.IOException;
import java.io.PrintWriter;

/** Stand-in for the native compiler library's raw_fd_ostream (file output) binding. */
public class raw_fd_ostream
{
	private String m_path;
	PrintWriter m_out;

	private raw_fd_ostream(String path) throws IOException
	{
		m_path = path;
		m_out = new PrintWriter(path, "UTF-8");
	}

	/**
	 * Failing to open throws here; LLVM reports it through an error string.
	 */
	public static raw_fd_ostream create(String path) throws IOException
	{
		return new raw_fd_ostream(path);
	}

	public void flush()
	{
		m_out.flush();
	}

	public void close() throws IOException
	{
		m_out.close();
		if (m_out.checkError())
			throw new IOException("Unable to write " + m_path);
	}

	public void delete()
	{
	}
}
