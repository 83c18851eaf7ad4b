/*
 * Measures CPU arithmetic and array memory throughput in the Java runtime, alongside the native
 * versions declared in BenchNative. Each benchmark runs a fixed inner loop over and over until at
 * least 10000 ms of native tick count have passed. It counts the outer passes it completed and
 * turns that count into passes per second. The arithmetic results are then handed to the native
 * reporting calls, so the loop values are used outside the method.
 */
package eu.chainfire.cfbench;

public class BenchJava {
	/**
	 * Gets tick count (milliseconds since uncertain time in the past)
	 * @return Tick count in milliseconds
	 */
	public static long getTickCount() {
		return BenchNative.getTickCount();
	}
	
	/**
	 * Each outer pass runs 20000 iterations of five integer operations, 100000 operations in all,
	 * so passes per second divided by 10 gives millions of operations per second.
	 */
	public static long benchMIPS() {
		long counter = 0;
		int add1 = 591751049;
		int add2 = 305419896;
		int sub1 = 591751049;
		int sub2 = 305419896;
		int mul1 = 22136;
		int mul2 = 4660;
		int div1 = 22136;
		int div2 = 4660;
		int mod1 = 22136;
		int mod2 = 4660;
		long start = getTickCount();
		long stop = start;
		// The tick count is read only after a full pass, so a run can go past 10 s by up to one
		// pass. The loop exits only at 10000 ms or more, so seconds is never below 10 and the
		// division cannot be by zero.
		while ((stop - start) < 10000) {
			for (int i = 0; i < 20000; i++) {
				add1 += add2;
				sub1 -= sub2;
				mul1 *= mul2;
				div1 /= div2;
				mod1 %= mod2;
			}
			counter++;
			stop = getTickCount();
		}
		float instructions = counter;
		float seconds = ((stop - start) / (float)1000);
		float fret = instructions / seconds;
		BenchNative.report_uint32(add1);
		BenchNative.report_uint32(sub1);
		BenchNative.report_uint32(mul1);
		BenchNative.report_uint32(div1);
		BenchNative.report_uint32(mod1);
		// Example: 5000 passes in 10.002 s gives about 499.9 passes per second, and dividing by 10
		// truncates to 49.
		return (long)(fret / (float)10);		
	}

	/**
	 * Float version of the same scheme; 25000 iterations of four operations again make 100000
	 * operations per pass.
	 */
	public static long benchMSFLOPS() {
		long counter = 0;
		float add1 = 591751042;
		float add2 = 305419896;
		float sub1 = 591751042;
		float sub2 = 305419896;
		float mul1 = 22136;
		float mul2 = 4660;
		float div1 = 22136;
		float div2 = 4660;
		long start = getTickCount();
		long stop = start;
		while ((stop - start) < 10000) {
			for (int i = 0; i < 25000; i++) {
				add1 += add2;
				sub1 -= sub2;
				mul1 *= mul2;
				div1 /= div2;
			}
			counter++;
			stop = getTickCount();
		}
		float instructions = counter;
		float seconds = ((stop - start) / (float)1000);
		float fret = instructions / seconds;
		BenchNative.report_float(add1);
		BenchNative.report_float(sub1);
		BenchNative.report_float(mul1);
		BenchNative.report_float(div1);
		return (long)(fret / (float)10);		
	}
	
	/**
	 * Double version, with the same 100000 operations per pass and the same divide by 10.
	 */
	public static long benchMDFLOPS() {
		long counter = 0;
		double add1 = 591751049;
		double add2 = 305419896;
		double sub1 = 591751049;
		double sub2 = 305419896;
		double mul1 = 22136;
		double mul2 = 4660;
		double div1 = 22136;
		double div2 = 4660;
		long start = getTickCount();
		long stop = start;
		while ((stop - start) < 10000) {
			for (int i = 0; i < 25000; i++) {
				add1 += add2;
				sub1 -= sub2;
				mul1 *= mul2;
				div1 /= div2;
			}
			counter++;
			stop = getTickCount();
		}
		float instructions = counter;
		float seconds = ((stop - start) / (float)1000);
		float fret = instructions / seconds;
		BenchNative.report_double(add1);
		BenchNative.report_double(sub1);
		BenchNative.report_double(mul1);
		BenchNative.report_double(div1);
		return (long)(fret / (float)10);		
	}
	
	/**
	 * Each pass reads all 262144 ints, 1 MiB, so the returned passes per second is roughly MiB
	 * read per second, with no divide by 10.
	 */
	public static long benchMemReadAligned() {
		long counter = 0;
		long start = getTickCount();
		long stop = start;
		
		int[] data = new int[262144];
		int val = 0;		
		while ((stop - start) < 10000) {
			for (int i = 0; i < 262144; i++) {
				val += data[i]; 
			}			
			counter++;
			stop = getTickCount();
		}
		float instructions = counter;
		float seconds = ((stop - start) / (float)1000);
		float fret = instructions / seconds;
		BenchNative.report_uint32(val);
		return (long)fret;
	}

	/**
	 * Each pass writes 1 MiB, so the result is roughly MiB written per second.
	 */
	public static long benchMemWriteAligned() {
		long counter = 0;
		long start = getTickCount();
		long stop = start;
		
		int[] data = new int[262144];
		while ((stop - start) < 10000) {
			for (int i = 0; i < 262144; i++) {
				data[i] = i; 
			}			
			counter++;
			stop = getTickCount();
		}
		float instructions = counter;
		float seconds = ((stop - start) / (float)1000);
		float fret = instructions / seconds;
		return (long)fret;
	}
}
