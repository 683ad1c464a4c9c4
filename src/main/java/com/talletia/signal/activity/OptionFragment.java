/*
 * Settings screen that binds two alert checkboxes to PreferenceStore flags and inserts four
 * OptionItemView rows into the inflated layout at fixed positions. It also asks the Umeng update
 * agent to check for a newer version without its own popup. The result sets hasNewVersion and the
 * new-version row's indicator, which UpdateClickListener later reads. The package-private fields
 * are shared with the separate listener classes in this package.
 */
package com.talletia.signal.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.talletia.signal.R;
import com.talletia.signal.component.OptionItemView;
import com.talletia.signal.log.Logger;
import com.talletia.signal.util.PreferenceStore;

public class OptionFragment extends Fragment{
	/**
	 * Set only by the one-argument constructor; the feedback, update and toast listeners read it.
	 */
	Context context;
	private static final String OPTION_TAG = "Option";

	private CheckBox signalLostCheck;
	private CheckBox signalRegetCheck;
	private OptionItemView newVersionItem;
	private OptionItemView feedbackItem;
	private OptionItemView licenseItem;
	private OptionItemView aboutItem;

	/**
	 * False until the update check returns; written by UpdateListener and read by
	 * UpdateClickListener.
	 */
	boolean hasNewVersion = false;
	LinearLayout optionsLayout;
	
	public OptionFragment(){
	
	}
	
    public OptionFragment(Context context) {  
	super();  
	this.context=context;
	Logger.info(OPTION_TAG, "FragmentOption");
	
    } 

    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
                             Bundle savedInstanceState) {  
        View view = inflater.inflate(R.layout.fragment_option, container, false);  
        bindCheckBoxes(view);
		bindItems(view);
		// With the automatic popup off, the check result reaches only UpdateListener, which
		// decides what the row shows.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UpdateListener());
		UmengUpdateAgent.update(getActivity());
        return view;  
    }  
    
	private void bindCheckBoxes(View view) {
		signalLostCheck = view.findViewById(R.id.option_signal_lost_value);
		signalRegetCheck = view.findViewById(R.id.option_signal_reget_value);
		// States are loaded before the listeners are attached, so these setChecked calls don't
		// write back to the preferences.
		signalLostCheck.setChecked(PreferenceStore.isSignalLostAlert());
		signalRegetCheck.setChecked(PreferenceStore.isSignalRecoveredAlert());
		signalLostCheck.setOnCheckedChangeListener(new SignalLostListener(this));
		signalRegetCheck.setOnCheckedChangeListener(new SignalRegetListener(this));
	}
	
	private void bindItems(View view) {
		optionsLayout = view.findViewById(R.id.option_layout);
		
		newVersionItem = new OptionItemView(view.getContext());
		newVersionItem.setTitle(getActivity().getResources().getString(R.string.options_new_version));
		newVersionItem.setIcon(R.drawable.option_new_version_tip);
		newVersionItem.setVisibilityOfInfo(View.GONE);
		// Indices count the children already in the layout plus rows added before, so order
		// matters: the feedback row's index 6 already counts this row at 4, and the about row is
		// simply appended at the end.
		optionsLayout.addView(newVersionItem, 4);
		newVersionItem.setOnClickListener(new UpdateClickListener(this));
		
		feedbackItem = new OptionItemView(view.getContext());
		feedbackItem.setTitle(getActivity().getResources().getString(R.string.options_question_feedback));
		feedbackItem.setIcon(R.drawable.speed_arrow);
		optionsLayout.addView(feedbackItem, 6);
		feedbackItem.setOnClickListener(new FeedbackClickListener(this));
		
		licenseItem = new OptionItemView(view.getContext());
		licenseItem.setTitle(getActivity().getResources().getString(R.string.options_license));
		licenseItem.setIcon(R.drawable.speed_arrow);
		optionsLayout.addView(licenseItem, 8);
		licenseItem.setOnClickListener(new DisclaimerClickListener(this));
		
		aboutItem = new OptionItemView(view.getContext());
		aboutItem.setTitle(getActivity().getResources().getString(R.string.options_about));
		aboutItem.setIcon(R.drawable.speed_arrow);
		optionsLayout.addView(aboutItem);
		aboutItem.setOnClickListener(new AboutClickListener(this));	
	}
	
	private class UpdateListener implements UmengUpdateListener {
		@Override
		public void onUpdateReturned(int updateStatus,
				UpdateResponse updateInfo) {
			switch (updateStatus) {
				// Only status 0 shows the new-version indicator; every other status hides it and
				// clears the flag.
				case 0: // has update
					hasNewVersion = true;
					newVersionItem.setVisibilityOfInfo(View.VISIBLE);
					break;
				case 1: // has no update
					hasNewVersion = false;
					newVersionItem.setVisibilityOfInfo(View.GONE);
					break;
				default:
					hasNewVersion = false;
					newVersionItem.setVisibilityOfInfo(View.GONE);
					break;
				}
		}
	}
    
}
