package jp.co.calvadex.datalinepro.car_inspection_certificate_reading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 読み取り枠ひとつの状態を表示する
 */
public final class ViewfinderView extends View {

  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
