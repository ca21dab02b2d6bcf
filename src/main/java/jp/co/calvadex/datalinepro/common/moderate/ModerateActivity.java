/*
 * Base activity that clears the shared Utiliry.isProcessing flag whenever its window gains or
 * loses focus.
 */
package jp.co.calvadex.datalinepro.common.moderate;

import android.app.Activity;

import jp.co.calvadex.datalinepro.common.Utiliry;

/**
 * 二重タップ防止
 */
public class ModerateActivity extends Activity {

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Utiliry.isProcessing = false;
	}
}
