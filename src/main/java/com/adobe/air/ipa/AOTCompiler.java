/*
 * Builds a native executable ahead of time from ABC bytecode. LLVM runs in this process, while
 * child JVMs and external tools such as as, ld64 and strip handle other steps. The constructor
 * parses the target, picks the temp folder and resolves every tool path into m_tools.
 * generateMachineBinaries then calls the steps in a fixed order: extension glue, SWF splitting,
 * ABC-to-bitcode, bitcode linking, optimization, split compilation, final link and strip. Steps
 * hand data on through files in m_tempFolder and through shared fields such as m_module, m_ctx,
 * m_macOFiles and m_strippedRootSWFFile, so each step depends on the earlier ones having run.
 * Child JVMs get the options as a file written by writeObject, so the values the constructor
 * writes back into m_opts reach them too.
 */
package com.adobe.air.ipa;

import adobe.abc.APIVersions;
import adobe.abc.LLVMEmitter;
import adobe.abc.LLVMEmitterOptions;

import com.adobe.air.InvalidInputException;
import com.adobe.air.Listener;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;
import com.adobe.ucf.Utils.OutputEater;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Vector;

import llvm.Function;
import llvm.FunctionPassManager;
import llvm.Function_vector;
import llvm.GlobalValue;
import llvm.GlobalValue_vector;
import llvm.GlobalVariable;
import llvm.GlobalVariable_vector;
import llvm.JNIStringRef;
import llvm.LLVM;
import llvm.LLVMContext;
import llvm.Level;
import llvm.Linker;
import llvm.MemoryBuffer;
import llvm.Module;
import llvm.Pass;
import llvm.PassManager;
import llvm.Target;
import llvm.TargetData;
import llvm.TargetMachine;
import llvm.TargetRegistry;
import llvm.Twine;
import llvm.formatted_raw_ostream;
import llvm.raw_fd_ostream;

public class AOTCompiler
{
    /**
     * Shared with the child JVMs: the constructor writes baseName and tempFolder back into it
     * before any step serializes it.
     */
    private AOTCompilerOptions m_opts=null;
    private File m_strippedRootSWFFile = null;
    private Vector<File> m_asmFiles = new Vector<File>();
    /**
     * Every object file handed to ld64 in linkMachO, in the order added: the extension glue, split
     * module 0, then each non-empty per-split object.
     */
    private Vector<File> m_macOFiles = new Vector<File>();
    /**
     * Set by linkMachO; stripExeSymbols, the chmod step and the failure cleanup in
     * generateMachineBinaries all use it afterwards.
     */
    private File m_macExe = null;
    private String m_baseName="AOTBuildOutput";
    
    /**
     * The defaults below are always replaced by the constructor, which parses them out of
     * m_opts.target.
     */
    private String m_targetArch = "arm";
    private String m_targetRuntime = "air";
    
    private boolean m_verbose=false;
    /**
     * True when a plain .a build of libavmplus exists for the target. In that case libavmplus and
     * libMMgc are linked by ld64 in linkMachO rather than as bitcode in linkBitcodeFiles.
     */
    private boolean m_debugSDK=false;
    /**
     * Set only for an arm target with no platformSdkRoot option; linkMachO then searches the SDK's
     * stub and gcc folders instead of using -syslibroot.
     */
    private boolean m_useCaptiveSdk=false;
    /**
     * Number of libAOTCompilerNN bitcode archives; the constructor registers exactly this many
     * libaot keys and linkBitcodeFiles links them all, so both loops depend on this one count.
     */
    private int m_numstublibs = 10;
    
    private File m_tempFolder = null;
    private File m_outputFolder = null;
    private String m_captiveSdkRoot = null;
    private String m_platformSdkRoot = null;
    
    /**
     * The working module and its context pass from step to step; splitBitcode deletes both after
     * compiling split 0, so nothing later may touch them.
     */
    private Module m_module = null;
    private LLVMContext m_ctx = null; 
    private File m_abcDir = null;
    /**
     * Handed to the bitcode emitter as its API version in convertAbcToLlvmBitcodeImpl.
     */
    private int m_apiVersion = APIVersions.kApiVersion_VM_INTERNAL;
    
    /**
     * Progress counters used by reportProgress; generateMachineBinaries sets the total before the
     * first step runs.
     */
    private int m_currStep;
    private int m_totalSteps;
    private Listener m_listener;
    
  
    /**
     * Maps short keys such as "as", "ld64", "builtin" or "libaot3" to full paths under the SDK
     * root; every path is built in the constructor and only read afterwards.
     */
    private HashMap<String, String> m_tools = new HashMap<String, String>();
    
    /**
     * ABC files of the program; filled by the constructor only in shell mode and moved into
     * m_abcDir by moveAbcsToSubDir.
     */
    public Vector<File> m_abcFiles = new Vector<File>();
    
    private final static String LIB_DIR = "/lib";
    private final static String BIN_DIR = "/bin";
    private final static String STUB_DIR = "/stub";
    private final static String DEFAULT_FRAMEWORK_DIR = "/System/Library/Frameworks/";
    /**
     * Buffer size in bytes (256 KiB) passed to LLVM when a module is written to disk.
     */
    private final static int WRITE_MODULE_BUFFER_SIZE = 256*1024;
    /**
     * Factor applied to a child JVM's -Xmx on a 64-bit JVM, so 1024 MB becomes 8192 MB.
     */
    private final static int MAX_HEAP_MULTIPLIER = 8;
    /**
     * Name of the global that the extension glue module defines, mapping each exported symbol to
     * its function pointer.
     */
    private final static String MAP_FUNC_POINTER = "g_com_adobe_air_fre_fmap";
    
    /**
     * Pairs a compile time with a function name so compileBitcode can list the slowest functions.
     */
    class Timing implements Comparable<Timing> {
        public long timeMS;
        public String name;
        public Timing(long timeMS, String name) {
            this.timeMS = timeMS;
            this.name = name;
        }
        public int compareTo(Timing t){
            // Subtracting this object's time from the other's sorts larger times first. With 30 ms
            // against 10 ms the result is 10-30=-20, so the 30 ms entry leaves the PriorityQueue
            // first.
            return (int)(t.timeMS - timeMS);
        }
    };
    
    private static ArrayList<String> createArgs(String... args) {
        return new ArrayList<String>(Arrays.asList(args));
    }
    private static void appendArgs(ArrayList<String> args, String... moreargs) {
        args.addAll(Arrays.asList(moreargs));
    }
    
    public void setListener(Listener listener)
    {
        this.m_listener = listener;
    }
    
    /**
     * Throws SDKDamagedException when the given tool or library path does not exist; the
     * constructor uses it for the assembler and libgcc.a.
     */
    private static void checkAndReportMissingGPLComponent(String path) throws SDKDamagedException
    {
        if(new File(path).exists() == false)
        {
            throw new SDKDamagedException(path, false, true);
        }
    }

    /**
     * Fills in every path and mode the later steps need. It throws UnsupportedOperationException
     * for a bad target string or a host OS other than Windows or Mac, and SDKDamagedException when
     * the assembler or libgcc is missing.
     */
    public AOTCompiler(AOTCompilerOptions opts) throws IOException
    {
        m_opts = opts;
        m_verbose = (m_opts.verbosity > 0);
        m_outputFolder = new File(m_opts.outputPath);
        m_captiveSdkRoot = m_opts.airIosSdkRoot;
        
        try
        {
            // Splits at the last dash: "arm-air" gives "arm" and "air", and "x86-simulator-shell"
            // gives "x86-simulator" and "shell". Without a dash the index is -1, substring throws,
            // and the catch turns that into the invalid-target error.
            int delim = m_opts.target.lastIndexOf('-');
            m_targetArch = m_opts.target.substring(0, delim);
            m_targetRuntime = m_opts.target.substring(delim+1, m_opts.target.length());
        }
        catch(Exception e)
        {
            throw new UnsupportedOperationException("Invalid target '"+m_opts.target+"'");
        }
        
        if(!m_targetArch.equals("arm")
                && !m_targetArch.equals("x86")
                && !m_targetArch.equals("x86-simulator"))
            throw new UnsupportedOperationException("Unknown architechture '"+m_targetArch+"'");
               
        if(!m_targetRuntime.equals("air")
            && !m_targetRuntime.equals("shell"))
            throw new UnsupportedOperationException("Unknown runtime type '"+m_targetRuntime+"'");
        
     // If the platform SDK is specified by the option, we should use it
        
        if (m_opts.platformSdkRoot != null) {
            m_platformSdkRoot = m_opts.platformSdkRoot; 
        }
        else { 
            // For arm with no explicit root, m_platformSdkRoot stays null and linkMachO takes the
            // bundled stub folders instead.
            if(m_targetArch.equals("arm"))
            {
                 // Use the bundled SDK 
                m_useCaptiveSdk=true;  
            } 
            else if(m_targetArch.equals("x86-simulator")) {
                // This string is stored as is; nothing here expands it, and linkMachO passes it
                // verbatim after -syslibroot.
                m_platformSdkRoot= "${env.AIR_PATH_TO_SIMULATOR_SDK}"; 
            }
            else if (m_targetArch.equals("x86")) {
                m_platformSdkRoot= "/Developer/SDKs/MacOSX10.5.sdk";  
            }
        }
   
        if(opts.baseName != null)
            m_baseName = opts.baseName;
        else if(!m_opts.interpreter && m_targetRuntime.equals("shell"))
        {
            // Takes the base name from the last shell ABC and drops its extension, so "game.abc"
            // gives "game".
            m_baseName = m_opts.shellAbcs.get(m_opts.shellAbcs.size()-1).getName();
            m_baseName = m_baseName.substring(0, m_baseName.lastIndexOf('.'));
        }
        // Written back so the serialized options carry the chosen name into the child JVMs.
        m_opts.baseName = m_baseName;
    
        if(m_opts.tempFolder != null)
        {
            m_tempFolder = new File(m_opts.tempFolder);
        } else if(!m_opts.interpreter && m_targetRuntime.equals("shell"))
        {
            // In shell mode the temp folder is "<base>.tmp" in the output folder, and the ABCs are
            // copied in so later steps can move them without touching the inputs.
            m_tempFolder = new File(m_outputFolder, m_baseName+".tmp");
            m_tempFolder.mkdirs();
            for(File abcFile : m_opts.shellAbcs)
            {
                File f = new File(m_tempFolder, abcFile.getName());
                Utils.copyTo(abcFile, f);
                m_abcFiles.add(f);
            }
        } else {
            // createTempFile only reserves a unique name; deleting the file and calling mkdirs
            // turns that name into a fresh folder.
            m_tempFolder = File.createTempFile(m_baseName, null, m_outputFolder);
            m_tempFolder.delete();
            m_tempFolder.mkdirs();
        }
        // Written back for the same reason as baseName: the child processes read the temp folder
        // from the serialized options.
        m_opts.tempFolder = m_tempFolder.getPath();
    
        // Target folder for ABC files; SWFSplitter and BitcodeGenerator both receive its path as
        // an argument.
        m_abcDir = new File(m_tempFolder, "ABCFiles");
        m_abcDir.mkdir();
        
        String osName = System.getProperty("os.name");
        String exeSuffix = "";
        // Windows tools carry an .exe suffix and Mac tools none; any other host stops the build
        // here.
        if(osName.contains("Windows"))
            exeSuffix = ".exe";
        else if(!osName.contains("Mac"))
            throw new UnsupportedOperationException("Functionality not supported on : " + osName);

    
        // The name of this archive decides m_debugSDK, which in turn decides whether the two
        // libraries below end in ".a" or ".bc.a".
        m_debugSDK = (new File(m_opts.airIosSdkRoot+LIB_DIR+"/libavmplus."+m_opts.target+".a").exists());
    
        m_tools.put("strip", m_opts.airIosSdkRoot+BIN_DIR+"/strip/strip"+exeSuffix);
        // The arm target uses the arm assembler and every other target the i686 one.
        m_tools.put("as",    m_opts.airIosSdkRoot+BIN_DIR+"/as/"+(m_targetArch.equals("arm") ? "arm" : "i686")+"-apple-darwin9-as"+exeSuffix);
        m_tools.put("ld64",  m_opts.airIosSdkRoot+BIN_DIR+"/ld64/i686-apple-darwin9-ld64"+exeSuffix);
        m_tools.put("builtin", m_opts.airIosSdkRoot+LIB_DIR+"/builtin.abc");
        m_tools.put("avmglue", m_opts.airIosSdkRoot+LIB_DIR+"/avmglue.abc");
        m_tools.put("bitcode.api", m_opts.airIosSdkRoot+LIB_DIR+"/bitcode.api."+m_opts.target+".txt");

        m_tools.put("aotcompiler", m_opts.airIosSdkRoot+LIB_DIR+"/AOTCompiler."+m_opts.target+".bc");
        // Registers "libaot0" to "libaot9" as libAOTCompiler00 to libAOTCompiler09; "%02d"
        // zero-pads, so 3 becomes "03".
        for(int i=0; i<m_numstublibs; i++)
            m_tools.put("libaot"+i, m_opts.airIosSdkRoot+LIB_DIR+"/libAOTCompiler"+String.format("%02d",i)+"."+m_opts.target+".bc.a");
    
        m_tools.put("libavmplus",    m_opts.airIosSdkRoot+LIB_DIR+"/libavmplus."+m_opts.target+ (m_debugSDK ? ".a" : ".bc.a"));
        m_tools.put("libmmgc",       m_opts.airIosSdkRoot+LIB_DIR+"/libMMgc."+ m_opts.target+ (m_debugSDK ? ".a" : ".bc.a"));

        // These two checks run at construction, before any step, so a missing assembler or libgcc
        // fails early.
        checkAndReportMissingGPLComponent(m_tools.get("as"));
        checkAndReportMissingGPLComponent(m_opts.airIosSdkRoot+LIB_DIR+"/gcc/libgcc.a");

        // The runtime and debugger libraries are registered only for "air"; linkMachO reads these
        // keys only on that runtime.
        if(m_targetRuntime.equals("air") )
        {
            m_tools.put("libruntimeaot", m_opts.airIosSdkRoot+LIB_DIR+"/libRuntimeAOT."+m_opts.target+".a");
            m_tools.put("libdebugger1", m_opts.airIosSdkRoot+LIB_DIR+"/libDebugger1."+m_opts.target+".a");
            m_tools.put("libnodebugger1", m_opts.airIosSdkRoot+LIB_DIR+"/libNoDebugger1."+m_opts.target+".a");
            m_tools.put("libdebugger2", m_opts.airIosSdkRoot+LIB_DIR+"/libDebugger2."+m_opts.target+".a");
            m_tools.put("libnodebugger2", m_opts.airIosSdkRoot+LIB_DIR+"/libNoDebugger2."+m_opts.target+".a");
        }
        
        if(m_targetRuntime.equals("shell"))
            m_tools.put("toplevel", m_opts.airIosSdkRoot+LIB_DIR+"/shell_toplevel.abc");

        // The interpreter library is registered only in interpreter mode, where linkMachO links it
        // with -l instead of the compiled objects.
        if(m_opts.interpreter)
            m_tools.put("interpreter", m_opts.airIosSdkRoot+LIB_DIR+"/libRuntimeInterpreter."+m_opts.target+".a");
        
    }
    
    /**
     * Quotes arguments by default; ld64 is called through the other overload with quoting off
     * because linkMachO already quotes its paths.
     */
    public void launchProcess(List<String> argv, String name, String msg,
            boolean displayProcessErrors)
        throws ProcessError, IOException
    {
      launchProcess(argv, name, msg, displayProcessErrors, true);
    }

    public void launchProcess(List<String> argv, String name, String msg,
    		boolean displayProcessErrors, boolean quoteArgs)
        throws ProcessError, IOException
    {
        // Turns any non-zero exit code into a ProcessError that carries the tool name and message.
        int retcode = launchProcess(argv, displayProcessErrors, quoteArgs);
        if(retcode!= 0)
            throw new ProcessError(name, msg, retcode);
    }

    private int launchProcess(List<String> argv, boolean displayProcessErrors,
    		boolean quoteArgs)
        throws IOException
    {
        // In verbose mode, prints the full command line, including during a dry run, where nothing
        // is executed and success is reported.
        if(m_verbose)
        {
            for (String arg : argv)
                System.out.print(arg + " ");
            System.out.println("");
        }
        if (m_opts.dryRun)
            return 0;

        int retCode=1;
        try {
            // Runs the tool with m_tempFolder as its working directory, which is why callers pass
            // bare file names for files in that folder.
            Process rProcess = Utils.execSafely(m_tempFolder, argv, quoteArgs);
            OutputEater consumeInput =  new OutputEater(rProcess.getInputStream());
            // stderr is printed only in verbose mode or when the caller asks for it. Both streams
            // are read on their own threads so a full pipe cannot stall the child while waitFor
            // blocks.
            OutputEater consumeErr = new OutputEater(rProcess.getErrorStream(), ( !m_verbose && !displayProcessErrors ) ? null : System.out);
            consumeInput.start();
            consumeErr.start();
            
            retCode = rProcess.waitFor();
            consumeInput.join();
            consumeErr.join();
        }
        catch (InterruptedException e) {
            retCode=0;
        }
        return retCode;
    }

    /**
     * Returns an empty file at the given name under m_tempFolder, deleting any older file of that
     * name first. An empty result lets splitBitcode tell when a child wrote nothing.
     */
    public File getNewTempFile(String path) throws IOException
    {
        File rFile = new File(m_tempFolder, path);
        if(rFile.exists()) rFile.delete();
        rFile.createNewFile();
        return rFile;
    }

    protected void dumpBitcode(String name) throws IOException
    {
        dumpBitcode(name, m_module);
    }

    protected void dumpBitcode(String name, Module m) throws IOException
    {
        // Verifies and writes an intermediate module only at verbosity above 3; otherwise the call
        // does nothing.
        if ( m_opts.verbosity > 3) {
            System.out.println("# Verifying bitcode...");
            LLVM.verifyModule(m);
            writeBitcode(name, m);
        }
    }

    protected File writeBitcode(String name, Module m) throws IOException
    {
        File generatedBitcode = getNewTempFile(name);
        if(m_opts.verbosity > 0)
            System.out.println("# Writing bitcode: " + generatedBitcode.getCanonicalPath());
            
        // Uses the canonical path because the native writer receives a plain string rather than
        // the File.
        LLVM.WriteModuleToFile(generatedBitcode.getCanonicalPath(), m, WRITE_MODULE_BUFFER_SIZE);
        return generatedBitcode;
    }

    /**
     * Parses the file into m_ctx, so callers must create that context first. The native buffer is
     * freed in the finally block whether parsing succeeds or throws.
     */
    protected Module readBitcode(File f) throws IOException
    {
    	MemoryBuffer buff=null;
     try {
         buff = MemoryBuffer.getFile(new JNIStringRef(f.getCanonicalPath()));
         assert(buff!=null);
         return LLVM.ParseBitcodeFile(buff, m_ctx);
     }
     finally {
       if (buff != null)
         buff.delete();
     }
    }

    /**
     * Fails with IOException on the first file that cannot be renamed into m_abcDir; files moved
     * before it stay moved.
     */
    protected void moveAbcsToSubDir() throws IOException
    {
        for(File f : m_abcFiles)
          if(!f.renameTo(new File(m_abcDir,f.getName())))
              throw new IOException("Couldn't move " + f.getName());
    }

    /**
     * Runs SWFSplitter in a child JVM with a 256 MB initial and 1024 MB maximum heap. The child
     * receives the serialized options, the stripped SWF to produce and m_abcDir; linkMachO later
     * embeds that stripped SWF.
     */
    protected void convertRootSwfToAbc() throws InvalidInputException, IOException, ProcessError
    {
        // skip for non AIR targets
        if (m_targetRuntime.equals("shell"))
          return;

        m_strippedRootSWFFile = getNewTempFile(m_baseName+"-stripped.swf");

        File serFile = getNewTempFile("SWFSplitter_opts.ser");
        
        ArrayList<String> args = createArgs("com.adobe.air.ipa.SWFSplitter",
                                      writeObject(m_opts, serFile), 
                                      m_strippedRootSWFFile.toString(), 
                                      m_abcDir.getPath());

        invokeADT(256, 1024, null, args.toArray(new String[0]));
        serFile.delete();

    }

    /**
     * Moves the ABCs aside, runs BitcodeGenerator in a child JVM, then loads "<base>.bc" from the
     * temp folder into a new context. That is the same name convertAbcToLlvmBitcodeImpl writes.
     */
    protected void convertAbcToLlvmBitcode() throws IOException, ProcessError
    {
        moveAbcsToSubDir();
        
        File serFile = getNewTempFile("BitcodeGenerator_opts.ser");
        
        ArrayList<String> args = createArgs("com.adobe.air.ipa.BitcodeGenerator",
                                      writeObject(m_opts, serFile), 
                                      m_abcDir.getPath());
        
        // The optional stackSize option becomes the child's -Xss value; null leaves the JVM
        // default.
        invokeADT(256, 1024, m_opts.stackSize,
            args.toArray(new String[0]));
        serFile.delete();

        // The native library must be loaded before the first LLVMContext is created below.
        LLVMEmitter.loadJNI();
        m_ctx = new LLVMContext();
        m_module = readBitcode(new File(m_tempFolder,m_baseName+".bc"));
        LogTiming("readBitcode");
    }
    
    /**
     * Convert ABC to Bitcode.
     */
    
    protected void convertAbcToLlvmBitcodeImpl() throws IOException, ProcessError
    {
        System.gc();
        if(m_verbose)
            System.out.println("# Generating bitcode...");

        
        LLVMEmitterOptions opts = new LLVMEmitterOptions();
        // The ARM calling convention is chosen only for the arm target; both x86 variants use the
        // default.
        opts.useARMCallingConvention = m_targetArch.equals("arm");
        opts.debugger = m_opts.debugger;
        opts.runtimeDebugging = m_opts.debugRuntime;
        opts.debugBuiltins = m_opts.debugBuiltins;
        opts.optLevel = m_opts.optLevel;
        opts.apiVersion = m_apiVersion;

        // Runtime bitcode that the emitter compiles against, taken from the target-specific
        // AOTCompiler .bc file.
        opts.runtimeBitcode  = new File(m_tools.get("aotcompiler"));
        opts.logPerf = shouldLogPerf();
       
        opts.builtInABCs.add(m_tools.get("builtin"));
        // Shell builds pair builtin.abc with shell_toplevel.abc, and every other build pairs it
        // with avmglue.abc.
        opts.builtInABCs.add(m_targetRuntime.equals("shell") ? 
                                m_tools.get("toplevel") : m_tools.get("avmglue"));
        //Add application ABCs
        
        long abcFileSize = 0;
        // The total ABC size is summed only when perf logging is on; otherwise 0 is logged.
        for(File abcFile : m_abcFiles) {
          opts.appABCs.add(abcFile.getPath());
          if(shouldLogPerf()) {
              abcFileSize += abcFile.length();
          }
        }
        LogPerfMsg("numABCFiles " + m_abcFiles.size());
        LogPerfMsg("ABCFileSize " + abcFileSize);
        
        
        // Extension ABCs are added after the program ABCs, by absolute path.
        if (m_opts.extensionAbcs != null)
        {
            for (File extAbc : m_opts.extensionAbcs)
                opts.appABCs.add(extAbc.getAbsolutePath());
        }

        m_module = LLVMEmitter.generateBitcode(opts, false);

        // The context is taken from the generated module so later reads and deletes use the same
        // one.
        m_ctx = m_module.getContext();

        // At verbosity above 2, writes each "abcOP_" function and its use count to
        // "<base>.stats.txt". A write failure only prints a message and does not stop the build.
        if (m_opts.verbosity > 2) {

            System.out.println("# Generating stub stats...");
            HashMap<String,Integer> stats = new HashMap<String,Integer>();
            Function_vector funcs = LLVM.toVector(m_module.getFunctionList());
            int size = (int)funcs.size();
            for(int i=0; i<size; i++) {
                Function fn = funcs.get(i);
                String fname = fn.getName().data();
                if(fname.indexOf("abcOP_") >= 0)
                    stats.put(fname, (int)fn.getNumUses());
            }

            try {
                File file =  getNewTempFile(m_baseName+".stats.txt");
                BufferedWriter writer = new BufferedWriter( new FileWriter(file) );
                for(String k : stats.keySet())
                    writer.write(k+" | " + stats.get(k) +"\n");
                writer.flush();
                writer.close();
            } catch (IOException e) {
                System.out.println("# Generating stub stats... FAILED");
            }
        }
        LogTiming("Generating_Bitcode");
        // Written as "<base>.bc", the file convertAbcToLlvmBitcode reads back after the child
        // exits.
        writeBitcode(m_baseName+".bc", m_module);
        LogTiming("Write_Bitcode");
    }

    /**
     * Does nothing when no symbols are exported. Otherwise it builds the symbol-to-pointer table
     * module and compiles it to extensionglue.o, which is queued for the final link.
     */
    protected void generateExtensionsGlue() throws IOException, ProcessError
    {
        Module module = null;

        if (m_opts.exportedSymbols != null)
        {
            if(m_verbose)
                System.out.println("# Generating extensions glue...");

            // The boolean selects the ARM calling convention exactly as in the main bitcode step.
            module = LLVMEmitter.generateSymbolToFunctionPtrMap(MAP_FUNC_POINTER, m_targetArch.equals("arm"), m_opts.exportedSymbols);
            if (module == null)
                throw new IOException("Failed to generate extensions glue");

            compileBitcode(module, "extensionglue");
        }
    }

    protected void linkBitcodeFiles() throws IOException, ProcessError
    {
        System.gc();
        if(m_verbose)
            System.out.println("# Linking bitcode libraries...");
            
        // Links into m_module itself; releaseModule below hands the merged module back before the
        // linker is deleted.
        Linker lnk = new Linker(new JNIStringRef("jni-llvm-ld"), m_module, 
                                (m_verbose?1:0) );

        // All ten stub archives are always linked. Archive linking pulls in only the members the
        // module needs.
        for(int i=0;i<m_numstublibs; i++)
        {
            lnk.LinkInArchive(m_tools.get("libaot"+i));
        }
        // The bitcode forms of libavmplus and libMMgc are linked here only without the debug SDK;
        // otherwise ld64 links their .a forms in linkMachO.
        if(!m_debugSDK)
        {
            lnk.LinkInFile(m_tools.get("libavmplus"));
            lnk.LinkInFile(m_tools.get("libmmgc"));
        }
        m_module = lnk.releaseModule();
        lnk.delete();
        
        // If the named function is present, marking it as only reading memory lets the optimizer
        // treat repeated calls with equal arguments as redundant. If it is absent, the build
        // continues and only a verbose notice is printed.
        Function f = m_module.getFunction(new JNIStringRef("_ZNK7avmplus10PoolObject9getStringEi"));
        
        if (f==null) {
          if (m_verbose)
            System.out.println("Failed to find PoolObject->getString()...");
        }
        else
          f.setOnlyReadsMemory(true);
        
        dumpBitcode(m_baseName+"-01-linked.bc");
    }
    
    /**
     * Keeps the globals in gvs and drops everything they do not reach. Then every internal value
     * becomes an external declaration, so the result links against split module 0.
     */
    protected void extractGlobals(Module m, String name,
        GlobalValue_vector gvs) throws IOException
    {
        System.gc();
        
        if(m_verbose)
            System.out.println("# extracting " + gvs.size() + " globals");
    
        PassManager pm = new PassManager();

        // Target data goes in first so the passes that follow know the target's layout.
        pm.add(new TargetData(m));
        // The extraction pass keeps the listed values; the dead-code passes after it remove what
        // is no longer referenced.
        pm.add(LLVM.createGVExtractionPass(gvs, false, false));
        pm.add(LLVM.createGlobalDCEPass());
        pm.add(LLVM.createDeadTypeEliminationPass());
        pm.add(LLVM.createStripDeadPrototypesPass());
    
        pm.run(m);
        pm.delete();

        //get rid of this
        GlobalVariable gv = m.getGlobalVariable(new JNIStringRef("llvm.used1"));
        if(gv!=null) gv.eraseFromParent();

        //make sure all globals and functions have external linkage
        for(int i=0; i<gvs.size(); i++) {
            // The kept values must be external so that ld64 resolves references to them from the
            // other split objects.
            GlobalValue gval = gvs.get(i);
            if(gval.hasInternalLinkage()) {
                gval.setLinkage(GlobalValue.LinkageTypes.ExternalLinkage);
            }
        }

        GlobalVariable_vector globals = LLVM.toVector(m.getGlobalList());
        for(int i=0; i<globals.size(); i++) {
            GlobalVariable global = globals.get(i);
            if(global.hasInternalLinkage()) {
                global.setLinkage(GlobalValue.LinkageTypes.ExternalLinkage);
                // Clearing the initializer turns the internal global into an external declaration,
                // so its definition comes from the object that holds it rather than being
                // duplicated here.
                global.setInitializer(null);
            }      
        }
        globals.delete();

        dumpBitcode(m_baseName+name+".bc", m);
    }


    protected void splitBitcode() throws IOException, ProcessError
    {
        // A negative limit turns splitting off: the whole module is compiled once as "<base>-0".
        if(m_opts.moduleSplitLimit<0)
        {
            if(m_verbose)
                System.out.println("Not splitting the bitcode");
            compileBitcode(m_module, m_baseName+"-0");
            return;
        }

        if(m_verbose)
            System.out.println("# splitting Bitcode, split size = " + m_opts.moduleSplitLimit);
        
        GlobalVariable_vector globals = LLVM.toVector(m_module.getGlobalList());
        // Unnamed globals get unique names, unnamedglobal_0 then unnamedglobal_1 and so on, so
        // that separately compiled splits can refer to them by name.
        int unnamedCount = 0;
        for(int i=0; i<globals.size(); i++)
        {
            GlobalVariable gv = globals.get(i);
            
            //name unnamed globals
            if(!gv.hasName())
                gv.setName(new Twine(new JNIStringRef("unnamedglobal_" + unnamedCount++)));
            
            //make sure all globals have external linkage
            if(gv.hasInternalLinkage() || gv.hasPrivateLinkage())
            {
                // Internal and private globals become external, because code split into other
                // objects must link to them.
                gv.setLinkage(GlobalValue.LinkageTypes.ExternalLinkage);
            }
        }
        globals.delete();

        
        
        Function_vector funcs = LLVM.toVector(m_module.getFunctionList());

        int size=(int)funcs.size();

        assert(m_opts.moduleSplitLimit >= 0);
        // A limit of 0 means 10000 functions per split; any positive value is used as given.
        int moduleFunctionLimit = (m_opts.moduleSplitLimit== 0 ? 10000 /*default*/ : m_opts.moduleSplitLimit);

        for(int i=0; i<size; i++)
        {
            
            Function f = funcs.get(i);
            
            String fName = f.getName().data();
            // Delete some function bodies so we don't compile them
            if(fName.startsWith("_Unwind_SjLj"))
            {
                // These bodies are removed so the function stays only as a declaration and is not
                // compiled here.
                f.deleteBody();
            } else if(m_debugSDK && (fName.startsWith("_ZNK7avmplus8ListImpl") ||
                           fName.startsWith("_ZNK7avmplus18MultinameHashtableI")))
            {
                // With the debug SDK, functions with these prefixes also lose their bodies; that
                // is the mode where libavmplus and libMMgc are linked as .a archives by ld64.
                f.deleteBody();
            }
            //make sure all functions have external linkage
            else if (f.hasInternalLinkage())
                f.setLinkage(GlobalValue.LinkageTypes.ExternalLinkage);  
        }
        
        // Write the whole module out; the per-module ASMGenerator processes read it back in
        File baseBitcode = writeBitcode(m_baseName+"-all.bc", m_module);
        LogTiming("WriteAllBitcode");

        // The full module is already on disk, so abcMethod bodies can now be removed. Split 0 then
        // keeps everything else, and the abcMethods become declarations that are resolved against
        // the per-range objects.
        Function_vector funcsToExternalise = new Function_vector();
        for(int i=0; i<size; i++)
        {
            Function f = funcs.get(i);
            
            //make sure all abcMethods have external linkage
            if(f.getName().data().startsWith("abcMethod"))
                funcsToExternalise.add(f);
        }
        
        for(int i=0; i<funcsToExternalise.size(); i++) {
            funcsToExternalise.get(i).deleteBody();
        }
        
        funcs.delete();
        funcsToExternalise.delete();
        
        dumpBitcode(m_baseName+"-split-0.bc", m_module);
        compileBitcode(m_module, m_baseName+"-0");
        LogTiming("CompileAndAssembleBitcode-0");
        // Frees split 0 and its context; m_module and m_ctx must not be used after this point.
        m_module.dropAllReferences();
        m_module.delete();
        m_ctx.delete();
        
        int moduleCount = 1;
        // One child per block of the function list. With 25000 functions and a limit of 10000, n
        // takes the values 0, 10000 and 20000, producing splits 1, 2 and 3.
        for(int n=0; n<size; n+=moduleFunctionLimit)
        {
            File asmFile = getNewTempFile(m_baseName+"-"+moduleCount+".asm");
            File macOFile = getNewTempFile(m_baseName+"-"+moduleCount+".o");
            File serFile = getNewTempFile("ASMGenerator_"+moduleCount+"_opts.ser");
            String args[] = new String[]
            {
                "com.adobe.air.ipa.ASMGenerator",
                writeObject(m_opts, serFile),
                baseBitcode.toString(),
                Integer.toString(moduleCount),
                Integer.toString(n),
                Integer.toString(moduleFunctionLimit),
                asmFile.getPath(),
                macOFile.getPath(),
            };
            // Each child runs with a 32 MB heap, raised to 256 MB on a 64-bit JVM. The argument
            // order matches the parameters of trimAndCompileBitcode.
            invokeADT(32, 32, null, args);
            serFile.delete();
            LogTiming("CompileAndAssembleBitcode-"+moduleCount);
            
            // The .o was created empty by getNewTempFile, so a zero length means no object was
            // written for that range, and it is left out of the link.
            if (macOFile.length() > 0)
                m_macOFiles.add(macOFile);
            
            moduleCount++;
        }
    
        if (m_verbose)
          System.out.println("# splitBitcode done ");
    
    }
    
  
    
    /**
     * Reads the base bitcode, keeps the abcMethod functions in
     * [startpos, startpos+splitSize) and compiles them to asm and an object file.
     **/    
    protected void trimAndCompileBitcode(File bitcode, int moduleCount, int startpos, int splitSize, File asmFile, File macOFile) throws IOException, ProcessError
    {
        // Uses a fresh context of its own and deletes it at the end, so this can run apart from
        // the main build's module.
        m_ctx = new LLVMContext();
        
        if(m_verbose )
           System.out.println("# Reading base bitcode...");     
  
        Module m = readBitcode(bitcode);
        LogTiming("readBitcode");
        
        if(m_verbose)
           System.out.println("# Finished reading base bitcode...");
                 
        Function_vector fns = LLVM.toVector(m.getFunctionList());
        GlobalValue_vector gvs = new GlobalValue_vector();

        // Positions are clamped to the list size: with 25000 functions, startpos 20000 and
        // splitSize 10000 the loop covers indexes 20000 to 24999. Only abcMethod functions are
        // kept.
        for(int i=startpos; i< Math.min(fns.size(),startpos+splitSize); i++) {
            Function f = fns.get(i);
            if(f.getName().data().startsWith("abcMethod"))
                gvs.add(f);
        }
        
       // An empty range compiles nothing, leaving macOFile at zero length.
       if(gvs.size() > 0) {
           extractGlobals(m,  "-split-"+startpos, gvs);
           compileBitcode(m, asmFile, macOFile);
       }

        fns.delete();
        gvs.delete();
        
        m.dropAllReferences();
        m.delete();
        m_ctx.delete();
    }

    protected void optimizeBitcode() throws IOException, ProcessError
    {
        System.gc();
        PassManager pm = new PassManager();
        TargetData td = new TargetData(m_module);
        pm.add(td);

        // Symbols not listed in the target's bitcode.api file are made internal, so GlobalDCE can
        // then remove those that nothing references.
        pm.add(LLVM.createInternalizePass(m_tools.get("bitcode.api")));
        pm.add(LLVM.createGlobalDCEPass());
        pm.add(LLVM.createAggressiveDCEPass());
            
        // Per-function passes and the inliner are added only when optLevel is above 0; level 0
        // runs only the internalize and dead-code passes plus invoke lowering.
        if(m_opts.optLevel > 0)
        {
            if(m_verbose)
                System.out.println("# Optimizing functions...");

            FunctionPassManager fpm = FunctionPassManager.create(m_module);
            fpm.add(new TargetData(td));
            LLVM.createStandardFunctionPasses(fpm, m_opts.optLevel);

            // The inlining threshold is 250 above level 2 and 200 otherwise.
            Pass inliningPass = LLVM.createFunctionInliningPass((m_opts.optLevel>2 ? 250 : 200));
            LLVM.createStandardModulePasses( pm, m_opts.optLevel, false, true, (m_opts.optLevel>1), true, true, inliningPass);

            
            // The function passes run over each function now, before the module pass manager runs
            // below.
            fpm.doInitialization();

            Function_vector funcs = LLVM.toVector(m_module.getFunctionList());
            
            int size=(int)funcs.size();
            for(int i=0; i<size; i++)
            {
                if(m_verbose && (( i% (size/10) ) ==0) )
                    System.out.println("# -- function " + i + "/" + size +"...");
                fpm.run(funcs.get(i));
            }
            fpm.doFinalization();
        
            fpm.delete();
        }
        
        // Added last, so invoke lowering runs after the standard module passes.
        pm.add(LLVM.createLowerInvokePass(null, true));

        if(m_verbose)
          System.out.println("# Optimizing module...");
          
        pm.run(m_module);
        pm.delete();
        System.gc();
        
        dumpBitcode(m_baseName+"-opt.bc" );
    }

    protected void compileBitcode(Module module, String name) throws IOException, ProcessError
    {
        // Both output files start empty under the temp folder, named "<name>.asm" and "<name>.o".
        File asmFile = getNewTempFile(name+".asm");
        File macOFile = getNewTempFile(name+".o");
        
        compileBitcode(module, asmFile, macOFile);
    }
    
    protected void compileBitcode(Module module, File asmFile, File macOFile) throws IOException, ProcessError
    {
        PriorityQueue<Timing> compileTimes = new PriorityQueue<Timing>();

        if(m_verbose)
        {
            System.out.println("# Generating asm... "+asmFile.toString());
            System.out.println("SSC optimization is " + m_opts.enableSSC);
        }

        // Targets and assembly printers must be registered before the target lookup below can find
        // one for the module's triple.
        LLVM.InitializeAllTargets();
        LLVM.InitializeAllAsmPrinters();
        LLVM.setNoFramePointerElim(true);
        LLVM.setDisableSSCOpt(!m_opts.enableSSC);

      // The target comes from the module's own triple. Arm also turns on the "+v6,+vfp2" features,
      // matching the armv6 flag given to the assembler below.
      Target thetarget=TargetRegistry.lookupTarget(module.getTargetTriple());
      TargetMachine themachine = 
            thetarget.createTargetMachine(module.getTargetTriple(),
                                          m_targetArch.equals("arm") ? ",+v6,+vfp2" : "");

      FunctionPassManager fpm = FunctionPassManager.create(module);
      raw_fd_ostream rfdos = 
         raw_fd_ostream.create(asmFile.getCanonicalPath());

      formatted_raw_ostream os = new formatted_raw_ostream(rfdos);
         
      // Level 0 turns on fast instruction selection and picks code generation level None; any
      // higher level picks Aggressive.
      if(m_opts.optLevel == 0)
      {
        LLVM.setEnableFastISel(true);
      }

      fpm.add(new TargetData(themachine.getTargetData()));
      themachine.addPassesToEmitFile(fpm, os, TargetMachine.CodeGenFileType.CGFT_AssemblyFile,
                        m_opts.optLevel==0 ? Level.None : Level.Aggressive ,
                        true);

        long startTime = System.currentTimeMillis();
        fpm.doInitialization();
      Function_vector funcs = LLVM.toVector(module.getFunctionList());
    
      int size=(int)funcs.size();
      // Each function goes through the code generation passes, which write its assembly to the
      // stream. Verbose mode also times each function, printing progress every tenth of the list
      // when there are at least 10.
      for(int i=0; i<size; i++)
      {
         if(m_verbose) {
            if(size >= 10  && ((i % (size/10)) == 0) )
               System.out.println("# -- function " + i + "/" + size +"...");
            
            long fstartTime = System.currentTimeMillis();
            fpm.run(funcs.get(i));
            compileTimes.add( new Timing(System.currentTimeMillis()-fstartTime,
                                            funcs.get(i).getName().data()));
         } else {
            fpm.run(funcs.get(i));
         }
      }
      fpm.doFinalization();
      
      fpm.delete();
      themachine.delete();
    
      // The formatted stream is flushed before the file stream so all buffered assembly reaches
      // the file before it is closed.
      os.flush();
      rfdos.flush();
      rfdos.close();

      os.delete();
      rfdos.delete();
      
      if (m_verbose)
      {
          double llcTime = (System.currentTimeMillis()-startTime);
          System.out.println("# llc took " + llcTime/1000.0 +"s");
            
          long nonabctime = 0;
          for( Timing t : compileTimes ) {
              if (!t.name.startsWith("abcMethod") )
                  nonabctime += t.timeMS;
          }
          System.out.println("# non-abcMethod functions took " + nonabctime/1000.0 + "s");
            
          // Prints up to ten of the slowest functions. The queue yields the longest first; a 500
          // ms function in a 2000 ms run shows as 25%.
          if(llcTime > 0 )  
              for(int i=0; i< 10; i++) {
                  Timing t = compileTimes.poll();
                  if (t != null) {
                      System.out.println("# "+t.timeMS/1000.0 +"s (" + (t.timeMS/llcTime)*100.0 +"%) for "+t.name);
                  }
              }
      }

      LogTiming("compileBitCode");
      
      // Assembles using bare file names, which resolve because launchProcess runs in m_tempFolder.
      launchProcess(createArgs(m_tools.get("as"), "-arch", (m_targetArch.equals("arm") ? "armv6" : "i686"),
                               "-o", macOFile.getName(), asmFile.getName()), "as", "Assembler failed", false);
        
        // The object is queued for linkMachO; callers must not add the same file again.
        m_asmFiles.add(asmFile);
        m_macOFiles.add(macOFile);

        LogTiming("assembleAsm");
        
       }
    protected void linkMachO() throws IOException, ProcessError
    {
        // Shell builds write "<base>" in the output folder; other builds write a uniquely named
        // "aot" temp file there.
        if(m_targetRuntime.equals("shell"))
            m_macExe = new File(m_outputFolder, m_baseName);
        else m_macExe = File.createTempFile("aot", null, m_outputFolder);
        
        // ld64 runs with dead stripping, and -Z leaves out the default library search paths, so
        // only the paths added below are searched.
        ArrayList<String> args = createArgs(m_tools.get("ld64"), "-ObjC",  "-dead_strip", "-Z");

        appendArgs(args, "-arch", m_targetArch.equals("arm") ? "arm" : "i386" );
        
        String frameworkDir = null;
        if(m_useCaptiveSdk)
        {
            // Bundled mode searches the SDK's stub folder and its gcc folder, and takes frameworks
            // from the stub folder.
            appendArgs(args, "-L"+Utils.quote(m_captiveSdkRoot+STUB_DIR));
            appendArgs(args, "-L"+Utils.quote(m_captiveSdkRoot+LIB_DIR+"/gcc"));
            frameworkDir = m_captiveSdkRoot+STUB_DIR;
        }
        else
        {
            // Platform mode points ld64 at the platform SDK root and the usual lib folders for the
            // arch.
            appendArgs(args, "-syslibroot");
            appendArgs(args, Utils.quote(m_platformSdkRoot));
            appendArgs(args, "-L/usr/lib");
            if(m_targetArch.equals("arm"))
                appendArgs(args, "-L/usr/lib/gcc/arm-apple-darwin9/4.2.1", "-L/usr/lib/gcc/arm-apple-darwin10/4.2.1");
            else
                appendArgs(args, "-L/usr/lib/gcc/i686-apple-darwin9/4.2.1", "-L/usr/lib/gcc/i686-apple-darwin10/4.2.1");
            frameworkDir = DEFAULT_FRAMEWORK_DIR;
        }

        appendArgs(args, "-F"+Utils.quote(frameworkDir));    
        appendArgs(args, "-L"+Utils.quote(m_captiveSdkRoot+LIB_DIR));        
        
        appendArgs(args, "-o");
        // The output path is relative to the working folder m_tempFolder, which the constructor
        // places directly inside the output folder unless tempFolder was given as an option.
        appendArgs(args, Utils.quote("../"+m_macExe.getName()));

        if (m_opts.extLibDir != null)
          appendArgs(args, "-L"+Utils.quote(m_opts.extLibDir));
        
        // _main is always exported, plus each extension symbol with the leading underscore added,
        // so "init" becomes "_init".
        appendArgs(args, "-exported_symbol", "_main");
        if (m_opts.exportedSymbols != null)
        {
            for(String symbol : m_opts.exportedSymbols)
            {
                appendArgs(args, "-exported_symbol", "_" + symbol);
            }
        }

        // Every object from the compile steps, by bare name in the working folder.
        for(File f : m_macOFiles)
        {
            appendArgs(args, Utils.quote(f.getName()));
        }

        if(m_opts.linkerOptions != null)
          args.addAll(m_opts.linkerOptions);
        
        // Interpreter builds link the interpreter library in place of the compiled runtime pieces.
        if(m_opts.interpreter)
        {
            appendArgs(args, "-lRuntimeInterpreter."+m_opts.target);
        }
        else {
            if(m_targetRuntime.equals("air"))
            {
                // put the stripped SWF as a section in the exe
                appendArgs(args, "-sectcreate", "__TEXT", "__ic");
                // The stripped SWF from convertRootSwfToAbc goes into the executable's "__ic"
                // section of "__TEXT", so that step must have run for "air" builds.
                appendArgs(args, Utils.quote(m_strippedRootSWFFile.getName()));
                // The debugger option selects the debugger variants of both library pairs;
                // otherwise the no-debugger ones are used.
                appendArgs(args, Utils.quote(m_tools.get(m_opts.debugger ? "libdebugger1":"libnodebugger1")));
                appendArgs(args, Utils.quote(m_tools.get(m_opts.debugger ? "libdebugger2":"libnodebugger2")));
                appendArgs(args, Utils.quote(m_tools.get("libruntimeaot")));
            }

            // With the debug SDK, the two runtime libraries come in here as .a archives, since
            // linkBitcodeFiles skipped them.
            if(m_debugSDK)
                appendArgs(args, Utils.quote(m_tools.get("libavmplus")), Utils.quote(m_tools.get("libmmgc")));
        }

        // The x86 target links against desktop system libraries and CoreServices; arm and
        // x86-simulator take the branch below.
        if(m_targetArch.equals("x86"))
            appendArgs(args, "-lstdc++", "-lcrt3.o", "-lcrt1.10.5.o", "-lgcc_s.10.5", "-lSystem.B_debug", "-lz",
                                   "-macosx_version_min", "10.5.6", "-framework", "CoreServices" );
        else
        {
            if(m_targetArch.equals("arm"))
                appendArgs(args, "-lgcc_s.1");
            else
                appendArgs(args, "-lgcc_s.10.5");

            appendArgs(args, "-lstdc++.6", "-lcrt1.o", "-lSystem.B", "-lz", "-lobjc",
                   "-framework", "CoreFoundation",
                   "-framework", "UIKit",
                   "-framework", "MobileCoreServices",
                   "-framework", "CoreGraphics",
                   "-framework", "Foundation",
                   "-framework", "SystemConfiguration",
                   "-framework", "AudioToolbox",
                   "-framework", "CFNetwork",
                   "-framework", "QuartzCore",
                   "-framework", "OpenGLES",
                   "-framework", "CoreLocation",
                   "-framework", "CoreMedia",
                   "-framework", "CoreVideo",
                   "-framework", "AVFoundation",
                   "-framework", "Security");

            // The extra frameworks are added only when linkAllFrameworks is set and at least one
            // extension library is present.
            if (m_opts.linkAllFrameworks && (m_opts.extensionLibs != null) && (m_opts.extensionLibs.size() > 0))
            {
                appendArgs(args, "-framework", "Accelerate",
                       "-framework", "AddressBook",
                       "-framework", "AddressBookUI",
                       "-framework", "AssetsLibrary",
                       "-framework", "CoreAudio",
                       "-framework", "CoreData",
                       "-framework", "CoreMotion",
                       "-framework", "CoreTelephony",
                       "-framework", "CoreText",
                       "-framework", "EventKit",
                       "-framework", "EventKitUI",
                       "-framework", "ExternalAccessory",
                       "-framework", "GameKit",
                       "-framework", "IOKit", 
                       "-framework", "ImageIO",
                       "-framework", "MapKit",
                       "-framework", "MediaPlayer",
                       "-framework", "MessageUI",
                       "-framework", "OpenAL",
                       "-framework", "QuickLook",
                       "-framework", "StoreKit",
                       "-framework", "iAd");
            }
        }

        // Link the extension libraries
        if (m_opts.extensionLibs != null)
        {
            // Each extension library name is passed with -l, so "foo" becomes "-lfoo".
            for (String lib : m_opts.extensionLibs)
                appendArgs(args, "-l" + lib); 
        }

        if(!m_verbose)
          appendArgs(args, "-no_symbol_version_warnings");

        if(m_verbose)
          System.out.println("# Generating executable...");

        // Quoting is off because the paths above were already quoted with Utils.quote.
        launchProcess(args, "ld64", "Unable to generate executable", true, false);
        
        if(System.getProperty("os.name").contains("Mac"))
        {
            // Debug info is extracted only on a Mac host and only when extension libraries are
            // linked. A dsymutil failure is printed in verbose mode and otherwise ignored.
            if (m_opts.extensionLibs != null && m_opts.extensionLibs.size() > 0)
            {
                if(m_verbose)
                    System.out.println("# Extracting DWARF info...");
                
                try {
                    args = createArgs("dsymutil", "-o", m_opts.outputPath + "/" + m_opts.filename + ".app.dSYM",
                                m_macExe.getCanonicalPath());
                    
                    launchProcess(args, "dsymutil", "failed to extract DWARF info", m_verbose);
                } catch(ProcessError pe) {
                    if (m_verbose)
                      System.out.println("Warning: " + pe.getMessage());
                                  
                }
            }
        }
    }

    protected void stripExeSymbols() throws IOException, ProcessError
    {
        // -x and -r remove local and relocation-related symbols from the finished executable in
        // place.
        launchProcess(createArgs(m_tools.get("strip"),"-x", "-r", m_macExe.getCanonicalPath()), 
            "strip", "Unable to strip symbols from executable", false);
    }
    
    // Throws up if AIR IOS SDK is incomplete / invalid
    public void validateIosSDK() throws SDKDamagedException
    {
        // Only for "arm-air" builds that are not interpreter builds. Every tool path contains the
        // SDK root, so every registered file is checked for existence.
        if(m_opts.target.equals("arm-air") && !m_opts.interpreter) {        
          for (String filePath : m_tools.values()) {
              if(filePath.indexOf(m_captiveSdkRoot) >= 0 && (new File(filePath).exists() == false))
              throw new SDKDamagedException(filePath);
          }
        }
    } 
    public void generateMachineBinaries() throws IOException, InvalidInputException, SDKDamagedException
    {
        boolean success = false;
        try
        {
            LogTiming("Step_0:Start");
            
            // Step counts match the reportProgress calls below: 8 for a full build (7 with
            // noStrip), and 3 for interpreter mode (2 with noStrip).
            m_totalSteps = m_opts.interpreter ? (m_opts.noStrip ? 2 : 3) : (m_opts.noStrip ? 7 : 8);
            m_currStep = 0;
            
            // Runs before validation and in interpreter mode too, since extension glue is needed
            // in both modes.
            generateExtensionsGlue();
            reportProgress("generateExtensionsGlue");
            
            if(!m_opts.interpreter)
            {
                // Validation comes before the first child JVM starts, so a damaged SDK is reported
                // before any long step.
                validateIosSDK();
                
                convertRootSwfToAbc();
                reportProgress("convertRootSwfToAbc");
            
                convertAbcToLlvmBitcode();
                reportProgress("convertAbcToLlvmBitcode");
            
                linkBitcodeFiles();
                reportProgress("linkBitcodeFiles");

                optimizeBitcode();
                reportProgress("optimizeBitcode");
            
                // this now also implies compileBitcode() 
                splitBitcode();
                reportProgress("splitBitcode");
            }
            
            // Interpreter mode jumps straight here with only the glue object compiled.
            linkMachO();
            reportProgress("linkMachO");
            
            if(!m_opts.noStrip)
            {
                stripExeSymbols();
                reportProgress("stripExeSymbols");
            }
            
            // On a Mac host the executable is made runnable for all users.
            if(System.getProperty("os.name").contains("Mac")) {
              Runtime.getRuntime().exec(new String[] {"chmod", "a+x", m_macExe.getAbsolutePath()}).waitFor();
            }
            success = true;
        }
        catch(ProcessError e)
        {
            if(m_verbose) 
              e.printStackTrace();
            throw new InvalidInputException("Compilation failed while executing : "+ e.getProcessName());
        }
        catch(SDKDamagedException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            if(m_verbose)
              e.printStackTrace();
            throw new InvalidInputException("Compilation failed...");
        }
        finally {
          // Verbose runs keep the temp folder for inspection. Otherwise it is always removed, and
          // a partly built executable is deleted too when the build failed.
          if(!m_verbose) {
            Utils.deleteAll(m_tempFolder);
            if ( (success==false) && (m_macExe!=null) && m_macExe.exists() )
                 m_macExe.delete();
          }
        }
    }
    
    private void reportProgress(String msg)
    {
    	// This uses m_currStep+1 because the counter is incremented only below.
    	LogTiming("Step_"+ (m_currStep+1) +":" +msg);
      // The total gets +1, so progress never reaches 100. With 8 steps the first call reports 1/9,
      // or 11, and the last 8/9, or 88.
      int percentDone = (int)(((float)(++m_currStep) / (float)(m_totalSteps+1))*100);
    	if(m_listener != null)
            m_listener.progress(percentDone, 100);      
    }
    private void invokeADT(int minHeap, int maxHeap, String xss, String args[] )
      throws IOException, ProcessError {
        List<String> newArgs = new ArrayList<String>();
        newArgs.add("java");
        
        // Assertions are switched on in the child at verbosity above 1.
        if(m_opts.verbosity>1)  
          newArgs.add("-ea");
            
        // A JVM is treated as 64-bit when its VM name contains "64".
        boolean is64BitJVM=System.getProperty("java.vm.name").contains("64");
        boolean need32BitFlag = false;
        
        // If 32Bit flag is explicitly passed, relaunch in 32Bit mode.
        if(m_opts.force32Bit) {
            // With force32Bit on a 64-bit JVM, the method returns without launching the child.
            if(is64BitJVM) {
                 assert(false);
                 return ;
            }
            if (System.getProperty("os.name").indexOf("Mac") != -1)   
                need32BitFlag=true;
        }
                    
        if(need32BitFlag) {
            newArgs.add("-d32");
        }
        
    	String javaVersion = System.getProperty("java.version");
    	if (javaVersion != null)
    	{
    		//major
    		String[] versionInfo = javaVersion.split("\\.");
    		try
    		{
	    		// "1.8.0_x" splits to 1 and 8, so the minor of at least 7 adds the flag; "11.0.2"
	    		// adds it from the major alone; "1.6.0" adds nothing. A non-numeric part is
	    		// reported and the child still launches.
	    		if (((Integer.parseInt(versionInfo[0]) > 1)) || //major version above 1
	    				(Integer.parseInt(versionInfo[1]) >= 7)) //minor at least 7 in 1.m.n version
	    		{
	    			newArgs.add("-Djava.util.Arrays.useLegacyMergeSort=true"); 
	    		}
    		}
    		catch (NumberFormatException e)
    		{
    			System.err.println("Unable to retrieve the java version correctly.");
    		}
    	}
        
        // The maximum heap is scaled only when the child will also run 64-bit.
        if((is64BitJVM && !need32BitFlag)) {
            // Scale the heap limit up on a 64-bit JVM.
            maxHeap=maxHeap * MAX_HEAP_MULTIPLIER;
        }
        
        if(xss!=null)
            newArgs.add("-Xss" + xss);
        // "-cp" is left last so the jar path added next becomes its value.
        newArgs.addAll(Arrays.asList(new String[]{"-Xms"+minHeap+"m", "-Xmx"+maxHeap+"m", "-cp"}));

        try {
        	// The child runs from the same jar as this process, so it can load the class named
        	// first in args.
        	String jarFile = Utils.getJarFile().getAbsolutePath();
                // If the running code does not come from a jar, the child cannot be relaunched,
                // and the step fails.
                if(!jarFile.endsWith("jar")) {
                	String errorText = "Unable to locate ADT.jar";
                	System.err.println(errorText);
          	    throw new IOException(errorText);
                }
            newArgs.add(jarFile);
        }
        catch(IOException e)
        {
            System.err.println("Error while reinvoking");
            e.printStackTrace();
            throw e;
        }
        // The class name and its arguments follow the JVM options, so the child's main method
        // receives them.
        newArgs.addAll(Arrays.asList(args));

        try {
            Process child = Utils.execSafely(null, newArgs);
            // The child's output and errors are forwarded to this process's streams as they
            // arrive.
            new OutputEater(child.getInputStream(), System.out).start();
            new OutputEater(child.getErrorStream(), System.err).start();

            try {
              child.waitFor();
            } catch (InterruptedException x) {
              System.err.println("Error while reinvoking");
              x.printStackTrace();
              return;
            }
            // A non-zero exit becomes a ProcessError listing the arguments passed.
            if (child.exitValue() != 0) {
                String msg = "failed to invoke ADT with the following args: ";
                for (String s : args)
                    msg=msg+s+" ";
                throw new ProcessError("ADT", msg, child.exitValue());
            }
        }
        catch(java.io.IOException e)
        {
            System.err.println("Error while reinvoking");
            e.printStackTrace();
            throw e;
        }
    }
    
    public File getExecutable()
    {
        return m_macExe;
    }
     
    /**
     * Reads back one object written by writeObject; the caller casts it to the type it expects.
     */
    public static Object readObject(File serFile) throws IOException, ClassNotFoundException
    {
        Object retval = null;
        FileInputStream fis = new FileInputStream(serFile);
        ObjectInputStream in = new ObjectInputStream(fis);
        retval = in.readObject();
        in.close();

        return retval;
    }

    public static  String writeObject(Object obj, File serFile) throws IOException
    {
        String retval = null;   
        // Returns the path so callers can put it straight into a child's argument list.
        retval = serFile.getPath();

        FileOutputStream fos = new FileOutputStream(serFile);

        ObjectOutputStream out = new ObjectOutputStream(fos);
        out.writeObject(obj);
        out.close();
        

        return retval;
    }
    private void LogPerfMsg(String msg) {
        if(shouldLogPerf())
          System.out.println("#PerfLog: "+msg);
    }
    private void LogTiming(String msg) {
      if(shouldLogPerf())
        System.out.println("#PerfLog:Timing: "+msg +" "+System.currentTimeMillis());
    }
    private boolean shouldLogPerf() {
      // Perf lines print when logPerf is set or at any verbosity above 0; the timestamps on
      // LogTiming lines give the time between steps.
      return m_opts.logPerf || m_opts.verbosity > 0;
    }
}
