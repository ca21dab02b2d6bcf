/*
 * Shows the terms-of-use screen. onCreateView loads a bundled asset text into the layout's text
 * view, and onCurrentFragment sets the action bar title with an up arrow each time the screen
 * comes forward.
 */
package jp.co.calvadex.datalinepro.fragment.config;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;

import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.fragment.BaseFragment;

public class ConsentFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// 本文をセット
		View view = inflater.inflate(R.layout.fragment_consent, null);
		if (getAppContext() != null){
			try (InputStream is = getAppContext().getAssets().open("consent_proto.txt")) {
				// The buffer is sized from available() and filled with one read, then decoded with
				// the platform default charset; any error leaves the text view as the layout
				// defines it.
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				((TextView)view.findViewById(R.id.tv_text)).setText(new String(buffer));
			} catch (Throwable t) {
			}
		}

		return view;
	}

	//Fragment will be shown.
	@Override
	public void onCurrentFragment() {

		ActionBar actionBar = getMainActivity().getActionBar();

		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		actionBar.setTitle(R.string.term_of_use);
		actionBar.setSubtitle(null);

		actionBar.setDisplayHomeAsUpEnabled(true);

		getMainActivity().setDrawerIndicatorEnabled(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears menu items contributed by other screens.
		menu.clear();
	}
}
