package jp.co.calvadex.datalinepro.car_inspection_certificate_reading.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.WindowManager;

/**
 * 画面とカメラプレビューの解像度を扱う
 */
final class CameraConfigurationManager {

  private final Context context;
  private Point screenResolution;
  private Point cameraResolution;

  CameraConfigurationManager(Context context) {
    this.context = context;
  }

  /** 画面の大きさを読み、プレビューの大きさを決める */
  void initFromCameraParameters(Camera camera) {
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    screenResolution = new Point();
    display.getSize(screenResolution);
    Camera.Size size = camera.getParameters().getPreviewSize();
    cameraResolution = size == null ? new Point(screenResolution) : new Point(size.width, size.height);
  }

  Point getCameraResolution() {
    return cameraResolution;
  }

  Point getScreenResolution() {
    return screenResolution;
  }
}
