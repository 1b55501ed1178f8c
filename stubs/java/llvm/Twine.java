package llvm;

/** Stand-in for the native compiler library's Twine (string concatenation) binding. */
public class Twine
{
	String m_value;

	public Twine(JNIStringRef value)
	{
		// The text is copied at once, while LLVM's Twine only refers to it.
		m_value = value.data();
	}
}
