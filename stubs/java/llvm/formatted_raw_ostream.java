package llvm;

/** Stand-in for the native compiler library's formatted_raw_ostream binding: writes lines to its raw_fd_ostream. */
public class formatted_raw_ostream
{
	private raw_fd_ostream m_stream;

	public formatted_raw_ostream(raw_fd_ostream stream)
	{
		m_stream = stream;
	}

	void write(String line)
	{
		// Each write ends with a line break, which LLVM streams do not add.
		m_stream.m_out.println(line);
	}

	public void flush()
	{
		m_stream.flush();
	}

	public void delete()
	{
	}
}
