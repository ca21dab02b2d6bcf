/*
 * Draws the mask over the preview for the five-frame standard layout. It covers the area above and
 * below the row of framing rectangles and the horizontal gaps between and beside them, using the
 * rectangles from CameraManager. Any focus rectangle is drawn first. The mask uses the result
 * colour while a result bitmap is set, and the mask colour otherwise.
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
public class FrontStandardView extends FrontViewBase{

	public FrontStandardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		List<Rect> frames = CameraManager.get().getFramingRect();
		// Draws only when exactly five rectangles exist, matching CaptureStandard. Any other count
		// leaves the whole view undrawn.
		if (frames == null || frames.size() != 5){
			return;
		}
			Rect frame1 = frames.get(0);
			Rect frame2 = frames.get(1);
			Rect frame3 = frames.get(2);
			Rect frame4 = frames.get(3);
			Rect frame5 = frames.get(4);
			int width = canvas.getWidth();
			int height = canvas.getHeight();

			if (rect != null){
				canvas.drawRect(rect, rectPaint);
			}

			paint.setColor(resultBitmap != null ? resultColor : maskColor);
		    // Top band over the full width. The side and gap bands that follow assume all five
		    // frames share one top and bottom.
		    canvas.drawRect(0, 0, width, frame1.top, paint);
		    canvas.drawRect(0, frame1.top, frame1.left, frame1.bottom + 1, paint);
		    canvas.drawRect(frame1.right, frame2.top, frame2.left, frame2.bottom + 1, paint);
		    canvas.drawRect(frame2.right + 1, frame2.top, frame3.left, frame2.bottom + 1, paint);
		    // Gap between frame three and frame four. This is where CaptureStandard's margin
		    // leaves an open strip.
		    canvas.drawRect(frame3.right + 1, frame3.top, frame4.left, frame3.bottom + 1, paint);
		    canvas.drawRect(frame4.right + 1, frame4.top, frame5.left, frame4.bottom + 1, paint);
		    canvas.drawRect(frame5.right + 1, frame5.top, width, frame5.bottom + 1, paint);
		    // Bottom band starting just below the frames.
		    canvas.drawRect(0, frame1.bottom + 1, width, height, paint);
	}
}
