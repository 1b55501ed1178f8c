package adobe.abc;

import java.io.File;
import java.util.ArrayList;

/** Stand-in for the ABC compiler's emitter options: the fields the AOT compiler sets. */
public class LLVMEmitterOptions
{
	public boolean useARMCallingConvention = false;
	public boolean debugger = false;
	public boolean runtimeDebugging = false;
	public boolean debugBuiltins = false;
	public boolean logPerf = false;
	public int optLevel = 0;
	public int apiVersion = APIVersions.kApiVersion_VM_INTERNAL;
	public File runtimeBitcode = null;
	public ArrayList<String> builtInABCs = new ArrayList<String>();
	public ArrayList<String> appABCs = new ArrayList<String>();
}
