/*
 * Shared base for each capture layout. Subclasses supply the layout resource, fill the text view
 * and viewfinder lists, build the framing rectangles, read the recognised strings and decide
 * whether they can be submitted. The constructor stores the activity and the caller's lists,
 * passes itself to the shared CameraManager instance, and reads the display metrics.
 */
package jp.co.calvadex.datalinepro.car_inspection_certificate_reading.capture;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.util.List;

import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.CarRegistrationReadingChildActivity;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.ViewfinderView;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.camera.CameraManager;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.front.FrontViewBase;

/**
 * 撮像形式ごとのレイアウト、テキストビュー、ビューファインダー、認識フレーム領域の差異を吸収する抽象クラス。
 * CameraManagerクラスを呼び出す。
 *
 */
public abstract class CaptureBase {

	protected Activity activity;
	/**
	 * Stays null until a subclass's getFramingRect builds it. isCheck reads it directly, so
	 * getFramingRect must have run first.
	 */
	protected List<Rect> framingRect;
	protected List<TextView> textviews;
	protected List<ViewfinderView> viewfinderViews;
	protected DisplayMetrics metrics;

	public CaptureBase(Activity activity , List<TextView> textviews , List<ViewfinderView> viewfinderViews){
		this.activity = activity;
		this.textviews = textviews;
		this.viewfinderViews= viewfinderViews;
		CameraManager.get().set(this);
		metrics = new DisplayMetrics();
	    // Filled before the constructor returns, and subclass field initializers run after it.
	    // This means subclasses can convert dp values with these metrics in their field
	    // declarations, as CaptureLight does.
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}

	/**
	 * 各自クラスでレイアウトから内容を取得したいので内容を追加する
	 */
	public abstract void setTextViews();

	public abstract void setViewfinderViews();

	public abstract int getContentView();

	public abstract List<Rect> getFramingRect();

	/**
	 * 主な文字認識の対象の文字列を取得する
	 * @return String　主な文字認識の対象の文字列
	 */
	public abstract String getInformationMain();

	/**
	 * 主な文字認識の対象以外の文字列を取得する
	 * @return String　主な文字認識の対象以外の文字列
	 */
	public abstract String getInformationSub();

	/**
	 * 現在の内容から送信可能かどうか返す
	 */
	public abstract boolean isSubmit();

	/**
	 * フロントタッチリスナーを設定する
	 * @param listener
	 */
	public void initialization(CarRegistrationReadingChildActivity.FrontOnTouchListener listener){
		// The current layout must hold a FrontViewBase with the id front, or the cast fails.
		FrontViewBase frontView = (FrontViewBase) activity.findViewById(R.id.front);
		frontView.setOnTouchListener(listener);
	}

    public boolean  isCheck(int index){
    	// True when index falls within the built rectangles. For example, with two rectangles,
    	// index 1 gives true and index 2 gives false.
    	if(framingRect.size() > index){
    		return true;
    	}
    	return false;
    }
}
