/*
 * Static helpers for screen geometry and bitmap scaling. Screen sizes are read from the default
 * Display of the WindowManager: getAppUsableScreenSize gives the area left to the app,
 * getRealScreenSize gives the full panel, and the navigation-bar helpers work from the difference
 * between the two. getScreenSizeMode and the string helpers read the screen layout class from the
 * application context obtained through ApplicationCustom. The bitmap methods decode a stream,
 * shrink the longer side to a target size and re-encode the result in memory at quality 100.
 */
package ru.talvovan.saharprom.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.talvovan.saharprom.ApplicationCustom;

/**
 * Обработка графики
 */
public class GraphicUtils {
	public static final int IMG_MAX_SIZE_FOR_SEND = 1600;

	/**
	 * Ordered so that a larger value stands for a larger layout class; getScreenSizeMode returns
	 * one of these four.
	 */
	public static final int LOW_SCREEN_MODE = -1;
	public static final int MEDIUM_SCREEN_MODE = 0;
	public static final int HIGH_SCREEN_MODE = 1;
	public static final int EXTRA_HIGH_SCREEN_MODE = 2;

	/**
	 * Размер экрана без аппаратных кнопок
	 * @param ctx Контекст
	 */
	public static Point getAppUsableScreenSize(Context ctx) {
		WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();

		Point size = new Point();
		// getSize leaves out system decorations such as an on-screen navigation bar, so on such
		// devices the result is smaller than getRealScreenSize along one axis.
		defaultDisplay.getSize(size);
		return size;
	}

	// размер дисплея
	public static String getDisplaySizeAsStr() {
		// Returned unchanged when there is no application context or when measuring throws.
		String sRetval = "display size not available";
		Context ctx = ApplicationCustom.getAppContext();
		if ((ctx != null)) {
			try {
				Point size = getRealScreenSize(ctx);
				sRetval = String.format("display size x=%d y=%d", size.x, size.y);
			} catch (Exception e) {
				RVSLog.logExceptStackTrace(e);
			}
		}
		return sRetval;
	}

	public static String getScreenSizeAsStr() {
		String retval = "undefined screen";
		try {
			Context ctx = ApplicationCustom.getAppContext();
			if ((ctx != null)) {
				// Masking keeps only the size-class bits of screenLayout. Any value other than the
				// four cases, such as undefined, keeps the default text.
				int val = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
				switch (val) {
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
					retval = "small screen";
					break;
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					retval = "normal screen";
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					retval = "large screen";
					break;
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
					retval = "extra large screen";
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
		}

		return retval;
	}

	/**
	 * Размер физического экрана
	 */
	public static Point getRealScreenSize(Context ctx) {
		WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		Point size = new Point();

		// API 17 and later use getRealSize, and API 14 to 16 call getRawWidth and getRawHeight by
		// reflection. On older versions, or when reflection fails, the point stays (0, 0).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			defaultDisplay.getRealSize(size);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				@SuppressWarnings("rawtypes")
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				@SuppressWarnings("rawtypes")
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				size.x = (Integer) mGetRawW.invoke(defaultDisplay);
				size.y = (Integer) mGetRawH.invoke(defaultDisplay);
			} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			}
		}

		return size;
	}

	public static Point getDisplaySize(Activity activity) {
		// Stays (0, 0) when activity is null or reading the display throws, so callers get an
		// empty size rather than null.
		Point size = new Point(0, 0);
		if (activity != null) {
			try {
				Display display = activity.getWindowManager().getDefaultDisplay();
				display.getSize(size);
			} catch (Exception e) {
				RVSLog.logExceptStackTrace(e);
			}
		}
		return size;
	}

	/**
	 * Получить InputStream из bmp
	 */
    public static InputStream getStreamFromBitmap(Bitmap bmp, Bitmap.CompressFormat compressFormat) {
    	if (bmp == null) return null;

        // The whole bitmap is compressed into memory and the bytes are wrapped in a new stream.
        // Null is returned for a null bitmap or for any exception. Quality 100 has no effect for
        // lossless formats such as PNG.
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(compressFormat, 100, stream);
            return new ByteArrayInputStream(stream.toByteArray());
        } catch (Exception e) {
        	return null;
        }
    }

    public static Bitmap getResizedBmpFromStream(InputStream is, int targetSize, Bitmap.CompressFormat compressFormat) {
        if (is == null) return null;

        try {
            BufferedInputStream bis = new BufferedInputStream(is);
            Bitmap bmp = BitmapFactory.decodeStream(bis);
            int h = bmp.getHeight();
            int w = bmp.getWidth();

            // The image is only ever shrunk. The longer side is cut to targetSize and the other
            // side is scaled by the same ratio using integer division, e.g. 3200x2400 with target
            // 1600 gives h = 2400*1600/3200 = 1200 and w = 1600. A square image takes the else
            // branch. A targetSize of zero or less, or an image already within it, keeps its size.
            if (Math.max(h, w) > targetSize && targetSize > 0) {
	            if (w > h) {
	                h = h * targetSize / w;
	                w = targetSize;
	            } else {
	                w = w * targetSize / h;
	                h = targetSize;
	            }
            }
            // Runs even when no scaling was needed and then yields a same-size copy. A failed
            // decode makes decodeStream return null, so getHeight throws and the method returns
            // null.
            bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
            return bmp;

        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            return null;
        }
    }

    public static InputStream getResizedBmpStream(InputStream is, int targetSize, Bitmap.CompressFormat compressFormat) {
        if (is == null) return null;

        try {

            BufferedInputStream bis = new BufferedInputStream(is);
            Bitmap bmp = BitmapFactory.decodeStream(bis);

            int h = bmp.getHeight();
            int w = bmp.getWidth();

            // Same shrink rule and integer arithmetic as getResizedBmpFromStream.
            if (Math.max(h, w) > targetSize && targetSize > 0) {
	            if (w > h) {
	                h = h * targetSize / w;
	                w = targetSize;
	            } else {
	                w = w * targetSize / h;
	                h = targetSize;
	            }
            }

            bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(compressFormat, 100, stream);
            // The scaled bitmap is encoded at quality 100 in compressFormat, and the bytes are
            // returned as a new in-memory stream.
            return new ByteArrayInputStream(stream.toByteArray());

        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            // On any failure, including an image that cannot be decoded, the caller's own stream
            // object is returned instead of null.
            return is;
        }
    }

	/**
	 * Определяет текущий режим экрана по его размеру
	 * @return LOW_SCREEN_MODE / MEDIUM_SCREEN_MODE ...
	 */
	public static int getScreenSizeMode() {
		// Stays LOW_SCREEN_MODE when there is no application context or an exception is thrown.
		int nRetval = LOW_SCREEN_MODE;
		try {
			Context ctx = ApplicationCustom.getAppContext();
			if ((ctx != null)) {
				int val = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
				switch (val) {
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
					return LOW_SCREEN_MODE;
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					return MEDIUM_SCREEN_MODE;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					return HIGH_SCREEN_MODE;
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
					return EXTRA_HIGH_SCREEN_MODE;
				// Reached only when the layout class is none of the four, e.g. undefined. The real
				// screen size is then converted with FontController.getDPFromPixels and checked
				// against descending thresholds.
				default:
					// определяем самостоятельно
					Point realScreenSize = getRealScreenSize(ctx);

					float fx = FontController.getDPFromPixels(realScreenSize.x, ctx);
					float fy = FontController.getDPFromPixels(realScreenSize.y, ctx);

					float fMax = Math.max(fx, fy);
					float fMin = Math.min(fx, fy);

					// Both the longer and the shorter side must reach a tier. E.g. fx = 360 and fy
					// = 640 give fMax 640 and fMin 360: this fails the 640/480 tier on the shorter
					// side but passes 470/320, so the result is MEDIUM_SCREEN_MODE.
					if ((fMax >= 960) && (fMin >= 720)) {
						nRetval = EXTRA_HIGH_SCREEN_MODE;
					} else {
						if ((fMax >= 640) && (fMin >= 480)) {
							nRetval = HIGH_SCREEN_MODE;
						} else {
							if ((fMax >= 470) && (fMin >= 320)) {
								nRetval = MEDIUM_SCREEN_MODE;
							} else {
								nRetval = LOW_SCREEN_MODE;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
		}

		return nRetval;
	}

	public static Point getNavigationBarSize(Context ctx) {
		Point result = new Point(0, 0);

		Point usableSize = getAppUsableScreenSize(ctx);
		Point realScreenSize = getRealScreenSize(ctx);

		// A narrower usable width is taken as a side bar. Otherwise the height difference is used,
		// which is 0 when there is no bar, giving (real width, 0). E.g. real 1920x1080 and usable
		// 1794x1080 give (126, 1080).
		if (usableSize.x < realScreenSize.x) {
			// navigation bar на правой стороне
			result.x = realScreenSize.x - usableSize.x;
			result.y = realScreenSize.y;
		} else {
			// navigation bar на нижней стороне
			result.x = realScreenSize.x;
			result.y = realScreenSize.y - usableSize.y;
		}

		return result;
	}

	/*
	 * Высота и ширина navigation bar, навигационная панель может быть сбоку и
	 * внизу и ее нужно учитывать при построении/размещении элементов
	 */
	public static int[] getNavigationBarOffsets(Context context) {
		// Result layout: [0] is the width taken on the side, [1] the height taken at the bottom,
		// [2] the usable width. At most one of [0] and [1] is non-zero, e.g. real 1080x1920 and
		// usable 1080x1794 give {0, 126, 1080}.
		int[] retval = new int[3];

		Point usableSize = getAppUsableScreenSize(context);
		Point realScreenSize = getRealScreenSize(context);

		retval[2] = usableSize.x;
		if (usableSize.x < realScreenSize.x) {
			// navigation bar на правой стороне
			retval[0] = realScreenSize.x - usableSize.x;
			retval[1] = 0;
		} else {
			// navigation bar на нижней стороне (или его нет)
			retval[0] = 0;
			retval[1] = realScreenSize.y - usableSize.y;
		}
		return retval;
	}

	public static boolean displayHeightLessWidth(Activity activity) {
		Point p = GraphicUtils.getDisplaySize(activity);
		// True for a landscape-shaped window. A null activity gives (0, 0) and therefore false.
		return (p.y < p.x);
	}
}
