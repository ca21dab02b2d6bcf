package jp.co.calvadex.datalinepro.car_inspection_certificate_reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import jp.co.calvadex.datalinepro.R;

/**
 * 読み取り枠ひとつの状態を表示する。
 * The view fills the screen like the front view, so its frame is in screen pixels: a white
 * border while the frame's code is unread; once read, the frame is dimmed and the border green.
 */
public final class ViewfinderView extends View {

  private static final int READ_BORDER = 0xFF00C853;

  private final Paint paint = new Paint();
  private final int readColor;
  private Rect frame;
  private boolean read;

  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    readColor = getResources().getColor(R.color.result_view);
    paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
  }

  /** The framing rect this view marks. */
  public void setFrame(Rect frame) {
    this.frame = frame;
    invalidate();
  }

  /** Whether the frame's code has been read. */
  public void setRead(boolean read) {
    this.read = read;
    invalidate();
  }

  @Override
  public void onDraw(Canvas canvas) {
    if (frame == null) {
      return;
    }
    if (read) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(readColor);
      canvas.drawRect(frame, paint);
    }
    // the border inside the frame, so that touching frames keep their own borders
    float inset = paint.getStrokeWidth() / 2;
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(read ? READ_BORDER : Color.WHITE);
    canvas.drawRect(frame.left + inset, frame.top + inset, frame.right - inset, frame.bottom - inset, paint);
  }
}
