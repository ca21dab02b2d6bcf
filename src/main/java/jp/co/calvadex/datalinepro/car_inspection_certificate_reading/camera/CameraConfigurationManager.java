/*
 * Chooses the camera preview size for the code scanner. initFromCameraParameters reads the screen
 * size and picks the nearest supported preview size; setDesiredCameraParameters then applies that
 * size and turns on auto focus where supported. The second call reads the size chosen by the
 * first, so the order matters, and both getters return null until the first has run.
 */
package jp.co.calvadex.datalinepro.car_inspection_certificate_reading.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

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

  /**
   * 画面の大きさを読み、プレビューの大きさを決める。
   * The preview is stretched over the whole screen, so the supported size nearest to the screen
   * (least |dw| + |dh|) is taken; none listed keeps the camera's current size.
   */
  void initFromCameraParameters(Camera camera) {
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    screenResolution = new Point();
    display.getSize(screenResolution);

    Camera.Parameters parameters = camera.getParameters();
    Camera.Size current = parameters.getPreviewSize();
    // Starts from the current size, which remains the choice when no supported sizes are listed.
    cameraResolution = new Point(current.width, current.height);
    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
    if (sizes != null) {
      int best = Integer.MAX_VALUE;
      for (Camera.Size size : sizes) {
        // For a 1080x1776 screen, 1280x720 gives 200 + 1056 = 1256 and 1920x1080 gives 840 + 696 =
        // 1536, so 1280x720 wins; width is compared with width, without rotation.
        int diff = Math.abs(size.width - screenResolution.x) + Math.abs(size.height - screenResolution.y);
        // A strict comparison keeps the first listed size when two sizes tie.
        if (diff < best) {
          best = diff;
          cameraResolution = new Point(size.width, size.height);
        }
      }
    }
  }

  /** プレビューの大きさと、あればオートフォーカスを設定する */
  void setDesiredCameraParameters(Camera camera) {
    Camera.Parameters parameters = camera.getParameters();
    parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
    List<String> focusModes = parameters.getSupportedFocusModes();
    if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    }
    // Nothing reaches the camera until this single setParameters call.
    camera.setParameters(parameters);
  }

  Point getCameraResolution() {
    return cameraResolution;
  }

  Point getScreenResolution() {
    return screenResolution;
  }
}
