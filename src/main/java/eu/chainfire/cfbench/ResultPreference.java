/*
 * A list row that shows one benchmark result as a name and value pair and stores the value in
 * SharedPreferences under a key derived from the name. Values set before the row is bound are kept
 * in fields, and onBindView pushes them into the text views. Instance state carries both strings
 * across recreation.
 */
package eu.chainfire.cfbench;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

public class ResultPreference extends Preference {
	private TextView mTextName = null;
	private TextView mTextValue = null;
	private String mName = null;
	private String mValue = null;
	
	private SharedPreferences prefs = null;
	
	public ResultPreference(Context context, SharedPreferences prefs) {
		super(context);
		this.prefs = prefs;
		setLayoutResource(R.layout.result_preference);
	}

    @Override
    protected void onBindView(View view) {
    	super.onBindView(view);
        
        mTextName = (TextView)view.findViewById(R.id.result_preference_name);
        mTextValue = (TextView)view.findViewById(R.id.result_preference_value);
    	
    	setContent(mName, mValue);
    }
    
    public void setContent(String Name, String Value) {
    	setName(Name);    	
    	setValue(Value);
    }
    
    /**
     * Lowercases the name and replaces spaces with underscores, so "Disk Read" is stored as
     * "disk_read". A name must have been set first, since a null mName throws here.
     */
    private String dbFieldName() {
    	return mName.toLowerCase().replace(" ", "_");
    }
    
    /**
     * A missing key leaves the current value unchanged.
     */
    public void loadValueFromDB() {
    	if (prefs != null) {
	    	String dbValue = prefs.getString(dbFieldName(), null);
	    	if (dbValue != null) {
	    		setValue(dbValue);
	    	}
    	}   	
    }

    public void saveValueToDB(String value) {    	
    	saveValueToDB(value, false);    	
    }
    
    /**
     * With NA set, only the displayed value becomes "N/A" and nothing is written. Any earlier
     * stored value survives, and a later loadValueFromDB shows it again.
     */
    public void saveValueToDB(String value, boolean NA) {    	
    	if (NA) {
    		setValue("N/A");
    	} else {
    		if (prefs != null) {
    			prefs.edit().
    					putString(dbFieldName(), value).
    					commit();
    		}
    		setValue(value);
    	}
    }
     
    /**
     * Null names are ignored. Before binding only the field changes, and onBindView applies it
     * later.
     */
    public void setName(String name) {
    	if (name != null) {
    		mName = name;
    		if (mTextName != null) mTextName.setText(name);
    	}    	
    }
    
    public void setValue(String value) {
    	if (value!= null) {
    		mValue = value;
    		if (mTextValue != null) mTextValue.setText(value);
    	}    	
    }
    
    public String getName() {
    	return mName;
    }
    
    public String getValue() {
    	return mValue;
    } 
    
    @Override
    protected Parcelable onSaveInstanceState() {    	 
    	Parcelable superState = super.onSaveInstanceState();
        SavedState myState = new SavedState(superState);
        myState.mName = mName;
        myState.mValue = mValue;
        
        return myState;
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a state whose class is exactly SavedState is unpacked; any other state goes to the
        // superclass as it is.
        if (!state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState)state;
        super.onRestoreInstanceState(myState.getSuperState());
        mName = myState.mName;
        mValue = myState.mValue;
        // Requests a rebind, which is what pushes the restored strings into the text views.
        notifyChanged();
    }
    
    private static class SavedState extends BaseSavedState {
        String mName;
        String mValue;

        public SavedState(Parcel source) {
            super(source);
            // Fields are read in the order writeToParcel writes them; changing one order without
            // the other swaps name and value.
            mName = source.readString();
            mValue = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(mName);
            dest.writeString(mValue);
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
