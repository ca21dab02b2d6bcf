/*
 * Standard capture layout with five text fields and five square framing areas in a row. The first
 * three are joined into the sub string and the last two into the main string. Submission requires
 * 18 or 19 '/'-separated parts in the sub string and 6 in the main string. The frames are sized
 * from the screen width; frames one to three sit edge to edge, and a margin separates them from
 * frames four and five.
 */
package jp.co.calvadex.datalinepro.car_inspection_certificate_reading.capture;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.ViewfinderView;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.camera.CameraManager;

public class CaptureStandard extends CaptureBase {

	public CaptureStandard(Activity activity, List<TextView> textviews,
			List<ViewfinderView> viewfinderViews) {
		super(activity, textviews, viewfinderViews);
	}

	@Override
	public void setViewfinderViews() {
		viewfinderViews.add((ViewfinderView) activity.findViewById(R.id.viewfinder_view1));
		viewfinderViews.add((ViewfinderView) activity.findViewById(R.id.viewfinder_view2));
		viewfinderViews.add((ViewfinderView) activity.findViewById(R.id.viewfinder_view3));
		viewfinderViews.add((ViewfinderView) activity.findViewById(R.id.viewfinder_view4));
		viewfinderViews.add((ViewfinderView) activity.findViewById(R.id.viewfinder_view5));
	}

	@Override
	public void setTextViews() {
		textviews.add((TextView) activity.findViewById(R.id.text1));
		textviews.add((TextView) activity.findViewById(R.id.text2));
		textviews.add((TextView) activity.findViewById(R.id.text3));
		textviews.add((TextView) activity.findViewById(R.id.text4));
		textviews.add((TextView) activity.findViewById(R.id.text5));
	}

	@Override
	public String getInformationMain() {
		String value4 = ((TextView) activity.findViewById(R.id.text4)).getText().toString();
		String value5 = ((TextView) activity.findViewById(R.id.text5)).getText().toString();
		// The two texts are joined with no separator, so any '/' between their parts must come
		// from the texts themselves.
		return value4 + value5;
	}

	@Override
	public String getInformationSub() {
		String value1 = ((TextView) activity.findViewById(R.id.text1)).getText().toString();
		String value2 = ((TextView) activity.findViewById(R.id.text2)).getText().toString();
		String value3 = ((TextView) activity.findViewById(R.id.text3)).getText().toString();
		// Concatenation of text1, text2 and text3, which isSubmit then splits on '/'.
		return value1 + value2 + value3;
	}

	@Override
	public int getContentView() {
		return R.layout.car_registration_reading_standard;
	}

	/**
	 * 内容を送信可能かどうかを取得する
	 */
	@Override
	public boolean isSubmit() {
		// The sub string must give 18 or 19 parts and the main string exactly 6. String.split
		// drops trailing empty parts.
		String[] arrSub = getInformationSub().split("/");
		String[] arrMain = getInformationMain().split("/");
		if (arrSub.length == 19 || arrSub.length == 18){
			if(arrMain.length == 6){
				return true;
			}
		}
		return false;
	}

	@Override
	public List<Rect> getFramingRect() {
		Point screenResolution = CameraManager.get().getScreenResolution();

	    // The list is built only once, on the first call after the screen resolution is known, and
	    // cached after that.
	    if (screenResolution != null && framingRect == null) {
			framingRect = new ArrayList<Rect>();

			int width = (int) (screenResolution.x / 6.7);
			int height = screenResolution.y;
			// The margin is taken from the width before the square clamp below, so it stays 0.7 of
			// screen.x / 6.7 even when the height is smaller.
			int margin = (int) (width * 0.7);

			// 正方形のフレームにする
			if(width > height){
				width = height;
			}else{
				height = width;
			}
			// In the 1000x600 example, top = (600 - 149) / 2 = 225, and left starts at 149 / 2 =
			// 74.
			int top = (screenResolution.y - height) / 2;
			int left = width / 2;

			framingRect.add( new Rect(left , top , left + width , top + height));

			// Each frame starts where the previous one ends: frame two starts at 223 and frame
			// three at 372.
			left = width / 2 + width;
			framingRect.add( new Rect(left , top , left + width , top + height));

			left = width / 2 + width * 2;
			framingRect.add( new Rect(left , top , left + width , top + height));

			// The margin, (int)(149 * 0.7) = 104, opens a gap after frame three, so frame four
			// starts at 74 + 447 + 104 = 625.
			left = (width / 2 + width * 3) + margin;
			framingRect.add( new Rect(left , top , left + width , top + height));

			// Frame five starts at 774 and ends at 923.
			left = (width / 2 + width * 4) + margin;
			framingRect.add( new Rect(left , top , left + width , top + height));

		}

		return framingRect;
	}

}
