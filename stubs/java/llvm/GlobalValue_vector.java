package llvm;

import java.util.ArrayList;

/** Stand-in for the native compiler library's vector of GlobalValue binding. */
public class GlobalValue_vector extends ArrayList<GlobalValue>
{
	public void delete()
	{
	}
}
