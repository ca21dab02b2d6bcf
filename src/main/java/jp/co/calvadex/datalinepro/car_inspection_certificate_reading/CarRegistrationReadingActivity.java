/*
 * Hosts certificate reading by launching a child activity and acting on the result code it
 * returns. The child starts in KB_STANDARD mode and is relaunched with a new KB value when it
 * asks; otherwise the outcome is forwarded to this activity's caller and the activity closes.
 */
package jp.co.calvadex.datalinepro.car_inspection_certificate_reading;

import android.content.Intent;
import android.os.Bundle;

import jp.co.calvadex.datalinepro.common.moderate.ModerateActivity;
import jp.co.calvadex.datalinepro.util.LogUtil;

/**
 * 車検証読みとりActivity
 *
 */
public class CarRegistrationReadingActivity extends ModerateActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Re-created with its state, the child it started is still there.
		if (savedInstanceState != null) {
			return;
		}

		Intent intent = new Intent(getApplicationContext(), CarRegistrationReadingChildActivity.class);
		intent.putExtra("KB", CarRegistrationReadingChildActivity.KB_STANDARD);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.d("devA", String.valueOf(resultCode));
		switch (resultCode) {
			// 子Activityを再起動
			case CarRegistrationReadingChildActivity.RESULT_SWITCH:
				Intent intent = new Intent(getApplicationContext(), CarRegistrationReadingChildActivity.class);
				// The child supplies the next KB value in its result intent, falling back to the
				// standard mode if absent.
				intent.putExtra("KB", data.getIntExtra("KB", CarRegistrationReadingChildActivity.KB_STANDARD));
				startActivityForResult(intent, 0);
				break;
				
			// The child's data is passed up unchanged.
			case RESULT_OK:
				setResult(RESULT_OK, data);
				finish();
				break;
				
			// Result code 20 is passed up without data.
			case 20:
				setResult(20);
				finish();
				break;

			// Any other code, including RESULT_CANCELED, finishes without setResult, so the caller
			// receives RESULT_CANCELED.
			default:
				finish();
				break;
		}
	}
}
