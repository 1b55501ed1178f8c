package llvm;

import java.util.ArrayList;

/** Stand-in for the native compiler library's vector of Function binding. */
public class Function_vector extends ArrayList<Function>
{
	public void delete()
	{
	}
}
