/*
 * Provides geometry and display helpers. distanceToRect places a point in one of eight regions
 * around a Rect and measures to the nearest corner with distance, or to an edge line with
 * lineDistance. The other methods read display size, read system bar heights from platform
 * dimension resources, and classify the device as tablet or large screen. Several of them cast the
 * Context to Activity, so they need an Activity.
 */
package jp.co.velralio.tamago.clicker.controller.support.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

public final class ScreenUtil {
  private static final String TAG = "b";

  private ScreenUtil() {}

  /**
   * ２点間の距離を算出します.
   * 
   * @param p1 PointA
   * @param p2 PointB
   * 
   * @return ２点間の長さ
   */
  private static double distance(Point p1, Point p2) {
    // Returns the Euclidean distance; a null second point gives 0. For example, (0,0) and (3,4)
    // give 9 + 16 = 25, so 5.0.
    if(p2 == null){
      return 0.0d;
    }
    double dx = Math.pow(p1.x - p2.x, 2);
    double dy = Math.pow(p1.y - p2.y, 2);
    return Math.sqrt((int) (dx + dy));
  }

  /**
   * 線分sからeを通る直線と点pとの垂直距離を算出します.
   * 
   * @param s 起点
   * @param e 終点
   * @param p 点
   * 
   * @return 距離
   */
  private static double lineDistance(Point s, Point e, Point p) {
    // Uses the cross product magnitude over the segment length, so s and e must differ. For
    // example, s(0,0), e(0,10), p(3,5) give |30 - 0| / 10 = 3.0.
    if(p == null){
      return 0.0d;
    }
    double d1 = Math.hypot(e.x - s.x, e.y - s.y);
    int d2 = (p.x - s.x) * (e.y - s.y);
    int d3 = (p.y - s.y) * (e.x - s.x);
    return Math.abs(d2 - d3) / d1;
  }

  /**
   * RECTと点の距離を算出します. <br>
   * 点が内包領域にある場合は距離は0となります. <br>
   * 
   * @param r 領域となるRECT
   * @param p 点
   * 
   * @return 距離
   */
  public static double distanceToRect(Rect r, Point p) {
    // Null arguments and contained points give 0. Rect.contains excludes right and bottom, so a
    // point with x == right is treated as outside and measured against the right edge, which gives
    // 0.
    double result = 0.0d;
    if (r != null && p != null && !r.contains(p.x, p.y)) {
      Point p1 = null;
      Point p2 = null;

      // Right column. For example, with r(0,0,10,10) and p(15,5), y lies within the rectangle's
      // height, so the right edge line is used and the distance is 5.
      if (p.x >= r.right) {
        if (p.y < r.top) {
          // 右上隅との距離
          p1 = new Point(r.right, r.top);
          return distance(p1, p);
        }
        if (p.y > r.bottom) {
          // 右下隅との距離
          p1 = new Point(r.right, r.bottom);
          return distance(p1, p);
        }
        // 右辺との距離
        p1 = new Point(r.right, r.top);
        p2 = new Point(r.right, r.bottom);
      } else if (p.x > r.left) {
        if (p.y <= r.top) {
          // 上辺との距離
          p1 = new Point(r.left, r.top);
          p2 = new Point(r.right, r.top);
        } else {
          // 下辺との距離
          p1 = new Point(r.left, r.bottom);
          p2 = new Point(r.right, r.bottom);
        }
      } else {
        if (p.y < r.top) {
          // 左上隅との距離
          p1 = new Point(r.left, r.top);
          return distance(p1, p);
        }
        if (p.y > r.bottom) {
          // 左下隅との距離
          p1 = new Point(r.left, r.bottom);
          return distance(p1, p);
        }
        // 左辺との距離
        p1 = new Point(r.left, r.top);
        p2 = new Point(r.left, r.bottom);
      }
      // Corner cases have already returned; only the edge cases reach this perpendicular
      // measurement.
      result = lineDistance(p1, p2, p);
    }

    return result;
  }

  @SuppressLint("NewApi")
  public static Point getDisplaySize(Context pContext) {
    // Null gives null, and a non-Activity context fails the cast. NoSuchMethodError is caught so
    // platforms without getSize fall back to the separate width and height getters.
    if (pContext == null) {
      return null;
    }

    Activity activity = (Activity) pContext;
    Display disp = activity.getWindowManager().getDefaultDisplay();
    Point point = new Point();
    try {
      disp.getSize(point);
    } catch (NoSuchMethodError e) {
      // getSizeが使用できない場合は幅と高さを個別に取得する
      point.x = disp.getWidth();
      point.y = disp.getHeight();
    }
    return point;
  }

  public static int getStatusBarHeight(Context pContext) {
    if (pContext == null) {
      return 0;
    }
    int result = 0;
    Activity activity = (Activity) pContext;
    // Looks up the platform's status_bar_height dimension; if no such resource exists, the result
    // is 0.
    int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = activity.getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  /**
   * 画面全体（ステータスバー・ナビゲーションバーを含む）のサイズを返します.
   */
  public static Point getScreenSize(Context pContext) {
    Point point = new Point();
    ((Activity) pContext).getWindowManager().getDefaultDisplay().getRealSize(point);
    return point;
  }

  public static int getNavigationBarHeight(Context pContext) {
    if (pContext == null) {
      return 0;
    }
    int result = 0;
    // Needs only the Context's resources, not an Activity. The result is 0 when the platform has
    // no such dimension.
    int resourceId = pContext.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = pContext.getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  public static boolean isTablet(Context pContext) {
    // True only when the app's integer resource equals exactly 600.
    int minDisplayWidth = pContext.getResources().getInteger(ResourceHelper.getResourceId(pContext, "zclicker_display_min_width", ResourceType.INTEGER));
    return minDisplayWidth == 600;
  }

  /**
   * For non-tablets the diagonal in inches decides, and above 5.0 counts as large; tablets always
   * get false. For example, 1080×1920 at 480 dpi gives sqrt(2.25² + 4²) ≈ 4.59, which is false.
   */
  public static boolean isLargeScreen(Context pContext) {
    try {
      if (!isTablet(pContext)) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) pContext).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        //デバイスの幅(pixels) / 幅(1inchのpixels)+ デバイスの高さ(pixels) / 高さ(1inchのpixels)
        double screenInches = Math.sqrt(
            Math.pow(metrics.widthPixels / metrics.xdpi, 2)
            + Math.pow(metrics.heightPixels / metrics.ydpi, 2)
            );
        String.format("Device Screen Inches: %f", screenInches);
        if (screenInches > 5.0) {
          return true;
        }
      }
    } catch (Exception e) {
      String.format("Unable to get device screen inches; using device DPI for checking if device is a phablet.");
      if (!isTablet(pContext)) {
        double widthDpi = pContext.getResources().getDisplayMetrics().xdpi;
        String.format("Device Width DPI: %f", widthDpi);
        if (widthDpi >= 480) {
          return true;
        }
      }
    }
    return false;
  }
}
