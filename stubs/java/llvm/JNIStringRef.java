package llvm;

/** Stand-in for the native compiler library's string reference binding. */
public class JNIStringRef
{
	private String m_value;

	public JNIStringRef(String value)
	{
		m_value = value;
	}

	public String data()
	{
		return m_value;
	}
}
