package llvm;

/** Stand-in for the native compiler library's LLVMContext binding (holds nothing here). */
public class LLVMContext
{
	public void delete()
	{
	}
}
