/*
 * A list row that shows a device name and three scores (native, Java, overall) as horizontal bars.
 * It stores them in SharedPreferences under keys that include the row's index, so several rows can
 * be kept side by side. Each bar is a pair of LinearLayout views given zero width and weights
 * equal to the score and to 100 minus the score. Values set before binding are held in fields and
 * applied in onBindView, and instance state saves them across recreation.
 */
package eu.chainfire.cfbench;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ScorePreference extends Preference {
	private TextView mDeviceView = null;
	private LinearLayout mScoreNativeView = null;
	private LinearLayout mScoreNativeViewCounter = null;
	private LinearLayout mScoreJavaView = null;
	private LinearLayout mScoreJavaViewCounter = null;
	private LinearLayout mScoreOverallView = null;
	private LinearLayout mScoreOverallViewCounter = null;
	private String mDevice = null;
	private Integer mScoreNative = null;
	private Integer mScoreJava = null;
	private Integer mScoreOverall = null;
	/**
	 * Kept to convert the bar height from dp to pixels in setScores.
	 */
	private Context ctx = null;
	/**
	 * Separates this row's stored keys from other rows'; see dbFieldName.
	 */
	private int idx = 0;
	private SharedPreferences prefs = null;
	
	public ScorePreference(Context context, SharedPreferences prefs, int index) {
		super(context);
		ctx = context;
		idx = index;
		this.prefs = prefs;
		setLayoutResource(R.layout.score_preference);
	}

    @Override
    protected void onBindView(View view) {
    	super.onBindView(view);
    	
    	mDeviceView = (TextView)view.findViewById(R.id.score_preference_device);
    	mScoreNativeView = (LinearLayout)view.findViewById(R.id.score_preference_native);
    	mScoreNativeViewCounter = (LinearLayout)view.findViewById(R.id.score_preference_native_counter);
    	mScoreJavaView = (LinearLayout)view.findViewById(R.id.score_preference_java);
    	mScoreJavaViewCounter = (LinearLayout)view.findViewById(R.id.score_preference_java_counter);
    	mScoreOverallView = (LinearLayout)view.findViewById(R.id.score_preference_overall);
    	mScoreOverallViewCounter = (LinearLayout)view.findViewById(R.id.score_preference_overall_counter);
    	
		// Before any content is set these are null, and both setters ignore nulls, so the layout
		// keeps its own values.
		setContent(mDevice, mScoreNative, mScoreJava, mScoreOverall);
    }
    
    /**
     * Example: index 2 with "native" gives "score_pref_2_native".
     */
    private String dbFieldName(String ext) {
    	return "score_pref_" + idx + "_" + ext;
    }
    
    /**
     * -1 marks a missing int key. The row changes only when the title and all three scores are
     * present, so a partly stored entry, or a stored score of -1, leaves it as it was.
     */
    public void loadValueFromDB() {
    	if (prefs != null) {
	    	String dbDevice = prefs.getString(dbFieldName("title"), null);
	    	int dbScoreNative = prefs.getInt(dbFieldName("native"), -1);
	    	int dbScoreJava = prefs.getInt(dbFieldName("java"), -1);
	    	int dbScoreOverall = prefs.getInt(dbFieldName("overall"), -1);
	    	if ((dbDevice != null) && (dbScoreNative != -1) && (dbScoreJava != -1) && (dbScoreOverall != -1)) {	    		
	    		setContent(dbDevice, dbScoreNative, dbScoreJava, dbScoreOverall);
	    	}
    	}   	
    }
    
    /**
     * putInt unboxes the scores, so each must be non-null whenever prefs is set. The display is
     * updated even when there is no prefs.
     */
    public void saveContentToDB(String device, Integer sn, Integer sj, Integer so) {    	
    	if (prefs != null) {
    		prefs.edit().
    				putString(dbFieldName("title"), device).
    				putInt(dbFieldName("native"), sn).
    				putInt(dbFieldName("java"), sj).
    				putInt(dbFieldName("overall"), so).
    				commit();
    	}
    	setContent(device, sn, sj, so);
    }
    
    /**
     * Forces a rebind, which applies the held values to the views again.
     */
    public void update() {
    	notifyChanged();
    }
    
    public void setContent(String device, Integer Native, Integer Java, Integer Overall) {
    	setDevice(device);
    	setScores(Native, Java, Overall);
    }
     
    public void setDevice(String device) {
    	if (device != null) {
    		mDevice = device;
    		if (mDeviceView != null) mDeviceView.setText(mDevice);
    	}    	
    }
    
    /**
     * All three scores must be non-null or the call does nothing, so a single null keeps every
     * previous score.
     */
    public void setScores(Integer Native, Integer Java, Integer Overall) {
    	if ( (Native != null) && (Java != null) && (Overall != null)) {    	
    		mScoreNative = Native;
    		mScoreJava = Java;
    		mScoreOverall = Overall;
    		
    		float baseDp = 4F;
    		// 4 dp in pixels; at a display density of 2.0 the bars are 8 px tall.
    		int basePx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseDp, ctx.getResources().getDisplayMetrics());
    		
    		// Only the filled view is null-checked; its counter view, found in the same
    		// onBindView, is assumed present too. Example: a score of 75 gives weights 75 and 25,
    		// so the filled part takes 75 of 100 weight units. The weights assume scores from 0 to
    		// 100.
    		if (mScoreNativeView != null) {
    			mScoreNativeView.setLayoutParams(new LinearLayout.LayoutParams(0, basePx, Native.intValue()));
    			mScoreNativeViewCounter.setLayoutParams(new LinearLayout.LayoutParams(0, basePx, 100 - Native.intValue()));
    		}
    		if (mScoreJavaView != null) {
    			mScoreJavaView.setLayoutParams(new LinearLayout.LayoutParams(0, basePx, Java.intValue()));
    			mScoreJavaViewCounter.setLayoutParams(new LinearLayout.LayoutParams(0, basePx, 100 - Java.intValue()));
    		}
    		if (mScoreOverallView != null) {
    			mScoreOverallView.setLayoutParams(new LinearLayout.LayoutParams(0, basePx, Overall.intValue()));
    			mScoreOverallViewCounter.setLayoutParams(new LinearLayout.LayoutParams(0, basePx, 100 - Overall.intValue()));
    		}
    	}    	
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {    	 
    	Parcelable superState = super.onSaveInstanceState();
        SavedState myState = new SavedState(superState);
        myState.mDevice = mDevice;
        myState.mScoreNative = mScoreNative;
        myState.mScoreJava = mScoreJava;
        myState.mScoreOverall = mScoreOverall;
        
        return myState;
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState is unpacked. notifyChanged then rebinds so the restored values
        // reach the views.
        if (!state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState)state;
        super.onRestoreInstanceState(myState.getSuperState());
        mDevice = myState.mDevice;
        mScoreNative = myState.mScoreNative;
        mScoreJava = myState.mScoreJava;
        mScoreOverall = myState.mScoreOverall;
        notifyChanged();
    }
    
    /**
     * Scores are held as Integer here, so scores that were never set are restored as null.
     */
    private static class SavedState extends BaseSavedState {
        String mDevice;
        Integer mScoreNative;
        Integer mScoreJava;
        Integer mScoreOverall;

        public SavedState(Parcel source) {
            super(source);
            mDevice = source.readString();
            // Read in the order writeToParcel writes them.
            mScoreNative = (Integer)source.readValue(null);
            mScoreJava = (Integer)source.readValue(null);
            mScoreOverall = (Integer)source.readValue(null);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(mDevice);
            dest.writeValue(mScoreNative);
            dest.writeValue(mScoreJava);
            dest.writeValue(mScoreOverall);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
