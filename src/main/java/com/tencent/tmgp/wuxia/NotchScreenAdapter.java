/*
 * Detects whether the device screen has a notch (cutout) and, when it does, lets the game window
 * draw into the cutout area along the short edges. Detection has two routes: on Android P and
 * later, CheckNotchScreenAboveAPI28 reads the system DisplayCutout once the decor view attaches;
 * otherwise isNotchScreen runs per-brand checks, matched from Build fields, through reflection,
 * system features or a framework resource. The result is cached in a static tri-state flag shared
 * by both routes. SetContext and SetActivity must be called first, since the Oppo and Samsung
 * checks read the context and the cutout-mode change reads the stored activity.
 */
package com.tencent.tmgp.wuxia;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 用于全面屏notch（刘海屏）适配
 */
public class NotchScreenAdapter
{
    public static final String TAG = "NotchScreenAdapter";
    /**
     * Tri-state cache: -1 not yet checked, 0 no notch, 1 notch; once set to 0 or 1 the brand
     * checks are not run again.
     */
    private static int mIsNotchScreen = -1;
    /**
     * Set from the first bounding rect's left-to-right extent, e.g. left 400 and right 680 give
     * 280; abs keeps it positive whichever way the subtraction runs.
     */
    private static int mNotchHeightAPI28 = -1;
    private static int mNotchScreenAreaHeight = -1;
    private static Context mContext;
    private static Activity mActivity;

    public static void SetContext(Context actContext)
    {
        mContext = actContext;
    }
    public static void SetActivity(Activity actAct)
    {
        mActivity = actAct;
    }

    public static void CheckNotchScreenAboveAPI28(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            // Registration is skipped only when a notch is already confirmed; a cached 0 still
            // lets the system cutout data override it.
            if (mIsNotchScreen != 1)
            {
                try {
                    // 检查api28以上是否有刘海机型，通过android自带的接口判断
                    activity.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            DisplayCutout cutout = v.getRootWindowInsets().getDisplayCutout();
                            if(cutout == null) return;

                            List<Rect> rects = cutout.getBoundingRects();
                            if(rects!=null && rects.size() > 0){
                                // Marking the cache here means the isNotchScreen call inside
                                // setCutoutDisplayModeShortEdges returns true without running the
                                // brand checks; with an empty rect list and a cache of -1, those
                                // brand checks run instead.
                                mIsNotchScreen = 1;
                                mNotchHeightAPI28 = Math.abs(rects.get(0).left - rects.get(0).right);
                                for(Rect rect : rects){
                                    Log.d("[Android]", "CheckNotchScreenAboveAPI28 notch rects: " + rect);
                                }
                            }
                            setCutoutDisplayModeShortEdges();
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Works on the window of the activity given to SetActivity, not the one passed to
     * CheckNotchScreenAboveAPI28. It does nothing unless a notch is known or detected.
     */
    private static void setCutoutDisplayModeShortEdges() {
        if (isNotchScreen() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                final Window window = mActivity.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                Class layoutParamsExCls = lp.getClass();
                // Both the mode field and the short-edges constant are looked up on the runtime
                // LayoutParams class; any lookup or access failure is caught and only logged.
                Field field_layoutInDisplayCutoutMode = layoutParamsExCls.getDeclaredField("layoutInDisplayCutoutMode");
                field_layoutInDisplayCutoutMode.setInt(lp, layoutParamsExCls.getDeclaredField("LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES").getInt(lp));
                // The edited params take effect only once written back to the window.
                window.setAttributes(lp);
                Log.i(TAG, "setCutoutDisplayModeShortEdges");
            } catch (Exception e) {
                Log.i(TAG, "layoutInDisplayCutoutMode failed");
            }
        }
    }

    //是否是刘海屏
    public static boolean isNotchScreen()
    {
        if (mIsNotchScreen == -1)
        {
            // The brand checks are ORed with short-circuiting in this order, so the first brand
            // whose check returns true settles the result and the later ones are skipped.
            if (isXiaoMiNotch()
                    || isHuaWeiNotch()
                    || isVivoNotch()
                    || isOppoNotch()
                    || isSumsungNotch()) {
                mIsNotchScreen = 1;
            } else {
                mIsNotchScreen = 0;
            }
        }
        boolean isNotchScreen = mIsNotchScreen == 1;
        return isNotchScreen;
    }

    //小米部分
    private static boolean isXiaoMiNotch()
    {
        if (!isXiaoMi())
        {
            return false;
        }
        //通过反射调用获取是否是刘海屏
        try
        {
            Class szMiNotchCallbackCls = Class.forName("android.os.SystemProperties");
            Method method = szMiNotchCallbackCls.getMethod("getInt", String.class, int.class);
            // getInt is static, so the class object passed as receiver is ignored; the default 0
            // is returned when the property is absent, which yields false.
            Object retObj = method.invoke(szMiNotchCallbackCls, new Object[] { "ro.miui.notch", 0 });
            int notchFlag = Integer.parseInt(String.valueOf(retObj));
            Log.d(TAG, "isXiaoMiNotch notchFlag="+notchFlag);
            return notchFlag == 1;
        }
        catch (ClassNotFoundException e) {
            Log.e(TAG, "isXiaoMiNotch ClassNotFoundException: "+e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "isXiaoMiNotch NoSuchMethodException: "+e.toString());
        } catch (Exception e) {
            Log.e(TAG, "isXiaoMiNotch Exception: "+e.toString());
        }
        return false;
    }

    //华为部分
    private static boolean isHuaWeiNotch()
    {
        if(!isHuawei())
        {
            return false;
        }
        try
        {
            Class HwNotchSizeUtil = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            Method getNotchInfo = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            Object retObj = getNotchInfo.invoke(HwNotchSizeUtil);
            // A null result becomes the string "null", which parses to false; only a
            // case-insensitive "true" gives true.
            boolean notchFlag = Boolean.parseBoolean(String.valueOf(retObj));
            Log.d(TAG, "isHuaWeiNotch notchFlag="+notchFlag);
            return notchFlag;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "isHuaWeiNotch ClassNotFoundException: "+e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "isHuaWeiNotch NoSuchMethodException: "+e.toString());
        } catch (Exception e) {
            Log.e(TAG, "isHuaWeiNotch Exception: "+e.toString());
        }
        return false;
    }

    //vivo部分
    private static boolean isVivoNotch()
    {
        boolean ret = false;
        if(!isVivo())
        {
            return false;
        }
        try
        {
            Class FtFeature = Class.forName("com.util.FtFeature");
            Method isFeatureSupport = FtFeature.getMethod("isFeatureSupport",int.class);
            Object retObj = isFeatureSupport.invoke(FtFeature, 0x20);
            boolean notchFlag = Boolean.parseBoolean(String.valueOf(retObj));
            Log.d(TAG, "isVivoNotch notchFlag="+notchFlag);
            return notchFlag;
        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreenAtVoio ClassNotFoundException: "+e.toString());
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreenAtVoio NoSuchMethodException: "+e.toString());
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreenAtVoio Exception: "+e.toString());
        }
        return ret;
    }

    //oppo部分
    private static boolean isOppoNotch()
    {
        if(!isOppo())
        {
            return false;
        }
        // Requires SetContext to have been called; without a context the device is reported as
        // having no notch.
        if (mContext == null) {
            Log.e(TAG, "mContext == null");
            return false;
        }
        PackageManager packageManager = mContext.getPackageManager();
        boolean flag = packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        Log.d(TAG, "isOppoNotch="+flag);
        return flag;
    }

    //samsung部分
    private static boolean isSumsungNotch()
    {
        boolean ret = false;
        if(!isSamsung())
        {
            return false;
        }
        if (mContext == null) {
            Log.e(TAG, "mContext == null");
            return false;
        }
        try {
            Resources resources = mContext.getResources();
            // getIdentifier returns 0 when the resource does not exist, so the id > 0 test avoids
            // a lookup failure and leads to false.
            int id = resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
            String cutout = ((id > 0) ? resources.getString(id) : null);
            // Only a non-empty cutout definition counts as a notch; a missing or empty string
            // gives false.
            boolean notchFlag = cutout != null && !cutout.isEmpty();
            return notchFlag;
        } catch (Exception e) {
            Log.e(TAG, "isSumsungNotch Exception: "+e.toString());
        }
        return ret;
    }

    private static boolean CheckDeviceBrand(String brand)
    {
        // Case-insensitive substring match over brand, model and manufacturer joined by "|", e.g.
        // "HONOR|X|HUAWEI" lowercases to "honor|x|huawei" and so matches "Huawei" through the
        // manufacturer. Each call logs, so one brand check can log twice.
        String deviceBrand = Build.BRAND + "|" + Build.MODEL + "|" + Build.MANUFACTURER;
        Log.d(TAG, "current device brand: " + deviceBrand);
        return deviceBrand.toLowerCase().contains(brand.toLowerCase());
    }

    private static  boolean isHuawei()
    {
        return CheckDeviceBrand("Huawei") || CheckDeviceBrand("HONOR");
    }

    private static  boolean isXiaoMi()
    {
        return CheckDeviceBrand("Xiaomi") || CheckDeviceBrand("Redmi");
    }

    private static  boolean isSamsung()
    {
        return CheckDeviceBrand("samsung");
    }

    private static  boolean isVivo()
    {
        return CheckDeviceBrand("vivo");
    }

    private static boolean isOppo()
    {
        return CheckDeviceBrand("oppo");
    }
}
