package adobe.abc;

/** Stand-in for the ABC compiler's API version numbers: only the one the AOT compiler uses. */
public class APIVersions
{
	public static final int kApiVersion_VM_INTERNAL = 0;
}
