/*
 * Declares functions implemented in the CFBench native library: a tick counter, value reporting
 * sinks and native versions of the benchmarks. loadLibrary must run before any native call, and
 * the flag makes repeat calls skip the load.
 */
package eu.chainfire.cfbench;

public class BenchNative {
	public static boolean libraryLoaded = false;

	public static void loadLibrary() {
		if (!libraryLoaded) {
			System.loadLibrary("CFBench");
			libraryLoaded = true;
		}
	}
	
	public static native long getTickCount();
	
	public static native void report_uint32(int val);
	public static native void report_float(float val);
	public static native void report_double(double val);
	
	public static native long benchMIPS();
	public static native long benchMSFLOPS();
	public static native long benchMDFLOPS();
	public static native long benchMalloc();
	public static native long benchMemReadUnaligned();
	public static native long benchMemReadAligned();
	public static native long benchMemWriteUnaligned();
	public static native long benchMemWriteAligned();
	public static native long benchDiskWrite();
	public static native long benchDiskRead();
}
