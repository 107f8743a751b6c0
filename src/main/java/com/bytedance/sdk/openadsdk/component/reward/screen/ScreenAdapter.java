/*
 * Fits an ad activity's window to notched, special-shape and large screens, and works out the ad
 * container size in dp. The constructor fixes the target orientation and sets the window flags,
 * after which initScreenSize, getContainerSize and keepFullscreen all read that shared activity
 * and orientation. Sizes come from the decor view's current size and padding, where initScreenSize
 * may already have put symmetric margins. PaddingManager registers a layout listener that adds
 * status-bar-height padding to the decor view whenever the view spans the whole screen along the
 * relevant axis, and removes it when it no longer does. getAdContainerSizeLegacy predicts that
 * same padding when the view has none yet.
 */
package com.bytedance.sdk.openadsdk.component.reward.screen;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bytedance.sdk.component.utils.PostableView;
import com.bytedance.sdk.openadsdk.core.model.AdModel;
import com.bytedance.sdk.openadsdk.core.screen.large.LargeScreenHelper;
import com.bytedance.sdk.openadsdk.core.GlobalConfig;
import com.bytedance.sdk.openadsdk.monitor.ErrorReporter;
import com.bytedance.sdk.openadsdk.utils.DisplayUtils;

/**
 * 全面屏、折叠屏适配
 */
public class ScreenAdapter {
    /**
     * 状态栏高度
     */
    protected int statusBarHeight = 0;

    /**
     * Owns the window that every method here reads or changes, so it must stay non-null for any
     * instance method to work.
     */
    private Activity activity;
    /**
     * Holds a Configuration orientation constant. It is fixed once in the constructor and used as
     * the target for sizing and padding.
     */
    private int orientation;
    /**
     * Passed through unchanged to OrientationUtils.setOrientation; no other code here reads it.
     */
    private boolean hasNotch;
    /**
     * Read by getContainerSize so that an aspect ratio of 100 can change how padding is subtracted
     * on newer Android versions.
     */
    private AdModel adModel;

    /**
     * With params present, the orientation argument is discarded and replaced by the value
     * initParams writes into params, so both constructors end up using getScreenOrientation's
     * result.
     */
    public ScreenAdapter(Activity activity, AdModel adModel, int orientation, boolean hasNotch, ScreenParams params) {
        this.activity = activity;
        this.adModel = adModel;
        this.hasNotch = hasNotch;
        if(params != null) {
            initParams(params);
            orientation = params.orientation;
        }
        this.orientation = orientation;
        try {
            // Stored in dp, unlike the px status bar height that the padding code adds.
            this.statusBarHeight = DisplayUtils.pxToDp(activity, DisplayUtils.getStatusBarHeight());
            // requestWindowFeature has to run before the activity's content is set, or Android
            // throws; the catch below absorbs that case.
            if (!activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
                activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            // Landscape always goes fullscreen. Portrait does so only on screens without a notch,
            // so a portrait notched screen keeps its status bar, and initScreenSize then subtracts
            // that bar's height.
            if(this.orientation == Configuration.ORIENTATION_LANDSCAPE || !DisplayUtils.isNotchScreen(activity)){ //横屏全屏
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } catch (Throwable e) {
            // A failure is reported with code 68 and logged, and the constructor still finishes,
            // so an instance can exist without the window flags.
            ErrorReporter.report(e,  "", "",
                    "", 68);
            Log.e("TTAD.RFSM", "init: ", e);
        }
    }

    /**
     * params must not be null, because its fields are read before the main constructor's null
     * check.
     */
    public ScreenAdapter(ScreenParams params) {
        this(params.activity, params.adModel, params.orientation, params.hasNotch, params);
    }

    /**
     * A null view does nothing, and before API 21 nothing is posted.
     */
    public void hideStatusBarBackground(PostableView view){
        if(view == null) {
            return;
        }
        // The posted task runs 300 ms later and looks up android.R.id.statusBarBackground in the
        // decor view, hiding it when present. Any exception is reported with code 93 instead of
        // being thrown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //延时隐藏状态栏背景
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        //隐藏状态栏背景
                        View decorView = activity.getWindow().getDecorView();
                        if (decorView != null) {
                            View statusBarBackground = decorView.findViewById(android.R.id.statusBarBackground);
                            if (statusBarBackground != null) {
                                statusBarBackground.setVisibility(View.GONE);
                            }
                        }
                    } catch(Exception e) {
                        ErrorReporter.report(e,  "", "",
                                "", 93);
                    }
                }
            }, 300);
        }
    }

    /**
     * Writes the ad's aspect ratio and the chosen orientation back into params. params.adModel is
     * dereferenced directly, so it must not be null here, while a null activity is tolerated by
     * getScreenOrientation.
     */
    private void initParams(ScreenParams params) {
        params.ratio = params.adModel.getAspectRatio();
        params.orientation = getScreenOrientation(params.activity, params.adModel);
    }

    /**
     * 获取适合的屏幕方向
     */
    public static int getScreenOrientation(Activity activity, AdModel adModel) {
        // On API 26 only, the live configuration decides. Any value other than portrait, including
        // undefined, maps to landscape, and a missing configuration maps to portrait. On every
        // other level the ad model's orientation is used, or portrait when there is no ad model.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // 8.0 使用当前系统方向
            Resources resources = activity == null ? null : activity.getResources();
            Configuration configuration = resources == null ? null : resources.getConfiguration();
            if (configuration != null) {
                return configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
            } else {
                // 默认返回竖屏
                return Configuration.ORIENTATION_PORTRAIT;
            }
        }else {
            return adModel != null ? adModel.getOrientation() : Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * 初始化屏幕方向和大小
     */
    public void initScreenSize(ScreenParams params, boolean isFullScreen) {
        // 大屏，读取大屏尺寸信息
        if(LargeScreenHelper.isLargeScreen(activity)) {
            // Large screens return the square size in dp straight away, so no orientation is
            // applied and no decor padding is set on this path.
            float[] stableSize = getLargeScreenSquareSize(activity, orientation, true);
            params.width = (int) stableSize[0];
            params.height = (int) stableSize[1];
            return;
        }

        // The requested orientation is applied before the screen is measured, but the size read
        // may still be the old one, so the min and max below pick sides independently of the
        // current rotation.
        applyOrientation();
        float screenWidth = getScreenWidth();
        float screenHeight = getScreenHeight();

        float containerWidth = 0;
        float containerHeight = 0;

        // Landscape takes the long side as width and portrait takes it as height. For example,
        // 360x760 dp becomes 760x360 dp for landscape.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏
            containerWidth = Math.max(screenWidth, screenHeight);
            containerHeight = Math.min(screenWidth, screenHeight);
        }else {
            containerWidth = Math.min(screenWidth, screenHeight);
            containerHeight = Math.max(screenWidth, screenHeight);
        }

        //刘海屏要减掉状态栏高度
        int statusBarHeight = DisplayUtils.pxToDp(activity, DisplayUtils.getStatusBarHeight());
        // On notched screens the status bar height comes off the long side: the height in portrait
        // and the width in landscape.
        if(orientation != Configuration.ORIENTATION_LANDSCAPE) { //竖屏需要减掉状态栏高度
            float basicContainerHeight = containerHeight;
            if (DisplayUtils.isNotchScreen(activity)) {
                basicContainerHeight -= statusBarHeight;
            }
            containerHeight = basicContainerHeight;
        }else { //横屏需要减掉宽度
            float basicContainerWidth = containerWidth;
            if (DisplayUtils.isNotchScreen(activity)) {
                basicContainerWidth -= statusBarHeight;
            }
            containerWidth = basicContainerWidth;
        }

        // Fullscreen mode keeps the whole container and leaves the decor padding untouched.
        if(isFullScreen) {
            params.width = (int) containerWidth;
            params.height = (int) containerHeight;
        }else {
            //默认美化左右边距20dp
            int leftZoom = 20;
            int rightZoom = 20;
            int topZoom = 20;
            int bottomZoom = 20;
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏
                //横屏左右留边
                if(params.ratio != 0 && params.ratio != 100) {
                    //调整后的左右边距
                    leftZoom = (int)Math.max((containerWidth - (containerHeight - topZoom - bottomZoom) * params.ratio) / 2f, 0);
                    topZoom = 20;
                    bottomZoom = 20;
                    rightZoom = leftZoom;
                }else {
                    leftZoom = rightZoom = topZoom = bottomZoom = 0;
                }
            }else {
                //竖屏上下留边
                if(params.ratio != 0 && params.ratio != 100) {
                    //调整后的上下边距
                    topZoom = (int)Math.max(((containerHeight - (containerWidth - leftZoom - rightZoom) / params.ratio) / 2f), 0);
                    bottomZoom = topZoom;
                    leftZoom = 20;
                    rightZoom = 20;
                }else {
                    leftZoom = rightZoom = topZoom = bottomZoom = 0;
                }
            }
            // Width and height are reported in dp, with the margins on both sides removed.
            params.width = (int) (containerWidth - leftZoom - rightZoom);
            params.height = (int) (containerHeight - topZoom - bottomZoom);
            // A layout config with a non-zero padding mode keeps the computed size but leaves the
            // decor padding unset.
            if(params.layoutConfig != null &&
                    params.layoutConfig.paddingMode != 0) {
                return;
            }
            // Margins are converted from dp to px only here, because setPadding works in pixels.
            topZoom = DisplayUtils.dpToPx(activity, topZoom);
            bottomZoom = DisplayUtils.dpToPx(activity, bottomZoom);
            leftZoom = DisplayUtils.dpToPx(activity, leftZoom);
            rightZoom = DisplayUtils.dpToPx(activity, rightZoom);
            // The padding is symmetric, which is why getAdContainerSizeLegacy later subtracts the
            // left and top padding twice.
            activity.getWindow().getDecorView().setPadding(leftZoom, topZoom, rightZoom, bottomZoom);
        }
    }

    /**
     * 应用屏幕方向
     */
    public void applyOrientation() {
        // The target orientation and notch flag come from the constructor.
        OrientationUtils.setOrientation(activity, orientation, hasNotch, 1);
    }

    /**
     * 获取广告容器尺寸大小（dp）
     */
    public float[] getContainerSize(int orientation) {
        // The orientation parameter hides the field, so callers can size for a different
        // orientation than the one applied. Large screens get the same square that initScreenSize
        // uses.
        if(LargeScreenHelper.isLargeScreen(activity)) {
            // 大屏取1:1正方形尺寸
            return getLargeScreenSquareSize(activity, orientation, true);
        }
        return getAdContainerSize(orientation, activity, adModel);
    }

    /**
     * Static entry point that needs no instance; it only delegates to the legacy calculation.
     */
    public static float[] getAdContainerSize(int orientation, Activity activity, AdModel adModel) {
        return getAdContainerSizeLegacy(orientation, activity, adModel);
    }

    public void keepFullscreen() {
        // The listener below replaces any visibility listener already on the decor view.
        DisplayUtils.enterImmersiveMode(activity);
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                switch (visibility) {
                    // This case fires only when the reported flags equal SYSTEM_UI_FLAG_VISIBLE,
                    // meaning the system bars have come back. Immersive mode is then re-entered
                    // 2.5 s later, unless the activity is finishing by then.
                    case View.SYSTEM_UI_FLAG_VISIBLE:
                        try {
                            if (activity.isFinishing()) {
                                return;
                            }
                            activity.getWindow().getDecorView().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // 系统栏显示后延时2.5s再设回全屏
                                    DisplayUtils.enterImmersiveMode(activity);
                                }
                            }, 2500);
                        } catch (Exception e) {
                            // Failures are reported with code 242 and logged instead of being
                            // thrown out of the UI callback.
                            ErrorReporter.report(e,  "", "", "",
                                    242);
                            com.bytedance.sdk.component.utils.Logger.log("TTAD.RFSM", e.getMessage());
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private float getScreenWidth() {
        // Returns dp, converted from the pixel screen width.
        return DisplayUtils.pxToDp(activity, DisplayUtils.getScreenWidthPx(activity));
    }

    private float getScreenHeight() {
        return DisplayUtils.pxToDp(activity, DisplayUtils.getScreenHeightPx(activity));
    }

    /**
     * True only when the target orientation and the live system orientation are both landscape.
     */
    private static boolean isBothLandscape(int targetOrientation, int systemOrientation) {
        return targetOrientation == Configuration.ORIENTATION_LANDSCAPE && systemOrientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns the pixel gap between the full screen and the decor view: along the width when the
     * target and system are both landscape, and along the height otherwise. Zero means the decor
     * view covers the screen on that axis, which callers take as the cue to add padding. A decor
     * view not yet laid out measures 0, so the gap then equals the screen size.
     */
    private static int getDimensionDifference(Activity activity, int orientation) {
        int systemOrientation = activity.getResources().getConfiguration().orientation;
        int tmp;
        View decorView = activity.getWindow().getDecorView();
        if (isBothLandscape(orientation, systemOrientation)) {
            tmp = decorView.getWidth();
            tmp = Math.abs(DisplayUtils.getScreenWidthPx(activity) - tmp);
        } else {
            tmp = decorView.getHeight();

            tmp = Math.abs(DisplayUtils.getScreenHeightPx(activity) - tmp);
        }
        return tmp;
    }

    private static float[] getAdContainerSizeLegacy(int orientation, Activity activity, AdModel adModel) {
        // Returns {0, 0} when there is no activity or window.
        float[] result = new float[2];
        if (activity == null || activity.getWindow() == null) {
            return result;
        }
        View decorView = activity.getWindow().getDecorView();

        int paddingLeft = decorView.getPaddingLeft();
        int paddingTop = decorView.getPaddingTop();

        //没有边距时，尝试按特殊屏幕修正
        boolean hasNoPadding = (paddingLeft == 0 && paddingTop == 0);
        boolean isSpecialShapeScreen = GlobalConfig.getInstance().getScreenShapeType() == 1;
        // 是否需要刘海屏、水滴屏、打孔屏适配
        boolean needsNotchAdaptation = DisplayUtils.isNotchScreen(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        if (hasNoPadding && (isSpecialShapeScreen || needsNotchAdaptation)) {
            int temp = getDimensionDifference(activity, orientation);
            if (temp == 0) {
                int[] paddingArray = PaddingManager.calculateAdjustedPadding(activity, decorView, orientation, needsNotchAdaptation, isSpecialShapeScreen);
                paddingLeft = paddingArray[0];
                paddingTop = paddingArray[1];
            }
        }

        // On API 35 and above, with ratio 100, the padding is subtracted once; otherwise it is
        // subtracted twice to match symmetric margins. For example, a 1080x2400 px decor with 60
        // px left and top padding gives 960x2280 px before conversion to dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && adModel != null && adModel.getAspectRatio() == 100) {
            result[0] = decorView.getWidth() - paddingLeft;
            result[1] = decorView.getHeight() - paddingTop;
        } else {
            result[0] = decorView.getWidth() - paddingLeft * 2;
            result[1] = decorView.getHeight() - paddingTop * 2;
        }
        result[0] = DisplayUtils.pxToDp(activity, result[0]);
        result[1] = DisplayUtils.pxToDp(activity, result[1]);
        // Below 10 dp in either dimension, for example when the decor view is not laid out yet,
        // the stable size from LargeScreenHelper is used instead.
        if (result[0] < 10 || result[1] < 10) {
            int statusBarHeight = (int) DisplayUtils.pxToDp(activity, DisplayUtils.getStatusBarHeight());
            result = LargeScreenHelper.getStableContainerSize(activity, statusBarHeight, orientation);
        }
        // 8.0/8.1 不纠正宽高方向
        if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O
                || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O_MR1) {
            return result;
        }
        if (activity.getResources() != null && activity.getResources().getConfiguration() != null) {
            // Any system value other than landscape counts as portrait.
            int systemOrientation = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
            // When the system and target orientations differ, the sides are swapped so that
            // landscape has width ≥ height and portrait has width ≤ height. For example, a
            // landscape target measured in portrait as 360x760 becomes 760x360.
            if(systemOrientation != orientation) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (result[0] < result[1]) {
                        float swapped = result[0];
                        result[0] = result[1];
                        result[1] = swapped;
                    }
                } else {
                    if (result[0] > result[1]) {
                        float swapped = result[0];
                        result[0] = result[1];
                        result[1] = swapped;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取大屏稳定尺寸，大小为正方形，边长取屏幕短边
     */
    public static float[] getLargeScreenSquareSize(Activity activity, int orientation, boolean avoidSafeArea) {
        float[] result = new float[] {0, 0};
        if (activity == null || activity.getWindow() == null) {
            return result;
        }
        View decorView = activity.getWindow().getDecorView();

        int oriWidth = decorView.getWidth();
        int oriHeight = decorView.getHeight();
        final boolean isSpecialScreen = GlobalConfig.getInstance().getScreenShapeType() == 1; // 刘海屏
        // 是否需要刘海屏、水滴屏、打孔屏适配
        final boolean needsNotchAdaptation = DisplayUtils.isNotchScreen(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        int statusBarHeight = (int) DisplayUtils.getStatusBarHeight();
        boolean needStatusBarHeight = orientation == Configuration.ORIENTATION_PORTRAIT || isSpecialScreen || needsNotchAdaptation;

        // A decor view under 10 px in either dimension is treated as not laid out, and the real
        // screen size is used instead.
        if (oriWidth < 10 || oriHeight < 10) {
            Point point = DisplayUtils.getRealScreenSize(activity);
            oriWidth = point.x;
            oriHeight = point.y;
        }

        int squareSidePx = Math.min(oriWidth, oriHeight);
        if (needStatusBarHeight) {
            // Clamped so that a status bar taller than the side gives 0, not a negative size.
            squareSidePx = Math.max(squareSidePx - statusBarHeight, 0);
        }
        // With avoidSafeArea set, the side is returned in dp; otherwise it stays in px.
        if (avoidSafeArea) {
            result[0] = DisplayUtils.pxToDp(activity, squareSidePx);
            result[1] = DisplayUtils.pxToDp(activity, squareSidePx);
        } else {
            result[1] = result[0] = squareSidePx;
        }
        return result;
    }

    /**
     * Passes layout callbacks on only when the view's size really changes, ignoring position-only
     * layouts. Both stored sizes start at 0, so a first layout at 0x0 is not reported.
     */
    private abstract static class SizeChangeListener implements View.OnLayoutChangeListener {
        private int lastWidth;
        private int lastHeight;

        abstract void onSizeChanged(int width, int height);

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int width = right - left;
            int height = bottom - top;

            if (width != lastWidth || height != lastHeight) {
                lastWidth = width;
                lastHeight = height;
                onSizeChanged(width, height);
            }
        }
    }

    /**
     * 负责根据屏幕方向动态调整容器 padding 的逻辑。
     * <p>
     * 主要适用于适配刘海屏、水滴屏、打孔屏等非常规屏幕的场景，通过计算不同屏幕方向下的安全区，
     * 动态设置容器的内边距（padding），以保证广告内容的展示区域不会被刘海等特殊区域遮挡。
     * <p>
     * <b>核心功能：</b>
     * <ul>
     *   <li>根据目标屏幕方向和系统方向动态调整容器的 padding（避免被刘海/打孔等区域遮挡）。</li>
     *   <li>处理竖屏/横屏下的差异化适配逻辑。</li>
     *   <li>管理布局监听器的生命周期，在合适时机注册和解绑。</li>
     * </ul>
     */
    public static class PaddingManager {

        /**
         * 布局变化监听器，监听视图大小变化并在尺寸改变时触发 padding 调整。
         */
        private SizeChangeListener layoutListener;

        /**
         * 移除布局监听器，在视图需要被回收或不再监听时调用。
         * <p>
         * 通过设置监听器为 null，避免内存泄漏和无用的回调触发。
         * </p>
         *
         * @param activity 宿主 Activity，用于获取 DecorView 并移除监听器。
         */
        public void removeLayoutListener(Activity activity) {
            // Clearing the field afterwards is what lets addLayoutListener register a new listener
            // later. A null activity or window leaves the listener both attached and stored.
            if (layoutListener != null && activity != null) {
                Window window = activity.getWindow();
                if (window == null) {
                    return;
                }
                View decorView = window.getDecorView();
                decorView.removeOnLayoutChangeListener(layoutListener);
                layoutListener = null;
            }
        }

        /**
         * 添加布局监听器，在视图大小发生变化时自动调整 padding。
         *
         * <h4>方法流程说明</h4>
         * <ol>
         *   <li>检查是否已存在布局监听器，防止重复添加。</li>
         *   <li>如果设备为大屏设备，则跳过刘海屏适配流程。</li>
         *   <li>检测是否为特殊屏幕（如刘海屏、打孔屏）。</li>
         *   <li>如果不是特殊屏幕或小版本 SDK，则无需适配，直接返回。</li>
         *   <li>注册一个自定义监听器，在视图布局变化时，根据逻辑重新设置 decorView 的 padding。</li>
         * </ol>
         *
         * @param activity          宿主 Activity，用于获取 DecorView 并添加监听。
         * @param targetOrientation 目标屏幕方向，影响 padding 的调整逻辑。
         * @param ratio             广告宽高比，为 100 时设置黑色背景。
         */
        public void addLayoutListener(Activity activity, int targetOrientation, float ratio) {
            // Only one listener per manager is registered. A second call returns until
            // removeLayoutListener has run.
            if (layoutListener != null || activity == null || activity.getWindow() == null) {
                return;
            }

            try {
                if (LargeScreenHelper.isLargeScreen(activity)) {
                    return;
                }

                // 定义是否为特殊形状屏幕（刘海屏、打孔屏等），
                // 这些屏幕的尺寸和状态栏处理逻辑不同于常规屏幕，
                // 需要通过方法配置的状态进行适配。
                final boolean isSpecialShapeScreen = GlobalConfig.getInstance().getScreenShapeType() == 1;

                // 检测是否为刘海屏设备，如果检测到则启用特殊尺寸计算逻辑，
                // 包括padding计算、容器尺寸计算等。
                // 需要Android API 19及以上版本支持
                final boolean needsNotchAdaptation = DisplayUtils.isNotchScreen(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

                // 如果不适用则不调整
                if (needsNotchAdaptation || isSpecialShapeScreen) {
                    // The listener is registered only when the screen is notched on API 19 or
                    // above, or when the global config marks a special shape; otherwise no padding
                    // is ever managed.
                    View decorView = activity.getWindow().getDecorView();
                    layoutListener = new SizeChangeListener() {
                        // Tracks whether this listener's padding is currently applied, so the
                        // additive padding is not stacked on each resize.
                        private boolean paddingSetup;

                        @Override
                        void onSizeChanged(int width, int height) {
                            applyPaddingLogic(activity, decorView, targetOrientation, ratio, needsNotchAdaptation, isSpecialShapeScreen);
                        }

                        /**
                         * 应用padding逻辑，根据屏幕尺寸调整padding设置。
                         */
                        private void applyPaddingLogic(Activity activity, View decorView, int targetOrientation, float ratio, boolean needsNotchAdaptation, boolean isSpecialShapeScreen) {
                            try {
                                // Padding is applied once, when the decor view spans the screen
                                // and the calculation marks it valid. It is reset when the view
                                // stops spanning the screen. Spanning with a non-valid status
                                // changes nothing.
                                int temp = getDimensionDifference(activity, targetOrientation);
                                if (temp == 0) {
                                    int[] result = calculateAdjustedPadding(activity, decorView, targetOrientation, needsNotchAdaptation, isSpecialShapeScreen);
                                    if (result[4] == 1 && !paddingSetup) {
                                        // Stays false when applyAdjustedPadding refuses, for
                                        // example because the view is detached, so the next size
                                        // change tries again.
                                        paddingSetup = applyAdjustedPadding(decorView, result[0], result[1], result[2], result[3], ratio);
                                    }
                                } else if (paddingSetup) {
                                    // Only left and top are cleared, since those are the only
                                    // sides the calculation adds to.
                                    resetPadding(decorView);
                                    paddingSetup = false;
                                }
                            } catch (Throwable e) {
                                // Failures inside the layout callback are reported with code 376
                                // and swallowed.
                                ErrorReporter.report(e,  "", "",
                                        "", 376);
                            }
                        }

                    };
                    if (decorView != null) {
                        decorView.addOnLayoutChangeListener(layoutListener);
                    }
                }
            } catch (Exception e) {
                // Setup failures are reported with code 402, leaving no listener stored unless it
                // had already been created.
                ErrorReporter.report(e,  "", "",
                        "", 402);
            }
        }

        /**
         * 应用指定的 padding，并根据需要设置背景颜色。
         */
        private static boolean applyAdjustedPadding(View decorView, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, float ratio) {
            // Returns false when the view is null, the API level is below 19, or the view is
            // detached. Otherwise it returns true even when the padding was already equal and
            // nothing was set.
            if (decorView == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !decorView.isAttachedToWindow()) {
                return false;
            }
            boolean changed = decorView.getPaddingLeft() != paddingLeft || decorView.getPaddingTop() != paddingTop
                    || decorView.getPaddingRight() != paddingRight || decorView.getPaddingBottom() != paddingBottom;
            if (changed) {
                decorView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
            // Ratio 100 also turns the decor background black, whether or not the padding changed.
            if (ratio == 100) {
                decorView.setBackgroundColor(Color.BLACK);
            }
            return true;
        }

        /**
         * 计算调整后的 padding 值，并返回计算结果。
         *
         * <h4>方法流程说明</h4>
         * <ol>
         *   <li>初始化基础变量：获取 decorView 的左、上、右、下 padding，以及状态栏高度。</li>
         *   <li>获取当前 Activity 的原生系统方向。</li>
         *   <li>根据目标屏幕方向处理不同的 padding 逻辑：</li>
         *   <ul>
         *     <li><b>竖屏目标：</b>若当前系统为横屏，则为左侧增加状态栏高度；否则为顶部增加。</li>
         *     <li><b>横屏目标：</b>若当前系统为竖屏，则为顶部增加；否则根据屏幕类型决定是否在左侧和/或顶部增加状态栏高度。</li>
         *   </ul>
         *   <li>将调整后的 padding 以数组形式返回：left、top、right、bottom、状态码。</li>
         * </ol>
         *
         * @param activity       当前 Activity，用于获取系统方向、资源、configuration。
         * @param decorView      用于获取 padding。
         * @param orientation    目标屏幕方向，影响 padding 的调整逻辑。
         * @param needsNotchAdaptation 横屏时为真则增加左侧 padding。
         * @param isSpecialShapeScreen 横屏时为真则增加顶部 padding。
         * @return 调整后的各方向 padding 和状态码。
         */
        private static int[] calculateAdjustedPadding(final Activity activity, final View decorView, int orientation, boolean needsNotchAdaptation, boolean isSpecialShapeScreen) {
            int paddingLeft = 0, paddingTop = 0, paddingRight = 0, paddingBottom = 0, paddingStatus = 0;
            if (decorView != null) {
                paddingLeft = decorView.getPaddingLeft();
                paddingTop = decorView.getPaddingTop();
                paddingRight = decorView.getPaddingRight();
                paddingBottom = decorView.getPaddingBottom();
            }

            if (activity == null || decorView == null || activity.getResources() == null || activity.getResources().getConfiguration() == null) {
                // A null view returns all zeros, and missing resources return the current padding;
                // in both cases the status is 0.
                return new int[]{ paddingLeft, paddingTop, paddingRight, paddingBottom, paddingStatus };
            }

            int systemOrientation = activity.getResources().getConfiguration().orientation;
            int statusBarHeight = (int) DisplayUtils.getStatusBarHeight();

            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    if (systemOrientation != Configuration.ORIENTATION_PORTRAIT) {
                        // 如果系统方向为横屏与目标方向（竖屏）不一致时，增加左侧padding
                        paddingLeft += statusBarHeight;
                    } else {
                        // 否则增加顶部padding
                        paddingTop += statusBarHeight;
                        // 标记此次调整有效，后续会应用这些padding
                        paddingStatus = 1;
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (systemOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                        // 系统方向为竖屏与目标方向（横屏）不一致时，增加顶部padding
                        paddingTop += statusBarHeight;
                    } else {
                        // A landscape target on a landscape system can add to both sides. With
                        // neither flag set, nothing is added and the status stays 0.
                        if (needsNotchAdaptation) {
                            // 增加左侧padding，并标记此次调整有效
                            paddingLeft += statusBarHeight;
                            paddingStatus = 1;
                        }
                        if (isSpecialShapeScreen) {
                            // 增加顶部padding，并标记此次调整有效
                            paddingTop += statusBarHeight;
                            paddingStatus = 1;
                        }
                    }
                    break;
            }

            return new int[]{ paddingLeft, paddingTop, paddingRight, paddingBottom, paddingStatus };
        }

        /**
         * 重置左侧和顶部padding为0。
         */
        private static void resetPadding(View decorView) {
            // Right and bottom are kept as they are, so any padding set elsewhere on those sides
            // survives the reset.
            if (decorView == null) {
                return;
            }
            decorView.setPadding(0, 0, decorView.getPaddingRight(), decorView.getPaddingBottom());
        }
    }
}
