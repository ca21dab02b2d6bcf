package jp.co.calvadex.datalinepro.car_inspection_certificate_reading;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

/**
 * 車検証の二次元コードをカメラで読み取る
 */
public class CarRegistrationReadingChildActivity extends Activity {

	/** 読み取り枠に触れた時 */
	public class FrontOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	}
}
