package llvm;

import java.util.ArrayList;

/** Stand-in for the native compiler library's vector of GlobalVariable binding. */
public class GlobalVariable_vector extends ArrayList<GlobalVariable>
{
	public void delete()
	{
	}
}
