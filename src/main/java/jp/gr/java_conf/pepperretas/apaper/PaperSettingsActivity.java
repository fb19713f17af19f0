/*
 * Shows the app's preference screen as a fragment and keeps the summary of each list and text
 * preference showing its current value. updateSummaries runs on every resume and on every
 * preference change. A change listener is registered only between onResume and onPause, and the
 * resume pass picks up values that changed while the fragment was paused.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;

public class PaperSettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
	{
        super.onCreate( savedInstanceState );
        
        // The settings fragment fills the whole content area in place of a layout file.
        getFragmentManager().beginTransaction()
        	.replace( android.R.id.content , new SettingsFragment() )
        	.commit();
    }
    public static class SettingsFragment extends PreferenceFragment
	{
    	@SuppressWarnings( "deprecation" )
		@Override
        public void onCreate( Bundle savedInstanceState )
		{
    		super.onCreate( savedInstanceState );
    		addPreferencesFromResource( 2131689475 );
    		
    		// 変更前の設定を反映させる
    		EditTextPreference userPaperName = ( EditTextPreference ) getPreferenceScreen().findPreference( getString( 2131493042 ) );
    		userPaperName.setSummary( userPaperName.getText() );
		}
    	
		@Override
		public void onPause()
		{
			super.onPause();
			// Unregistered on pause, so summaries are not updated while the fragment is not
			// visible.
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener( preferenceListener );
		}
		
		@Override
		public void onResume()
		{
			super.onResume();
			updateSummaries();
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener( preferenceListener );
		}
		
		private void updateSummaries()
		{
			// Walks every item the root adapter exposes and rewrites its summary; items that are
			// neither list nor text preferences are left alone.
			ListAdapter listadapter = getPreferenceScreen().getRootAdapter();
			for ( int i = 0; i < listadapter.getCount(); i++ )
			{
				Object item = listadapter.getItem( i );
				
				if ( item instanceof ListPreference ) 		// リスト項目の場合
				{
					ListPreference listPreference = ( ListPreference ) item;
					// getEntry is null when the stored value matches no entry, and the summary is
					// then empty.
					listPreference.setSummary( ( listPreference.getEntry() != null ) ? listPreference.getEntry() : "" );
				}
				else if ( item instanceof EditTextPreference )
				{
					EditTextPreference editTextPreference = ( EditTextPreference ) item;
					String key = editTextPreference.getKey();
					
					String text;
					if ( key.equals( getString( 2131493042 ) ) )
					{
						// An empty or unset value for these two keys shows a placeholder instead
						// of a blank summary.
						if ( editTextPreference.getText() == null || editTextPreference.getText().equals( "" ) )
							text = "<no name>";
						else
							text = editTextPreference.getText();
					}
					else if ( key.equals( getString( 2131493041 ) ) )
					{
						if ( editTextPreference.getText() == null || editTextPreference.getText().equals( "" ) )
							text = "<unsaved>";
						else
							text = editTextPreference.getText();
					}
					else
					{
						text = editTextPreference.getText();
					}
					
					editTextPreference.setSummary( text );
				}
			}
		}
		
		private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener
			= new SharedPreferences.OnSharedPreferenceChangeListener()
		{
			@Override
			public void onSharedPreferenceChanged( SharedPreferences sharedPreferences,
												   String key )
			{
				// Any key change refreshes every summary, not just the one that changed.
				updateSummaries();
			}
		};
	}
}
