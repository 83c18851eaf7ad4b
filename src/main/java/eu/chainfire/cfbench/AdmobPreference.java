package eu.chainfire.cfbench;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * Preference row whose bound layout gets an ad banner added to it.
 */
public class AdmobPreference extends Preference {
	private LinearLayout mLayout = null;
	
	public AdmobPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.admob_preference);
	}
	
	public AdmobPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.admob_preference);
    }

    public AdmobPreference(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	setLayoutResource(R.layout.admob_preference);
    }
    
    /**
     * Runs on each bind; the banner is built here because the layout container exists only once
     * the view is bound. A recycled view already holds its banner and keeps it.
     */
    @Override
    protected void onBindView(View view) {
    	super.onBindView(view);
    	
    	mLayout = (LinearLayout)view.findViewById(R.id.admob_preference_layout);
    	if (mLayout.getChildCount() > 0) return;
		
		// The preference must be created with an Activity context, since AdView takes an Activity;
		// any other context makes this cast throw ClassCastException.
		Activity activity = (Activity)this.getContext();        
        AdView adView = new AdView(activity, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        mLayout.addView(adView);
        AdRequest request = new AdRequest();
        adView.loadAd(request);
    }
}
