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

public class CopyrightFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_copyright, null);
        if (getAppContext() != null){
        	try (InputStream is = getAppContext().getAssets().open("lisence.txt")) {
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

	@Override
	public void onCurrentFragment() {

		// Resets the shared action bar from the previous screen's state and disables the drawer
		// indicator so the home button acts as back.
		ActionBar actionBar = getMainActivity().getActionBar();

		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		actionBar.setTitle(R.string.copyright);
		actionBar.setSubtitle(null);

		actionBar.setDisplayHomeAsUpEnabled(true);

		getMainActivity().setDrawerIndicatorEnabled(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}

}
