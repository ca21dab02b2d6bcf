/*
 * Lets one click through and then blocks others until Utiliry.isProcessing is cleared, either by
 * onModerateClick returning false or by a ModerateActivity focus change.
 */
package jp.co.calvadex.datalinepro.common.moderate;

import android.view.View;

import jp.co.calvadex.datalinepro.common.Utiliry;

public abstract class OnModerateClickListener implements View.OnClickListener {

	/**
	 * @return clicked
	 */
	public abstract boolean onModerateClick(View v);

	@Deprecated
	@Override
	public void onClick(View v) {
		if (!Utiliry.isProcessing) {
			Utiliry.isProcessing = true;
			// キャンセルされた場合はfalseを返却
			if (!onModerateClick(v)) {
				Utiliry.isProcessing = false;
			}
		}
	}
}
