/*
 * Abstract overlay view that holds the paints, colours and state shared by the frame masks.
 * Subclasses draw the mask in onDraw using maskColor, or resultColor when resultBitmap is set.
 * They also draw rect with rectPaint when it is present. Colours come from app resources when the
 * view is built.
 */
package jp.co.calvadex.datalinepro.car_inspection_certificate_reading.front;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import jp.co.calvadex.datalinepro.R;

/**
 *カメラ画面上の隠蔽するフレーミング、画像処理の邪魔になる部分とかの領域を知らせるために描画する。
 * CameraManagerクラスを呼び出す。
 *
 */
public abstract class FrontViewBase extends View{

	protected final Paint paint;
	protected final Paint rectPaint;
	protected final int maskColor;
	protected final int resultColor;

	/**
	 * When this is non-null, subclasses fill the mask with resultColor instead of maskColor.
	 */
	protected Bitmap resultBitmap;
	/**
	 * Optional focus rectangle drawn with rectPaint; null means none is drawn.
	 */
	protected Rect rect;

	public FrontViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.paint = new Paint();
		this.rectPaint = new Paint();

		Resources resources = getResources();
		this.rectPaint.setColor(resources.getColor(R.color.focus_rect));
		this.maskColor = resources.getColor(R.color.viewfinder_mask);
		this.resultColor = resources.getColor(R.color.result_view);

	}

	@Override
	public abstract void onDraw(Canvas canvas);

	public void setRect(Rect rect){
		this.rect = rect;
		// Asks for a redraw so the new rectangle shows; passing null removes it on the next draw.
		invalidate();
	}
}
