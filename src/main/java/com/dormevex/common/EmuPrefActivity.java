/*
 * Builds the settings screen from R.xml.pref and wires its entries to other activities, to a
 * layout editor for each orientation and to a preset dialog. The fullscreen checkbox decides
 * whether the hide-navbar and clock/battery checkboxes can be used. The same rules are applied
 * once in onCreate from the stored state and again in the change listener on each toggle. The
 * preset dialog writes frame skip, pad animation and vibration length through their preference
 * objects, which store the new values.
 */
package com.dormevex.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dormevex.johngbalite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmuPrefActivity extends PreferenceActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.pref);
        
        Preference pref;
        
        // Each key looked up here must exist in R.xml.pref, because findPreference() returns null
        // for an unknown key and the next call would throw.
        pref = findPreference(getString(R.string.pref_key_input_gamepad_settings));
        pref.setIntent(new Intent(this,GamePadDeviceActivity.class));
        
        pref = findPreference(getString(R.string.pref_key_about));
        pref.setIntent(new Intent(this,AboutActivity.class));
       
        pref = findPreference(getString(R.string.pref_key_easy_settings));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showEasySetupDialog();
				return true;
			}
		});
               
        // 1 = portrait
        Preference.OnPreferenceClickListener portraitListener = new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				showEditLayoutActivity(1);
				return true;
			}
        };
        
        // Two entries share one listener, and both open the portrait editor.
        findPreference(getString(R.string.pref_key_input_edit_layout_portrait)).setOnPreferenceClickListener(portraitListener);
        findPreference(getString(R.string.pref_key_input_edit_layout_portrait2)).setOnPreferenceClickListener(portraitListener);
        // 0 = landscape
        Preference.OnPreferenceClickListener landscapeListener = new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				showEditLayoutActivity(0);
				return true;
			}
        };
        
        findPreference(getString(R.string.pref_key_input_edit_layout_landscape)).setOnPreferenceClickListener(landscapeListener);
        findPreference(getString(R.string.pref_key_input_edit_layout_landscape2)).setOnPreferenceClickListener(landscapeListener);
        
        pref = findPreference(getString(R.string.pref_key_other_apps));
        pref.setIntent(new Intent(Intent.ACTION_VIEW,Uri.parse(MARKET_URI)));
        
        final CheckBoxPreference hideNavBarPref = (CheckBoxPreference)findPreference(getString(R.string.pref_key_other_hide_navbar));
        final CheckBoxPreference clockBatteryPref = (CheckBoxPreference)findPreference(getString(R.string.pref_key_other_clock_battery));
        pref = findPreference(getString(R.string.pref_key_other_fullscreen));
        // The listener runs before the new value is stored, so it reads newValue rather than
        // isChecked(). Returning true accepts the change.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				boolean value = Boolean.valueOf(newValue.toString());
				if(value){
					hideNavBarPref.setEnabled(true);
					clockBatteryPref.setEnabled(true);
				}
				else{
					// Turning fullscreen off also unchecks both dependent options, so neither
					// stays on while greyed out.
					hideNavBarPref.setEnabled(false);
					hideNavBarPref.setChecked(false);
					clockBatteryPref.setEnabled(false);
					clockBatteryPref.setChecked(false);
				}
				// This runs after the fullscreen branch, so before KitKat the hide-navbar option
				// stays unchecked and disabled even when fullscreen is turned on.
				if(!EmuEnvironment.isKitkatOrLater()){
					hideNavBarPref.setChecked(false);
					hideNavBarPref.setEnabled(false);
				}
				return true;
			}
        });
        // The change listener only fires on later edits, so the stored fullscreen state is applied
        // here once when the screen opens.
        if(!((CheckBoxPreference)pref).isChecked()){
			hideNavBarPref.setChecked(false);
			hideNavBarPref.setEnabled(false);
			clockBatteryPref.setChecked(false);
			clockBatteryPref.setEnabled(false);
        }
        if (!EmuEnvironment.isKitkatOrLater()){
			hideNavBarPref.setChecked(false);
			hideNavBarPref.setEnabled(false);
	    }
	}
	
	/**
	 * The int extra "Orientation" carries the value chosen by the listeners above.
	 */
	private void showEditLayoutActivity(int orientation){
        Intent intent = new Intent(this,EditLayoutActivity.class);
        intent.putExtra("Orientation", orientation);
        startActivity(intent);
	}
	private void showEasySetupDialog(){
		ListView listView = new ListView(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(listView);
		builder.setTitle(R.string.title_easy_settings);
		builder.setNegativeButton(net.lingala.zip4j.R.string.status_bar_notification_info_overflow, null);
		// The dialog is shown before the list is filled. dlg is final so that the click handler
		// can dismiss it after applying a preset.
		final AlertDialog dlg = builder.show();

		List<Map<String,String>> listInfo = new ArrayList<Map<String,String>>();
		final int itemName[] = new int []{
				R.string.easy_settings_mode_name_high_quality,
				R.string.easy_settings_mode_name_powersave,
				R.string.easy_settings_mode_name_extreme_powersave
		};
		int itemSammary[] = new int []{
				R.string.easy_settings_mode_sammary_high_quality,
				R.string.easy_settings_mode_sammary_powersave,
				R.string.easy_settings_mode_sammary_extreme_powersave
		};
		// These arrays are indexed by the clicked position, in parallel with itemName, so all of
		// them must keep the same length and order. For example, position 2 gives a frame skip of
		// -2, animation off and a vibration length of 0.
		final int itemFrameSkip[] = new int[]{
				-1,-2,-2
		};
		final boolean itemFrameAnimation[] = new boolean[]{
			true,true,false
		};
		final int itemVibrateLength[] = new int[]{
			2,0,0
		};
		
		for(int i=0;i<itemName.length;i++){
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("name", getString(itemName[i]));
			map.put("sammary",getString(itemSammary[i]));
			listInfo.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, listInfo, android.R.layout.simple_list_item_2, 
				new String []{"name","sammary"}, 
				new int[]{android.R.id.text1,android.R.id.text2}
		);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				ListPreference prefFrameSkip = (ListPreference)findPreference(getString(R.string.pref_key_graphics_frame_skip));
				// ListPreference values are strings, so the number is converted to text, for
				// example "-2".
				prefFrameSkip.setValue(""+itemFrameSkip[position]);
				CheckBoxPreference prefAnimation = (CheckBoxPreference)findPreference(getString(R.string.pref_key_input_vpad_animation));
				prefAnimation.setChecked(itemFrameAnimation[position]);
				ListPreference prefVibrateLength = (ListPreference)findPreference(getString(R.string.pref_key_input_vpad_vibrate_length));
				prefVibrateLength.setValue(""+itemVibrateLength[position]);
				String msg = String.format(getString(R.string.msg_easy_settings_changed),getString(itemName[position]));
				Toast.makeText(EmuPrefActivity.this, msg, Toast.LENGTH_SHORT).show();
				dlg.dismiss();
			}
		});

		
	}
	private static final String MARKET_URI = "market://search?q=pub:Sample Publisher";
	
}
