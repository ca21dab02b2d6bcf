/*
 * Draws the mask over the preview for the two-frame light layout, covering everything outside the
 * framing rectangles it gets from CameraManager. The optional focus rectangle is drawn first, and
 * the mask is drawn over it. The mask colour switches to the result colour while a result bitmap
 * is set.
 */
package jp.co.calvadex.datalinepro.car_inspection_certificate_reading.front;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.util.List;

import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.camera.CameraManager;

/**
 *カメラ画面上の隠蔽するフレーミング、画像処理の邪魔になる部分とかの領域を知らせるために描画する。
 * CameraManagerクラスを呼び出す。
 *
 */
public class FrontLightView extends FrontViewBase{

	public FrontLightView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		List<Rect> frames = CameraManager.get().getFramingRect();
		// Nothing is drawn until CameraManager can supply frames. After that, at least two
		// rectangles are needed.
		if (frames == null){
			return;
		}
			Rect frame1 = frames.get(0);
			Rect frame2 = frames.get(1);
			int width = canvas.getWidth();
			int height = canvas.getHeight();

			if (rect != null){
				// Drawn before the mask, so any part of the focus rectangle outside the frames
				// ends up covered.
				canvas.drawRect(rect, rectPaint);
			}

			paint.setColor(resultBitmap != null ? resultColor : maskColor);
		    // Band above both frames. The bands below assume both frames share the same top and
		    // bottom, as CaptureLight builds them.
		    canvas.drawRect(0, 0, width, frame1.top, paint);
		    //１
		    canvas.drawRect(0, frame1.top, frame1.left, frame1.bottom + 1, paint);
		    //間
		    canvas.drawRect(frame1.right, frame2.top, frame2.left, frame2.bottom + 1, paint);
		    //２
		    canvas.drawRect(frame2.right + 1, frame2.top, width, frame2.bottom + 1, paint);

		    // Band below the frames; the +1 offsets match those of the side bands.
		    canvas.drawRect(0, frame1.bottom + 1, width, height, paint);
	}
}
