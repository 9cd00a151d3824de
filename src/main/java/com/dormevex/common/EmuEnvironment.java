/*
 * Static helpers that report what the running Android device offers: API-level checks, tablet and
 * touchscreen tests, navigation-bar presence and size, total memory, a tall-aspect display test,
 * and a directory listing with a fallback at the filesystem root. The class keeps no fields, so
 * its methods can be called in any order, and each one reads the platform again on every call.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.io.FileFilter;

public class EmuEnvironment
{
    /**
     * Below HONEYCOMB the result is false; from HONEYCOMB up to just below ICE_CREAM_SANDWICH it
     * stays true with no size check; from ICE_CREAM_SANDWICH on, it is true only when
     * smallestScreenWidthDp is at least 600, so 599 gives false and 600 gives true.
     */
    public static boolean isTablet(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            result = false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
                result = false;
            }
        }
        return result;
    }

    public static boolean isHoneycombOrLater()               { return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB); }
    public static boolean isIceCreamSandwichOrLater()        { return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH); }
    public static boolean isJellyBeanOrLater()               { return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN); }
    public static boolean isKitkatOrLater()                  { return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT); }
    public static boolean isMarshmallowOrLater()             { return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M); }
    public static boolean isNougatOrLater()                  { return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N); }
    public static boolean isNougat1OrLater()                 { return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1); }
    public static boolean isOreoOrLater()                    { return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O); }

    /**
     * The root path returned here is the case that listFiles handles specially, because its
     * getParent() is null.
     */
    public static String getDefaultRomDir()                  {
        return "/";
    }

    public static boolean isExistTouchScreen(Context ctx)
    {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    // Android ver4以降
    // 広告サポート可能
    public static boolean isAdSupportedPlatform(Context ctx)
    {
        // Both conditions must hold, so a JELLY_BEAN device that has no touchscreen is reported as
        // unsupported.
        return isJellyBeanOrLater() && isExistTouchScreen(ctx);
    }

    // navigationBarが存在するか?
    public static boolean hasNavigationBar( Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            return false;
        // getRealMetrics only exists from JELLY_BEAN_MR1, so the API levels between HONEYCOMB and
        // that release are assumed to have a bar without measuring.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return true;

        Point screen_point = new Point();
        Point real_point = new Point();
        DisplayMetrics dm = new DisplayMetrics();
        Display display;

        // navigation bar無しのサイズを取得
        display = activity.getWindowManager().getDefaultDisplay();
        // The real metrics include the area taken by system bars, while getSize below excludes it.
        display.getRealMetrics(dm);
        real_point.x = dm.widthPixels;
        real_point.y = dm.heightPixels;
        // navigation barありのサイズを取得
        display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(screen_point);

        // Any difference on either axis counts as a bar, e.g. real 1080x1920 against usable
        // 1080x1794 gives true.
        return (real_point.x != screen_point.x) || (real_point.y != screen_point.y);
    }

    // 右側にnavigationBarが存在するか?
    public static boolean hasRightNavigationBar( Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return false;

        Point screen_point = new Point();
        Point real_point = new Point();
        DisplayMetrics dm = new DisplayMetrics();
        Display display;

        // navigation bar無しのサイズを取得
        display = activity.getWindowManager().getDefaultDisplay();
        display.getRealMetrics(dm);
        real_point.x = dm.widthPixels;
        real_point.y = dm.heightPixels;
        // navigation barありのサイズを取得
        display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(screen_point);

        // The combined condition reduces to a width difference alone: real 1920x1080 against
        // usable 1794x1080 gives true, while 1080x1920 against 1080x1794 gives false.
        return ((real_point.x != screen_point.x) || (real_point.y != screen_point.y)) &&
                (real_point.x != screen_point.x);
    }

    public static int getNavigationBarHeight(Context context)
    {
        int result = 0;
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the framework has no such dimension, so the result stays 0
        // in that case rather than failing.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getNavigationBarWidth(Context context)
    {
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }


    public static long getTotalMemorySize(Context context)
    {
        // MemoryInfo.totalMem is only available from JELLY_BEAN, so callers must treat -1 as an
        // unknown size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return -1;
        }

        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager activityManger = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManger.getMemoryInfo(info);

        // The value is in bytes.
        return info.totalMem;
    }

    // 角が丸い環境か?(縦横比が2以上)
    public static boolean hasRoundedCornersDisplay(Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display dsp = dm.getDisplay(Display.DEFAULT_DISPLAY);
            Point pt = new Point();
            dsp.getRealSize(pt);
            // The longer side is divided by the shorter one, so orientation does not matter:
            // 2160x1080 gives 2.0 and true, while 1920x1080 gives about 1.78 and false.
            float disp1 = (pt.y > pt.x) ? pt.y : pt.x;
            float disp2 = (pt.y > pt.x) ? pt.x : pt.y;
            float ratio = disp1 / disp2;
            result = (ratio >= 2.0f);
        }
        return result;
    }

    private static File[] listFilesInternal(File file, FileFilter filter)
    {
        // A null filter lists every entry; either call returns null when the directory cannot be
        // read.
        return (filter == null) ? file.listFiles() : file.listFiles(filter);
    }
    // ルートディレクトリが読めない場合は代替のパスを返す
    public static File[] listFiles(File file, FileFilter filter)
    {
        File[] tempFiles;
        // A null parent means the path is a filesystem root; only there are exceptions swallowed
        // and a null listing replaced by two fixed paths, so a non-root directory can still return
        // null or throw to the caller.
        if (file.getParent() == null) {
            tempFiles = null;
            try {
                tempFiles = listFilesInternal(file, filter);
            } catch (Exception e) {
            }
            // 読めなかった場合の代替ファイルリスト
            if (tempFiles == null) {
                File[] files = new File[2];
                files[0] = new File("/sdcard");     // 恐らくintenal storage
                files[1] = new File("/storage");    // 恐らくSDCARD
                tempFiles = files;
            }
        } else {
            tempFiles = listFilesInternal(file, filter);
        }
        return tempFiles;
    }
}
