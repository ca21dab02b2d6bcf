/*
 * Light capture layout with two text fields and two side-by-side square framing areas, each 100 dp
 * across and separated by 40 dp around the screen centre. text2 is the main recognised string and
 * text1 the sub string. Submission depends on how many '/'-separated parts each string holds.
 */
package jp.co.calvadex.datalinepro.car_inspection_certificate_reading.capture;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.ViewfinderView;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.camera.CameraManager;

public class CaptureLight extends CaptureBase {

	/**
	 * These sizes use the metrics set by the base constructor. That constructor runs before these
	 * initializers, so the metrics are already filled.
	 */
	private final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,100, metrics);
	private final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,100, metrics);
	private final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40, metrics);

	public CaptureLight(Activity activity , List<TextView> textviews, List<ViewfinderView> viewfinderViews) {
		super(activity,textviews,viewfinderViews);
	}

	@Override
	public void setViewfinderViews() {
		viewfinderViews.add((ViewfinderView) activity.findViewById(R.id.viewfinder_view1));
		viewfinderViews.add((ViewfinderView) activity.findViewById(R.id.viewfinder_view2));
	}

	@Override
	public int getContentView() {
		return R.layout.car_registration_reading_light;
	}

	@Override
	public void setTextViews() {
		textviews.add((TextView) activity.findViewById(R.id.text1));
		textviews.add((TextView) activity.findViewById(R.id.text2));
	}

	@Override
	public String getInformationMain() {
		return ((TextView) activity.findViewById(R.id.text2)).getText().toString();
	}

	@Override
	public String getInformationSub() {
		return ((TextView) activity.findViewById(R.id.text1)).getText().toString();
	}

	@Override
	public boolean isSubmit() {
		// Submittable only when text1 splits on '/' into 18 or 19 parts and text2 into exactly 7.
		// For example, "a/b/c/d/e/f/g" gives 7. String.split drops trailing empty parts, so a
		// trailing '/' does not add a part.
		String[] arrSub = getInformationSub().split("/");
		String[] arrMain = getInformationMain().split("/");
		if (arrSub.length == 19 || arrSub.length == 18){
			if(arrMain.length == 7){
				return true;
			}
		}
		return false;
	}

	@Override
	public List<Rect> getFramingRect() {
		Point screenResolution = CameraManager.get().getScreenResolution();
	    // The list is built once and then cached, so later calls return the same list. It stays
	    // null while the screen resolution is unknown.
	    if (screenResolution != null && framingRect == null) {

			framingRect = new ArrayList<Rect>();

			// Both frames share a vertically centred top. At a density of 1 on an 800x480 screen,
			// top = (480 - 100) / 2 = 190.
			int top = (screenResolution.y - height) / 2;
			// The first frame ends margin/2 left of centre: left = 400 - 100 - 20 = 280, which
			// gives the span 280..380.
			int left = (screenResolution.x / 2) - width - (margin / 2);
			framingRect.add( new Rect(
				left,
				top,
				left + width,
				top + height));
			// The second frame starts margin/2 right of centre: left = 400 + 20 = 420, which gives
			// the span 420..520. This leaves a 40 px gap across the centre.
			left = (screenResolution.x / 2) + (margin / 2);
			framingRect.add( new Rect(
				left,
				top,
				left + width,
				top + height));
		}

		return framingRect;
	}
}
