/*
 * Runs a CPU, memory and disk benchmark from a preference-list screen, shows the results, and
 * submits full-run results to a server that replies with other devices' scores for comparison.
 * createPreferenceHierarchy builds the rows once, and the pro-package check decides which rows
 * exist and whether stored values are loaded. A benchmark starts in AsyncBenchmark.go, which holds
 * a wake lock, reads system properties through a shell on a worker thread, and runs each selected
 * test with performBench. performBench and LongBench share the counters guarded by syncBench to
 * start worker threads together and add up their results. onPostExecute then writes every value
 * into the result rows and fills the six comparison rows.
 */
package eu.chainfire.cfbench;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends PreferenceActivity {
	private static final String APP_TITLE = "CF-Bench v1.3";
	private static final String APP_TITLE_PRO = "CF-Bench Pro v1.3";
	private static final String APP_TITLE_SHORT = "CF-Bench";
	private static final String APP_COPYRIGHT =		"Copyright (C) 2011-2013 - ExampleDev";
	private static final String APP_WEBSITE =		"Tap to visit XDA thread";
	private static final String APP_WEBSITE_URL =	"http://forum.xda-developers.com/showthread.php?t=1134768";
	
	/**
	 * Sent as test_version with each submission.
	 */
	private static final int TESTS_VERSION = 3;
	
	/**
	 * Same object as this; anonymous listeners and AsyncBenchmark use it where a Context is
	 * needed.
	 */
	private Context activity;
	/**
	 * Created on the UI thread with the activity, so runnables posted to it from the benchmark
	 * worker thread run on the UI thread.
	 */
	private Handler handler = new Handler();
	private PreferenceScreen root = null;
	
	/**
	 * Result rows, one per measured or derived value; they are assigned in
	 * createPreferenceHierarchy and written in onPostExecute.
	 */
	private ResultPreference prefProductModel = null;
	private ResultPreference prefProductBrand = null;
	private ResultPreference prefProductName = null;
	private ResultPreference prefProductDevice = null;
	private ResultPreference prefProductBoard = null;
	private ResultPreference prefProductManufacturer = null;
	private ResultPreference prefBoardPlatform = null;
	private ResultPreference prefBuildProduct = null;
	private ResultPreference prefBuildRelease = null;
	
	private ResultPreference prefCPUs = null;
	private ResultPreference prefMhz = null;
	
	private ResultPreference prefNativeMIPS = null;
	private ResultPreference prefJavaMIPS = null;
	private ResultPreference prefNativeMSFLOPS = null;
	private ResultPreference prefJavaMSFLOPS = null;
	private ResultPreference prefNativeMDFLOPS = null;
	private ResultPreference prefJavaMDFLOPS = null;
	private ResultPreference prefNativeMalloc = null;
	private ResultPreference prefNativeMemReadAligned = null;
	private ResultPreference prefJavaMemReadAligned = null;
	private ResultPreference prefNativeMemWriteAligned = null;
	private ResultPreference prefJavaMemWriteAligned = null;

	private ResultPreference prefJavaEfficiencyMIPS = null;
	private ResultPreference prefJavaEfficiencyMSFLOPS = null;
	private ResultPreference prefJavaEfficiencyMDFLOPS = null;
	private ResultPreference prefJavaEfficiencyMemRead = null;
	private ResultPreference prefJavaEfficiencyMemWrite = null;
	
	private ResultPreference prefNativeDiskRead = null;
	private ResultPreference prefNativeDiskWrite = null;
	
	private ResultPreference prefNativeIndex = null;
	private ResultPreference prefJavaIndex = null;
	private ResultPreference prefIndex = null;

	/**
	 * Six comparison rows: up to five devices from the server plus this device, inserted in rank
	 * order.
	 */
	private ScorePreference[] prefScore = new ScorePreference[6];
	
	private SharedPreferences prefs = null;
	
	/**
	 * Read once in onCreate and used while building the screen; onStart compares it with a fresh
	 * check to detect that the pro package was installed or removed.
	 */
	private boolean isPaid = false;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        activity = this;
        getPreferenceManager();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// Must be set before createPreferenceHierarchy, which uses it to choose titles and rows,
    	// and before any ResultPref or ScorePref call, which use it to decide whether to load
    	// stored values.
    	isPaid = isPaidVersion();
        setPreferenceScreen(createPreferenceHierarchy());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	// The hierarchy was built for the old paid state, so the launcher activity is started
    	// again and this instance finishes, rebuilding the screen for the new state.
    	if (isPaidVersion() != isPaid) {
    		// version has changed, restart
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setComponent(new ComponentName("eu.chainfire.cfbench", "eu.chainfire.cfbench.MainActivity"));
            startActivity(i);
            finish();
    	}
    }
    
    /**
     * Returns null when the lookup throws for any reason, including a package that is not
     * installed, so callers only need a null check.
     */
    private PackageInfo getPackageInfo(String pkgName, int flags) {
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(pkgName, flags);
		} catch (Exception e) {
		}
		return info;
	}
	
    /**
     * True only while the separate pro package is installed on the device.
     */
    public boolean isPaidVersion() {
		PackageInfo paid = getPackageInfo("eu.chainfire.cfbench.pro", 0);
		return (paid != null);
    }
    
    private void log(String message) {
    	// logging disabled
    }
    
	/**
	 * Builds one result row, sets its title and starting value, and adds it to the category. In
	 * paid mode loadValueFromDB is also called after setContent, so whatever it loads is applied
	 * on top of the given value.
	 */
	public ResultPreference ResultPref(Context context, PreferenceCategory category,
									String name, String value) {
		ResultPreference retval = new ResultPreference(context, prefs);
		retval.setContent(name, value);
		
		if (isPaid) {
			retval.loadValueFromDB();
		}
		
		category.addPreference(retval);
		return retval;
	}

	/**
	 * Same pattern as ResultPref for a comparison row; idx is passed to the row's constructor, and
	 * 0 to 5 match the prefScore slots.
	 */
	public ScorePreference ScorePref(Context context, PreferenceCategory category,
									 int idx, String device,
									 Integer scoreNative, Integer scoreJava,
									 Integer scoreOverall) {
		ScorePreference retval = new ScorePreference(context, prefs, idx);
		retval.setContent(device, scoreNative, scoreJava, scoreOverall);
		
		if (isPaid) {
			retval.loadValueFromDB();
		}
		
		category.addPreference(retval);
		return retval;
	}
	
	/**
	 * Starts one sh process, writes each command on its own line followed by exit, and waits for
	 * the shell to end. An exit code of 255 returns null, as does an IOException or an interrupt;
	 * otherwise it returns the stdout lines, which may be an empty list.
	 */
	private List<String> executeSH(String[] commands) {
		List<String> res = new ArrayList<String>();
		try {
			Process process = Runtime.getRuntime().exec("sh");
			DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
			DataInputStream stdout = new DataInputStream(process.getInputStream());
			DataInputStream stderr = new DataInputStream(process.getErrorStream());

			for(String single : commands) {
				stdin.writeBytes(single + "\n");
				stdin.flush();
			}
			// Without exit the shell keeps reading stdin and waitFor would not return.
			stdin.writeBytes("exit\n");
			stdin.flush();
			process.waitFor();
			// Another nonzero exit code is not treated as failure; only 255 is.
			if (process.exitValue() == 255) {
				process.destroy();
				return null;
			}
			// Stderr is read and discarded; reading stops once available() reports no buffered
			// bytes.
			while (stderr.available() > 0) {
				stderr.readLine();
			}
			// The process has already ended, so available() covers output left in the pipe; each
			// line read becomes one list entry.
			while (stdout.available() > 0) {
				String read = stdout.readLine();	
				res.add(read);
			}
			// Closes the process's three streams.
			process.destroy();
		} catch (IOException e) {
			res = null;
		} catch (InterruptedException e) {
			res = null;
		}
		return res;
	}
	
	/**
	 * Runs getprop and returns its first output line trimmed, or null when the shell fails, prints
	 * nothing, or the value is blank. For example an output line of "  4.2  " gives "4.2".
	 */
	private String getProp(String prop) {
		String result = null;
		List<String> ret = executeSH(new String[] {
				"getprop " + prop
		});
		if (ret != null && ret.size() > 0) {
			result = ret.get(0);
			result = result.trim();
			if (result.equals("")) result = null;
		}
		return result;
	}
	
	/**
	 * Builds the whole screen. Every result and comparison row is created here and stored in a
	 * field, so this must run before any benchmark finishes and calls saveValueToDB on those
	 * fields.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		// ROOT
		root = getPreferenceManager().createPreferenceScreen(this);
		
		final Preference copyright = new Preference(this);
		if (!isPaid)
			copyright.setTitle(APP_TITLE);
		else
			copyright.setTitle(APP_TITLE_PRO);
		copyright.setSummary(APP_COPYRIGHT + "\n" + APP_WEBSITE);
		copyright.setKey("copyright");
		copyright.setEnabled(true);
		// Tapping the title row opens the website link with ACTION_VIEW.
		copyright.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(APP_WEBSITE_URL));
				startActivity(i);
				return false;
			}
		});
		root.addPreference(copyright);

		// The ads category and its row exist only in the free mode.
		if (!isPaid) {
			PreferenceCategory catAds = Pref.Category(this, root, "Ads");
			catAds.addPreference(new AdmobPreference(this));
		}

		// BENCHMARKS
		PreferenceCategory catBench = Pref.Category(this, root, "Benchmark");
		Pref.Preference(this, catBench, "Full Benchmark",
						"Runs the full benchmark, this will take several minutes", true,
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								// A fresh AsyncBenchmark for each tap, since an AsyncTask can only
								// be executed once; with no selection array every test runs and
								// results are submitted.
								new AsyncBenchmark().go(activity, handler);
								return false;
							}
						});
		if (!isPaid) {
			Pref.Preference(this, catBench, "Custom Benchmark", "Only available in Pro", false, null);
		} else {
			Pref.Preference(this, catBench, "Custom Benchmark",
							"Select which benchmark parts to run", true,
							new Preference.OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(Preference preference) {
									// One flag per test, in the same order as the labels below and
									// as the benchmarks[0..12] checks in doInBackground; the
									// dialog writes each toggle into this array, so the empty
									// listener needs no code.
									final boolean[] benchmarks = new boolean[] {
											true,
											true,
											true,
											true,
											true,
											true,
											true,
											true,
											true,
											true,
											true,
											true,
											true,
									};
									AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
									dialog.setTitle(APP_TITLE_SHORT);
									dialog.setMultiChoiceItems(
											new CharSequence[] {
													"Native MIPS",
													"Java MIPS",
													"Native MSFLOPS",
													"Java MSFLOPS",
													"Native MDFLOPS",
													"Java MDFLOPS",
													"Native MALLOCS",
													"Native Memory Read",
													"Java Memory Read",
													"Native Memory Write",
													"Java Memory Write",
													"Native Disk Read",
													"Native Disk Write"
											}, benchmarks,
											new DialogInterface.OnMultiChoiceClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which, boolean isChecked) {
												}
											});
									dialog.setPositiveButton("Benchmark",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// A non-null selection array makes this a custom
														// run: unchecked tests are skipped, and no score is
														// computed or submitted.
														new AsyncBenchmark().go(activity, handler, benchmarks);
													}
												}
											);
									dialog.setNegativeButton("Cancel", null);
									dialog.show();
									return false;
								}
							});
		}
		
		// GOOGLE PLAY
		PreferenceCategory catMarket = Pref.Category(this, root, "Google Play");
		// The upgrade row appears only in the free mode.
		if (!isPaid) {
			Pref.Preference(this, catMarket, "Upgrade to Pro version",
							"Support my efforts, disable ads, allows custom benchmark, " +
								"shows results from last benchmark", true,
							new Preference.OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(Preference preference) {
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse("market://details?id=eu.chainfire.cfbench.pro"));
									startActivity(i);
									return false;
								}
							});
		}
		Pref.Preference(this, catMarket, "Open Google Play",
						"View all my apps on Google Play", true,
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse("market://search?q=pub:ExampleDev"));
								startActivity(i);
								// The activity finishes after launching the store, unlike the
								// other link rows.
								finish();
								return false;
							}
						});

		// INFORMATION
		PreferenceCategory catResults = Pref.Category(this, root, "Results");
		// Each row starts at N/A until a benchmark or, in paid mode, a stored value replaces it.
		prefProductModel = ResultPref(this, catResults, "Product Model", "N/A");
		prefProductBrand = ResultPref(this, catResults, "Product Brand", "N/A");
		prefProductName = ResultPref(this, catResults, "Product Name", "N/A");
		prefProductDevice = ResultPref(this, catResults, "Product Device", "N/A");
		prefProductBoard = ResultPref(this, catResults, "Product Board", "N/A");
		prefProductManufacturer = ResultPref(this, catResults, "Product Manufacturer", "N/A");
		prefBoardPlatform = ResultPref(this, catResults, "Board Platform", "N/A");
		prefBuildProduct = ResultPref(this, catResults, "Build Product", "N/A");
		prefBuildRelease = ResultPref(this, catResults, "Build Release", "N/A");
		prefCPUs = ResultPref(this, catResults, "Cores", "N/A");
		prefMhz = ResultPref(this, catResults, "Mhz", "N/A");
		prefNativeMIPS = ResultPref(this, catResults, "Native MIPS", "N/A");
		prefJavaMIPS = ResultPref(this, catResults, "Java MIPS", "N/A");
		prefNativeMSFLOPS = ResultPref(this, catResults, "Native MSFLOPS", "N/A");
		prefJavaMSFLOPS = ResultPref(this, catResults, "Java MSFLOPS", "N/A");
		prefNativeMDFLOPS = ResultPref(this, catResults, "Native MDFLOPS", "N/A");
		prefJavaMDFLOPS = ResultPref(this, catResults, "Java MDFLOPS", "N/A");
		prefNativeMalloc = ResultPref(this, catResults, "Native MALLOCS", "N/A");
		prefNativeMemReadAligned = ResultPref(this, catResults, "Native Memory Read", "N/A");
		prefJavaMemReadAligned = ResultPref(this, catResults, "Java Memory Read", "N/A");
		prefNativeMemWriteAligned = ResultPref(this, catResults, "Native Memory Write", "N/A");
		prefJavaMemWriteAligned = ResultPref(this, catResults, "Java Memory Write", "N/A");
		prefNativeDiskRead = ResultPref(this, catResults, "Native Disk Read", "N/A");
		prefNativeDiskWrite = ResultPref(this, catResults, "Native Disk Write", "N/A");
		prefJavaEfficiencyMIPS = ResultPref(this, catResults, "Java Efficiency MIPS", "N/A");
		prefJavaEfficiencyMSFLOPS = ResultPref(this, catResults, "Java Efficiency MSFLOPS", "N/A");
		prefJavaEfficiencyMDFLOPS = ResultPref(this, catResults, "Java Efficiency MDFLOPS", "N/A");
		prefJavaEfficiencyMemRead = ResultPref(this, catResults, "Java Efficiency Memory Read", "N/A");
		prefJavaEfficiencyMemWrite = ResultPref(this, catResults, "Java Efficiency Memory Write", "N/A");
		prefNativeIndex = ResultPref(this, catResults, "Native Score", "N/A");
		prefJavaIndex = ResultPref(this, catResults, "Java Score", "N/A");
		prefIndex = ResultPref(this, catResults, "Overall Score", "N/A");

		// COMPARISON
		PreferenceCategory catCompare = Pref.Category(this, root, "Comparison");
		// Placeholder comparison rows at 50 on all three bars, replaced in onPostExecute after a
		// full run.
		this.prefScore[0] = ScorePref(this, catCompare, 0, "Device #1", 50, 50, 50);
		this.prefScore[1] = ScorePref(this, catCompare, 1, "Device #2", 50, 50, 50);
		this.prefScore[2] = ScorePref(this, catCompare, 2, "Device #3", 50, 50, 50);
		this.prefScore[3] = ScorePref(this, catCompare, 3, "Device #4", 50, 50, 50);
		this.prefScore[4] = ScorePref(this, catCompare, 4, "Device #5", 50, 50, 50);
		this.prefScore[5] = ScorePref(this, catCompare, 5, "Device #6", 50, 50, 50);
		
		return root;
	}

	// ************
	// BENCH CODE
	// ************
	
	public int THREADS = 1;
	/**
	 * THREADS is how many threads performBench starts and how many LongBench waits for;
	 * doInBackground sets it to the detected CPU count, then to 1 for the disk tests. CPUS is the
	 * count found under /sys, at least 1 after detection.
	 */
	public int CPUS = 1;
	
	/**
	 * Lock for counter, counter_ready and long_result, which performBench and the LongBench
	 * threads share.
	 */
	public Object syncBench = new Object();
	/**
	 * Threads still running; performBench sets it to THREADS and waits for it to reach 0.
	 */
	public int counter = 0;
	/**
	 * Threads that have reached the start barrier.
	 */
	public int counter_ready = 0;
	/**
	 * Sum of every thread's bench() result for the current test.
	 */
	public long long_result = 0;

	/**
	 * Runnable base for one test: each thread registers at a barrier, waits until THREADS threads
	 * have registered, runs bench(), then adds its result to long_result and decrements counter
	 * under syncBench. Subclasses only supply bench().
	 */
	private abstract class LongBench implements Runnable {

		@Override
		public void run() {
			// The ready count is updated in its own synchronized block so the other threads can
			// see it while this one spins.
			boolean go = false;
			
			synchronized(syncBench) {
				counter_ready++;
			}
			
			// Busy-waits rather than sleeping so that every thread begins bench() at nearly the
			// same moment; with THREADS = 4, each thread loops until counter_ready reaches 4.
			while (! go) {
				// spin until all threads are ready to start
				synchronized (syncBench) {
					if (counter_ready == THREADS) go = true;
					else go = false;
				}
			}
			
			long ret = bench();
			
			synchronized(syncBench) {
				// The result is added before counter drops, so when performBench sees 0 the total
				// is complete.
				long_result += ret;
				counter--;
			}
		}
		
		abstract public long bench();
		
	}
	
	/**
	 * Runs one test on THREADS threads and blocks the caller until all have finished; it is called
	 * from doInBackground, so only the worker thread blocks. The same Runnable instance is given
	 * to every thread.
	 */
	private void performBench(Runnable bench) {
		// The shared state is reset before any thread starts; a thread started earlier would count
		// itself into stale values.
		long_result = 0;
		counter = THREADS;
		counter_ready = 0;
		for (int i = 0; i < THREADS; i++) {
			final Thread thread = new Thread(bench);
			// Maximum priority so the benchmark threads are scheduled ahead of other work in this
			// process.
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
		
		boolean go = true;
		// Polls every 250 ms, so a test can report back up to about 250 ms after its last thread
		// ends.
		while (go) {
			synchronized(syncBench) {
				if (counter > 0) go = true;
				else go = false;
			}
			try {
				Thread.sleep(250);		
			} catch(Exception e) {
				
			}
		}
	}

	// *******************
	// ASYNC BENCHMARK
	// *******************
	
	@SuppressLint("NewApi")
	private class AsyncBenchmark extends AsyncTask<Integer, Integer, Integer> {
		
	    /**
	     * Results of one run. doInBackground fills these on the worker thread and onPostExecute
	     * reads them on the UI thread, after the task has finished.
	     */
	    private ProgressDialog dialog = null;
	    private Handler handler = null;
	    private Context context = null;
	    private PowerManager.WakeLock wake = null;
	    /**
	     * Null for a full run; otherwise the 13 test flags from the custom dialog.
	     */
	    private boolean[] benchmarks = null;
	    
	    private String productModel = "";
	    private String productBrand = "";
	    private String productName = "";
	    private String productDevice = "";
	    private String productBoard = "";
	    private String productManufacturer = "";
	    private String boardPlatform = "";
	    private String buildProduct = "";
	    private String buildRelease = "";
	    
	    private String CPUs = "";
	    private String Mhz = "";

	    /**
	     * Summed over all threads of a test; a test that is skipped leaves its value at 0.
	     */
	    private long nativeMIPSx1 = 0;
		private long javaMIPSx1 = 0;
	    private long nativeMSFLOPSx1 = 0;
		private long javaMSFLOPSx1 = 0;
	    private long nativeMDFLOPSx1 = 0;
		private long javaMDFLOPSx1 = 0;
		private long nativeMalloc = 0;
		private long nativeMemReadAligned = 0;
		private long javaMemReadAligned = 0;
		private long nativeMemWriteAligned = 0;
		private long javaMemWriteAligned = 0;
		
		/**
		 * Java result as a whole percentage of the matching native result, truncated; for example
		 * 450 against 1000 gives 45.
		 */
		private int javaEfficiencyMIPS = 0;
		private int javaEfficiencyMSFLOPS = 0;
		private int javaEfficiencyMDFLOPS = 0;
		private int javaEfficiencyMemRead = 0;
		private int javaEfficiencyMemWrite = 0;

		private long nativeDiskRead = 0;
		private long nativeDiskWrite = 0;
	    
		private int nativeIndex = 0;
		private int javaIndex = 0;
		private int index = 0;

		/**
		 * Set only when exactly five device lines were parsed from the server reply.
		 */
		boolean haveServerResults = false;
		String[] deviceNames = new String[5];
		int[] deviceScoresNative = new int[5];
		int[] deviceScoresJava = new int[5];
		int[] deviceScoresOverall = new int[5];
		/**
		 * Set when any reply line contains OLD_VERSION; onPostExecute then offers to open the
		 * store.
		 */
		boolean oldVersion = false;
		
		/**
		 * Full run: no selection array.
		 */
		public void go(Context context, Handler handler) {
			go(context, handler, null);
		}
		
		/**
		 * Entry point instead of execute: it stores the handler, context and selection, then takes
		 * a full wake lock that onPostExecute releases at the end of the run. The argument 0 is
		 * not read by doInBackground.
		 */
		public void go(Context context, Handler handler, boolean[] benchmarks) {
			this.handler = handler;
			this.context = context;
			this.benchmarks = benchmarks;
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wake = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "CF-Bench");
			wake.acquire();
	        // From API 11 executeOnExecutor with the thread pool is used; before that execute is
	        // called.
	        if (Build.VERSION.SDK_INT >= 11) {
	        	executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
	        } else {
	        	execute();
	        }
		}
		
		/**
		 * Called from the worker thread; the text is copied into a Runnable and posted to the UI
		 * handler, since the dialog may only be changed on the UI thread.
		 */
		protected void updateMessage(String message) {
			class UpdateRunnable implements Runnable {
				public String message = "";
				@Override
				public void run() {
					// The null check covers a message posted before onPreExecute has created the
					// dialog.
					if (dialog != null) dialog.setMessage("Benchmarking ... \n\n" + message);
				}				
			}
			UpdateRunnable r = new UpdateRunnable();
			r.message = message;
			handler.post(r);
		}
		
		@Override
		protected void onPreExecute() {
			// Set up ProgressDialog
			dialog = new ProgressDialog(activity);
			dialog.setTitle(APP_TITLE_SHORT);
			dialog.setMessage("Benchmarking ...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

		/**
		 * Property value, or N/A when getProp returns null.
		 */
		private String unknownProp(String name) {
			String s = getProp(name);
			if (s == null) s = "N/A";
			return s;
		}
		
		@Override
		protected Integer doInBackground(Integer... dummy) {
			context.getFilesDir();
			
			updateMessage("Loading native library ...");
			
			BenchNative.loadLibrary();

			updateMessage("Detecting system properties ...");
			
		    // Counts cpuN entries for every N from 0 to 255, so gaps in numbering are allowed; for
		    // example cpu0 to cpu3 present gives 4.
		    CPUS = 0;
		    for (int i = 0; i < 256; i++) {
			    File f = new File("/sys/devices/system/cpu/cpu" + String.valueOf(i));
			    if (f.exists()) CPUS++;
		    }
			if (CPUS > 0) {
				log("CPUs detected: " + String.valueOf(CPUS));
			} else {
				log("CPUs detected: 0 - defaulting to 1");
				CPUS = 1;
			}
			
			CPUs = String.valueOf(CPUS);
			productModel = unknownProp("ro.product.model");
			productBrand = unknownProp("ro.product.brand");
			productName = unknownProp("ro.product.name");
			productDevice = unknownProp("ro.product.device");
			productBoard = unknownProp("ro.product.board");
			productManufacturer = unknownProp("ro.product.manufacturer");
			boardPlatform = unknownProp("ro.board.platform");
			buildProduct = unknownProp("ro.build.product");
			buildRelease = unknownProp("ro.build.version.release");
			
			// The value is in kHz; the first line that parses as an integer is divided by 1000, so
			// 1512000 gives Mhz 1512. A read that fails leaves Mhz as it was.
			List<String> ret = executeSH(new String[] {
					"cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"
			});
			if (ret != null) {
				for (String t : ret) {
					try {
						Mhz = String.valueOf(Integer.parseInt(t) / 1000);
						break;
					} catch(Exception e) {
					}
				}
			}
			// Read after cpuinfo_max_freq, so when both parse this value replaces the first.
			ret = executeSH(new String[] {
					"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"
			});
			if (ret != null) {
				for (String t : ret) {
					try {
						Mhz = String.valueOf(Integer.parseInt(t) / 1000);
						break;
					} catch(Exception e) {
					}
				}
			}
			
			// CPU and memory tests start one thread per detected CPU, so each result is the total
			// across cores.
			final int useCPUS = CPUS;
			
			THREADS = useCPUS;
			
			if ((benchmarks == null) || (benchmarks[ 0])) {
				updateMessage("Native MIPS ...");
				performBench(new LongBench() {
					@Override
					public long bench() {
						return BenchNative.benchMIPS();
					};
				});
				nativeMIPSx1 = long_result;
				log("nativeMIPSx1 == " + String.valueOf(nativeMIPSx1));
			}
			
			if ((benchmarks == null) || (benchmarks[ 1])) {
				updateMessage("Java MIPS ...");
				performBench(new LongBench() {
					@Override
					public long bench() {
						return BenchJava.benchMIPS();
					};
				});
				javaMIPSx1 = long_result;
				log("javaMIPSx1 == " + String.valueOf(javaMIPSx1));
			}
			
			if ((benchmarks == null) || (benchmarks[ 2])) {
				updateMessage("Native MSFLOPS ...");
				performBench(new LongBench() {
					@Override
					public long bench() {
						return BenchNative.benchMSFLOPS();
					};
				});
				nativeMSFLOPSx1 = long_result;
				log("nativeMSFLOPSx1 == " + String.valueOf(nativeMSFLOPSx1));
			}

			if ((benchmarks == null) || (benchmarks[ 3])) {
				updateMessage("Java MSFLOPS ...");
				performBench(new LongBench() {
					@Override
					public long bench() {
						return BenchJava.benchMSFLOPS();
					};
				});
				javaMSFLOPSx1 = long_result;
				log("javaMSFLOPSx1 == " + String.valueOf(javaMSFLOPSx1));
			}
			
			if ((benchmarks == null) || (benchmarks[ 4])) {
				updateMessage("Native MDFLOPS ...");
				performBench(new LongBench() {
					@Override
					public long bench() {
						return BenchNative.benchMDFLOPS();
					};
				});
				nativeMDFLOPSx1 = long_result;
				log("nativeMDFLOPSx1 == " + String.valueOf(nativeMDFLOPSx1));
			}

			if ((benchmarks == null) || (benchmarks[ 5])) {
				updateMessage("Java MDFLOPS ...");
				performBench(new LongBench() {
					@Override
					public long bench() {
						return BenchJava.benchMDFLOPS();
					};
				});
				javaMDFLOPSx1 = long_result;
				log("javaMDFLOPSx1 == " + String.valueOf(javaMDFLOPSx1));
			}

			// Computed in every run, including when one of the pair was skipped and is still 0.
			javaEfficiencyMIPS = (int)(((float)javaMIPSx1 / (float)nativeMIPSx1) * 100f);
			javaEfficiencyMSFLOPS = (int)(((float)javaMSFLOPSx1 / (float)nativeMSFLOPSx1) * 100f);
			javaEfficiencyMDFLOPS = (int)(((float)javaMDFLOPSx1 / (float)nativeMDFLOPSx1) * 100f);
			log("javaEfficiencyMIPS == " + String.valueOf(javaEfficiencyMIPS) + " %");
			log("javaEfficiencyMSFLOPS == " + String.valueOf(javaEfficiencyMSFLOPS) + " %");
			log("javaEfficiencyMDFLOPS == " + String.valueOf(javaEfficiencyMDFLOPS) + " %");
			
			
			THREADS = useCPUS;
			
			if ((benchmarks == null) || (benchmarks[ 6])) {
				updateMessage("Native MALLOCS ...");
				performBench(new LongBench() {
					@Override
					public long bench() {
						return BenchNative.benchMalloc();
					};
				});
				nativeMalloc = long_result;
				log("nativeMalloc == " + String.valueOf(nativeMalloc));
			}
			
			
			THREADS = useCPUS;
			
			if ((benchmarks == null) || (benchmarks[ 7])) {
				updateMessage("Native Memory Read ...");
				performBench(new LongBench() {
					@Override
					public long bench() {
						return BenchNative.benchMemReadAligned();
					};
				});
				nativeMemReadAligned = long_result;
				log("nativeMemReadAligned == " + String.valueOf(nativeMemReadAligned));
			}
			
			if ((benchmarks == null) || (benchmarks[ 8])) {
				updateMessage("Java Memory Read ...");
				performBench(new LongBench() {
					@Override
					public long bench() {
						return BenchJava.benchMemReadAligned();
					};
				});
				javaMemReadAligned = long_result;
				log("javaMemReadAligned == " + String.valueOf(javaMemReadAligned));
			}

			if ((benchmarks == null) || (benchmarks[ 9])) {
				updateMessage("Native Memory Write ...");
				performBench(new LongBench() {
					@Override
					public long bench() {
						return BenchNative.benchMemWriteAligned();
					};
				});
				nativeMemWriteAligned = long_result;
				log("nativeMemWriteAligned == " + String.valueOf(nativeMemWriteAligned));
			}

			if ((benchmarks == null) || (benchmarks[10])) {
				updateMessage("Java Memory Write ...");
				performBench(new LongBench() {
					@Override
					public long bench() {
						return BenchJava.benchMemWriteAligned();
					};
				});
				javaMemWriteAligned = long_result;
				log("javaMemWriteAligned == " + String.valueOf(javaMemWriteAligned));
			}

			javaEfficiencyMemRead = (int)(((float)javaMemReadAligned / (float)nativeMemReadAligned) * 100f);
			javaEfficiencyMemWrite = (int)(((float)javaMemWriteAligned / (float)nativeMemWriteAligned) * 100f);
			log("javaEfficiencyMemRead == " + String.valueOf(javaEfficiencyMemRead) + " %");
			log("javaEfficiencyMemWrite == " + String.valueOf(javaEfficiencyMemWrite) + " %");
			
			
			// The disk tests run on a single thread.
			THREADS = 1;
			
			if ((benchmarks == null) || (benchmarks[11])) {
				updateMessage("Native Disk Read ...");
				performBench(new LongBench() {
					@Override
					public long bench() {
						return BenchNative.benchDiskRead();
					};
				});
				nativeDiskRead = long_result;
				log("nativeDiskRead == " + String.valueOf(nativeDiskRead));
			}
			
			if ((benchmarks == null) || (benchmarks[12])) {
				updateMessage("Native Disk Write ...");
				performBench(new LongBench() {
					@Override
					public long bench() {
						return BenchNative.benchDiskWrite();
					};
				});
				nativeDiskWrite = long_result;
				log("nativeDiskWrite == " + String.valueOf(nativeDiskWrite));
			}

			// Scores and the server submission happen only in a full run, because they need every
			// test result.
			if (benchmarks == null) {
				updateMessage("Calculating index ...");
				
				// Weighted sum divided by 100: the compute part (MIPS 74, MSFLOPS 13, MDFLOPS 13)
				// counts 9 times and the memory part (malloc 3, read 65, write 32) once. For
				// example MIPS 1000, MSFLOPS 500, MDFLOPS 300, malloc 100, read 2000 and write
				// 1000 give (84400 × 9 + 162300) / 100 = 9219.
				nativeIndex =
						(int)((
								(	(nativeMIPSx1 * 74) +
									(nativeMSFLOPSx1 * 13) +
									(nativeMDFLOPSx1 * 13)
								) * 9 +
								(	(nativeMalloc * 3) +
									(nativeMemReadAligned * 65) +
									(nativeMemWriteAligned * 32)
								) * 1
								)
								/ 100L);
				// Same weights with the Java results; the native malloc result is used here too,
				// as there is no Java malloc test.
				javaIndex =
						(int)((
								(	(javaMIPSx1 * 74) +
									(javaMSFLOPSx1 * 13) +
									(javaMDFLOPSx1 * 13)
								) * 9 +
								(	(nativeMalloc * 3) +
									(javaMemReadAligned * 65) +
									(javaMemWriteAligned * 32)
								) * 1
								)
								/ 100L);
				// Weighted 40 % native and 60 % Java with integer division; for example 9219 and
				// 3000 give (36876 + 18000) / 10 = 5487.
				index = ((nativeIndex * 4) + (javaIndex * 6)) / 10;
				

				updateMessage("Submitting results ...");
				
				HttpClient client = new DefaultHttpClient();
				HttpPost request = new HttpPost("http://bench-server.example/submit.php");
				String line = "";
				// Identifies the client to the server with a fixed User-Agent.
				request.setHeader("User-Agent","CFBench");
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					
					nameValuePairs.add(new BasicNameValuePair("test_version", String.valueOf(TESTS_VERSION)));
					nameValuePairs.add(new BasicNameValuePair("product_model", productModel));
					nameValuePairs.add(new BasicNameValuePair("product_brand", productBrand));
					nameValuePairs.add(new BasicNameValuePair("product_name", productName));
					nameValuePairs.add(new BasicNameValuePair("product_device", productDevice));
					nameValuePairs.add(new BasicNameValuePair("product_board", productBoard));
					nameValuePairs.add(new BasicNameValuePair("product_manufacturer", productManufacturer));
					nameValuePairs.add(new BasicNameValuePair("board_platform", boardPlatform));
					nameValuePairs.add(new BasicNameValuePair("build_product", buildProduct));
					nameValuePairs.add(new BasicNameValuePair("build_release", buildRelease));
					
					nameValuePairs.add(new BasicNameValuePair("cores", CPUs));
					nameValuePairs.add(new BasicNameValuePair("mhz", Mhz));
					
					nameValuePairs.add(new BasicNameValuePair("n_mips", String.valueOf(nativeMIPSx1)));
					nameValuePairs.add(new BasicNameValuePair("j_mips", String.valueOf(javaMIPSx1)));
					nameValuePairs.add(new BasicNameValuePair("n_msflops", String.valueOf(nativeMSFLOPSx1)));
					nameValuePairs.add(new BasicNameValuePair("j_msflops", String.valueOf(javaMSFLOPSx1)));
					nameValuePairs.add(new BasicNameValuePair("n_mdflops", String.valueOf(nativeMDFLOPSx1)));
					nameValuePairs.add(new BasicNameValuePair("j_mdflops", String.valueOf(javaMDFLOPSx1)));
					nameValuePairs.add(new BasicNameValuePair("n_malloc", String.valueOf(nativeMalloc)));
					nameValuePairs.add(new BasicNameValuePair("n_memread_align", String.valueOf(nativeMemReadAligned)));
					nameValuePairs.add(new BasicNameValuePair("j_memread_align", String.valueOf(javaMemReadAligned)));
					nameValuePairs.add(new BasicNameValuePair("n_memwrite_align", String.valueOf(nativeMemWriteAligned)));
					nameValuePairs.add(new BasicNameValuePair("j_memwrite_align", String.valueOf(javaMemWriteAligned)));
					
					nameValuePairs.add(new BasicNameValuePair("j_eff_mips", String.valueOf(javaEfficiencyMIPS)));
					nameValuePairs.add(new BasicNameValuePair("j_eff_msflops", String.valueOf(javaEfficiencyMSFLOPS)));
					nameValuePairs.add(new BasicNameValuePair("j_eff_mdflops", String.valueOf(javaEfficiencyMDFLOPS)));
					nameValuePairs.add(new BasicNameValuePair("j_eff_memread", String.valueOf(javaEfficiencyMemRead)));
					nameValuePairs.add(new BasicNameValuePair("j_eff_memwrite", String.valueOf(javaEfficiencyMemWrite)));
					
					nameValuePairs.add(new BasicNameValuePair("n_diskread", String.valueOf(nativeDiskRead)));
					nameValuePairs.add(new BasicNameValuePair("n_diskwrite", String.valueOf(nativeDiskWrite)));
					
					nameValuePairs.add(new BasicNameValuePair("index_native", String.valueOf(nativeIndex)));
					nameValuePairs.add(new BasicNameValuePair("index_java", String.valueOf(javaIndex)));
					nameValuePairs.add(new BasicNameValuePair("index_total", String.valueOf(index)));
					// Every value is sent as a URL-encoded form field; the names are what the
					// server receives.
					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					// Reads the encoded body line by line only to pass it to log.
					BufferedReader requestReader = new BufferedReader(new InputStreamReader(request.getEntity().getContent()));
					while ((line = requestReader.readLine()) != null) {
						log("REQ: " + line);
					}
					HttpResponse response = client.execute(request);
					BufferedReader responseReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					line = "";
					// Slot in the deviceNames and score arrays for the next parsed device line.
					int deviceindex = 0;
					while ((line = responseReader.readLine()) != null) {
						log(line);
						if (line.indexOf("OLD_VERSION") != -1) {
							oldVersion = true;
							log("--> old version!");
						}
						try {
							// Expected form: device_<anything>=<name>:<native>:<java>:<overall>.
							// For example "device_1=Foo:100:200:150" gives name Foo and scores
							// 100, 200 and 150.
							if (line.startsWith("device_")) {
								// Everything after the first = is kept, so the device name must
								// not contain a colon, as the first colon ends it.
								String full = line.substring(line.indexOf("=") + 1);
								full = full.replace("\n", "");
								full = full.replace("\r", "");
								log(full);
								String dev = full.substring(0, full.indexOf(":"));
								full = full.substring(full.indexOf(":") + 1);
								log(dev);
								log(full);
								// A missing colon or a non-numeric field throws here; the catch
								// below skips that line and deviceindex does not advance.
								int scoreNative = Integer.parseInt(full.substring(0, full.indexOf(":")));
								full = full.substring(full.indexOf(":") + 1);
								log(String.valueOf(scoreNative));
								log(full);
								int scoreJava = Integer.parseInt(full.substring(0, full.indexOf(":")));
								full = full.substring(full.indexOf(":") + 1);
								log(String.valueOf(scoreJava));
								log(full);
								int scoreOverall = Integer.parseInt(full);
								log(String.valueOf(scoreOverall));
								log("---");
								deviceNames[deviceindex] = dev;
								deviceScoresNative[deviceindex] = scoreNative;
								deviceScoresJava[deviceindex] = scoreJava;
								deviceScoresOverall[deviceindex] = scoreOverall;
								deviceindex++;
								
								// At most five devices are kept; reading stops at the fifth.
								if (deviceindex == 5) break;
							}
						} catch (Exception e) {
							// ignore - continue reading
						}
					}												
					// Fewer than five devices, or any exception before this point, leaves
					// haveServerResults false, and onPostExecute shows only this device.
					if (deviceindex == 5) haveServerResults = true;
					responseReader.close();
				} catch (ClientProtocolException e) {
					// ignore
				} catch (IOException e) {
					// ignore
				} catch (Exception e) {
					// ignore
				}
			}
			return 0;
		}
		
		/**
		 * Row title such as "Foo (100, 200, 150)".
		 */
		private String scoreString(String device, int nativeIndex, int javaIndex, int index) {
			return device + " (" + nativeIndex + ", " + javaIndex + ", " + index + ")";
		}
		
		/**
		 * Truncated percentage of the largest score; for example 5487 of 9000 gives 60.
		 */
		private int scorePercentage(int score, int maxScore) {
			return (int)(((float)score / (float)maxScore) * 100f);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Close ProgressDialog
			dialog.dismiss();
			
			// Releases the lock taken in go.
			wake.release();
			
			prefProductModel.saveValueToDB(productModel);
			prefProductBrand.saveValueToDB(productBrand);
			prefProductName.saveValueToDB(productName);
			prefProductDevice.saveValueToDB(productDevice);
			prefProductBoard.saveValueToDB(productBoard);
			prefProductManufacturer.saveValueToDB(productManufacturer);
			prefBoardPlatform.saveValueToDB(boardPlatform);
			prefBuildProduct.saveValueToDB(buildProduct);
			prefBuildRelease.saveValueToDB(buildRelease);
			// Uses the activity's CPUS, which doInBackground set for this run.
			prefCPUs.saveValueToDB(String.valueOf(CPUS));
			prefMhz.saveValueToDB(Mhz);
			
			// The second argument is true only in a custom run, and for a measured test only when
			// that test was unchecked.
			prefNativeMIPS.saveValueToDB(String.valueOf(nativeMIPSx1), (benchmarks != null) && (!benchmarks[0]));
			prefJavaMIPS.saveValueToDB(String.valueOf(javaMIPSx1), (benchmarks != null) && (!benchmarks[1]));
			prefNativeMSFLOPS.saveValueToDB(String.valueOf(nativeMSFLOPSx1), (benchmarks != null) && (!benchmarks[2]));
			prefJavaMSFLOPS.saveValueToDB(String.valueOf(javaMSFLOPSx1), (benchmarks != null) && (!benchmarks[3]));
			prefNativeMDFLOPS.saveValueToDB(String.valueOf(nativeMDFLOPSx1), (benchmarks != null) && (!benchmarks[4]));
			prefJavaMDFLOPS.saveValueToDB(String.valueOf(javaMDFLOPSx1), (benchmarks != null) && (!benchmarks[5]));
			prefNativeMalloc.saveValueToDB(String.valueOf(nativeMalloc), (benchmarks != null) && (!benchmarks[6]));
			prefNativeMemReadAligned.saveValueToDB(String.valueOf(nativeMemReadAligned), (benchmarks != null) && (!benchmarks[7]));
			prefJavaMemReadAligned.saveValueToDB(String.valueOf(javaMemReadAligned), (benchmarks != null) && (!benchmarks[8]));
			prefNativeMemWriteAligned.saveValueToDB(String.valueOf(nativeMemWriteAligned), (benchmarks != null) && (!benchmarks[9]));
			prefJavaMemWriteAligned.saveValueToDB(String.valueOf(javaMemWriteAligned), (benchmarks != null) && (!benchmarks[10]));
			// The efficiency and score rows get true for every custom run.
			prefJavaEfficiencyMIPS.saveValueToDB(String.valueOf(javaEfficiencyMIPS) + " %", benchmarks != null);
			prefJavaEfficiencyMSFLOPS.saveValueToDB(String.valueOf(javaEfficiencyMSFLOPS) + " %", benchmarks != null);
			prefJavaEfficiencyMDFLOPS.saveValueToDB(String.valueOf(javaEfficiencyMDFLOPS) + " %", benchmarks != null);
			prefJavaEfficiencyMemRead.saveValueToDB(String.valueOf(javaEfficiencyMemRead) + " %", benchmarks != null);
			prefJavaEfficiencyMemWrite.saveValueToDB(String.valueOf(javaEfficiencyMemWrite) + " %", benchmarks != null);
			
			prefNativeDiskRead.saveValueToDB(String.valueOf(nativeDiskRead), (benchmarks != null) && (!benchmarks[11]));
			prefNativeDiskWrite.saveValueToDB(String.valueOf(nativeDiskWrite), (benchmarks != null) && (!benchmarks[12]));

			prefNativeIndex.saveValueToDB(String.valueOf(nativeIndex), benchmarks != null);
			prefJavaIndex.saveValueToDB(String.valueOf(javaIndex), benchmarks != null);
			prefIndex.saveValueToDB(String.valueOf(index), benchmarks != null);
			
			// Comparison rows change only after a full run; a custom run leaves them as they were.
			if (benchmarks == null) {
				if (haveServerResults) {
					// Each bar is scaled to the highest of the five server scores and this
					// device's score in the same category, so the top entry shows 100.
					int maxNative = 0;
					int maxJava = 0;
					int maxOverall = 0;
					int i;
					for (i = 0; i < 5; i++) {
						if (deviceScoresNative[i] > maxNative) maxNative = deviceScoresNative[i];
						if (deviceScoresJava[i] > maxJava) maxJava = deviceScoresJava[i];
						if (deviceScoresOverall[i] > maxOverall) maxOverall = deviceScoresOverall[i];
					}
					if (nativeIndex > maxNative) maxNative = nativeIndex;
					if (javaIndex > maxJava) maxJava = javaIndex;
					if (index > maxOverall) maxOverall = index;
					
					// j walks the server entries while i walks the six rows. This device goes into
					// the first row whose current server entry has a lower overall score, or into
					// row 5 if none does. For example with server scores 9000, 7000, 5000, 3000
					// and 1000 and an index of 6000, this device lands in row 2 and all five
					// server entries fill the other rows in order.
					int j = 0;
					boolean havepos = false;
					for (i = 0; i < 6; i++) {
						if ((!havepos) && ((i == 5) || (index > deviceScoresOverall[j]))) {
							havepos = true;
							prefScore[i].saveContentToDB(scoreString("Your device", nativeIndex, javaIndex, index),
														 scorePercentage(nativeIndex, maxNative),
														 scorePercentage(javaIndex, maxJava),
														 scorePercentage(index, maxOverall));
						} else {
							prefScore[i].saveContentToDB(scoreString(deviceNames[j], deviceScoresNative[j], deviceScoresJava[j], deviceScoresOverall[j]),
														 scorePercentage(deviceScoresNative[j], maxNative),
														 scorePercentage(deviceScoresJava[j], maxJava),
														 scorePercentage(deviceScoresOverall[j], maxOverall));
							j++;
						}
					}
				} else {
					// Without server results this device fills row 0 at 100 % and the other five
					// rows show N/A at 0.
					prefScore[0].saveContentToDB(scoreString("Your device", nativeIndex, javaIndex, index), 100, 100, 100);
					prefScore[1].saveContentToDB("N/A", 0, 0, 0);
					prefScore[2].saveContentToDB("N/A", 0, 0, 0);
					prefScore[3].saveContentToDB("N/A", 0, 0, 0);
					prefScore[4].saveContentToDB("N/A", 0, 0, 0);
					prefScore[5].saveContentToDB("N/A", 0, 0, 0);
				}
			}
			
			// Set during doInBackground from the server reply; it can only be true after a full
			// run.
			if (oldVersion) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(APP_TITLE_SHORT);
				builder.setMessage("The server reported your version of CF-Bench is too outdated " +
									"to accept your scores. Do you want to open Market to update " +
									"CF-Bench ?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("market://details?id=eu.chainfire.cfbench"));
						startActivity(i);
						// The activity finishes once the store page has been opened.
						finish();
					}
				});
				builder.setNegativeButton("No", null);
				// Any exception from show is swallowed, so onPostExecute still returns normally.
				try {
					builder.show();
				} catch (Exception e) {
				}
			}
		}
	}

}
