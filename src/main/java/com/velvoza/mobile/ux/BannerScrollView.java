/*
 * Shows a horizontal strip of banner texts that scrolls right one item at a time and loops back to
 * its start. loadBanner reads the banner list and the saved scroll state from the application's
 * BannerData. populate builds one view per banner with text, plus repeated copies wide enough to
 * cover the screen. restartScroll then moves the strip's x by one child width per step, timing
 * each step from that child's speed and refresh interval. saveState writes the state back, and
 * while the strip is shown the activity content gets a bottom margin of its height.
 */
package com.velvoza.mobile.ux;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import banner.Banner;

import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

import java.util.List;

import logging.Logger;

public class BannerScrollView extends LinearLayout {

    /**
     * Scroll state kept by the application across view instances. loadBanner reads a positionX of
     * 1.0 or more as no saved position and an index of -1 as starting at the last original item.
     * An endPoint of 1.0 or more makes the target be derived from the current child.
     */
    public static class BannerData {
        private List<Banner> items;
        private float positionX;
        private int index;
        private float endPoint;

        public BannerData(List<Banner> items, float positionX, int index, float endPoint) {
            this.items = items;
            this.positionX = positionX;
            this.index = index;
            this.endPoint = endPoint;
        }

        public float getEndPoint() {
            return endPoint;
        }

        public int getIndex() {
            return index;
        }

        public List<Banner> getItems() {
            return items;
        }

        public float getPositionX() {
            return positionX;
        }

        public void setEndPoint(float endPoint) {
            this.endPoint = endPoint;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setItems(List<Banner> items) {
            this.items = items;
        }

        public void setPositionX(float positionX) {
            this.positionX = positionX;
        }
    }

    private static final String TAG = BannerScrollView.class.getSimpleName();
    private ObjectAnimator scrollAnimator;
    /**
     * Child whose width the running step covers; counts down and wraps to the last original item
     * after 0.
     */
    private int currentIndex = 0;
    private float endPoint;
    private long duration;
    /**
     * Full-width scroll time of each child, copies included.
     */
    private long[] itemDurations;
    /**
     * Width of one pass of the original items; a loop starts at x = -contentWidth.
     */
    private int contentWidth;
    /**
     * Children from getChildCount() - extraItemCount onward are copies.
     */
    private int extraItemCount;
    /**
     * Set on cancel so the end callback, which also runs after a cancel, does not start the next
     * step; cleared there.
     */
    private boolean cancelled = false;
    private Paint linePaint = new Paint();

    public BannerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BannerScrollView(Context context) {
        super(context);
        init();
    }

    /**
     * Offsets are fractions of the strip's own height, so 1 is one full height below its place and
     * 0 is its place.
     */
    private void animateSlide(int fromY, int toY, Animation.AnimationListener listener) {
        TranslateAnimation animate = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, fromY, TranslateAnimation.RELATIVE_TO_SELF, toY);
        animate.setDuration(300);
        animate.getFillAfter();
        animate.setAnimationListener(listener);
        startAnimation(animate);
    }

    private void cancelAnimation() {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
    }

    /**
     * Appends copies of the items, cycling from the first, and returns their total width. The
     * guard is tested before each append, so it stops only once the copies exceed the longer
     * screen side. With a 1920 px side and widths 800 and 700, it appends 800, 700 and 800 and
     * returns 2300.
     */
    private int fillToScreen(List<Banner> items) {
        int totalWidth = 0;
        int availableSpace = getDisplayBiggerWidthSize();
        for (int i = 0; availableSpace >= totalWidth; i++) {
            if (i >= items.size()) i = 0;
            Banner item = items.get(i);
            TextView itemView = createItemView(item);
            // Items without text have no view; stop when none of them has one.
            if (itemView == null) {
                if (getChildCount() == 0) break;
                continue;
            }
            itemView.measure(0, 0);
            totalWidth += itemView.getMeasuredWidth();
            addView(itemView);
            extraItemCount++;
        }
        return totalWidth;
    }

    /**
     * Null when the context is not an Activity, so saveState and loadBanner leave the state alone.
     */
    private BannerData getBannerData() {
        if (getContext() instanceof Activity) {
            return ((MainApplication) ((Activity) getContext()).getApplication()).getBannerData();
        }
        return null;
    }

    /**
     * The longer side keeps the strip covering the screen in either orientation.
     */
    private int getDisplayBiggerWidthSize() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return Math.max(size.x, size.y);
    }

    private void init() {
        setId(R.id.bannerScroll);
        // ViewGroups skip their own drawing by default; clearing the flag lets draw paint the
        // separator lines.
        setWillNotDraw(false);
        initPaint();
    }

    private void initPaint() {
        linePaint.setStrokeWidth(dpToPx(3));
        linePaint.setAntiAlias(true);
        linePaint.setDither(false);
    }

    /**
     * Moves from the current x to endPoint at constant speed. After a normal end it steps to the
     * previous child. Once the index drops below 0 the strip jumps back to -contentWidth and the
     * last original item, which shows the same picture because the copies repeat the first items.
     * It then starts the next step, and this goes on until a cancel.
     */
    private void restartScroll() {
        scrollAnimator = ObjectAnimator.ofFloat(this, "x", endPoint);
        scrollAnimator.setDuration(duration);
        scrollAnimator.setInterpolator(new LinearInterpolator());
        scrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    currentIndex--;
                    if (currentIndex < 0) {
                        currentIndex = getChildCount() - extraItemCount - 1;
                        setX(-contentWidth);
                    }
                    setItemEndPoint(1.0f);
                    scrollAnimator.setDuration(duration);
                    restartScroll();
                } else {
                    cancelled = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
        scrollAnimator.start();
    }

    /**
     * Applies to the first child of the content frame that is not a banner strip, whose params
     * must be MarginLayoutParams.
     */
    private void setContentMargin(int margin) {
        View root = ((Activity) getContext()).getWindow().peekDecorView();
        if (root != null) {
            ViewGroup contentGroup = root.findViewById(android.R.id.content);
            if (contentGroup != null) {
                for (int i = 0; i < contentGroup.getChildCount(); i++) {
                    View child = contentGroup.getChildAt(i);
                    if (child != null && !(child instanceof BannerScrollView)) {
                        MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
                        layoutParams.bottomMargin = margin;
                        child.setLayoutParams(layoutParams);
                        return;
                    }
                }
            }
        }
    }

    /**
     * A value of 1.0 or more derives the target as x plus the current child's width, so x = -1500
     * with a 700 px child gives -800. A smaller value is kept as a saved target.
     */
    private void setItemEndPoint(float value) {
        if (value >= 1.0f) {
            endPoint = getX() + getChildAt(currentIndex).getMeasuredWidth();
        } else {
            endPoint = value;
        }
        updateDuration();
    }

    /**
     * Sums the text items into contentWidth, then adds the copies. The strip is 68 dp high, as
     * wide as both parts, and sits at x = -contentWidth so the copies are on screen. It needs
     * layout params from a parent. Every child is a BannerItemView.
     */
    private void populate(List<Banner> items) {
        removeAllViews();
        extraItemCount = 0;
        contentWidth = 0;
        for (int i = 0; i < items.size(); i++) {
            Banner item = items.get(i);
            TextView itemView = createItemView(item);
            if (itemView != null) {
                itemView.measure(0, 0);
                contentWidth += itemView.getMeasuredWidth();
                addView(itemView);
            }
        }
        int extra = fillToScreen(items);
        setX(-contentWidth);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = dpToPx(68);
        layoutParams.width = extra + contentWidth;
        setLayoutParams(layoutParams);
        itemDurations = new long[getChildCount()];
        for (int i = 0; i < getChildCount(); i++) {
            BannerItemView child = (BannerItemView) getChildAt(i);
            itemDurations[i] = computeDuration(child.getMeasuredWidth(), child.getItemSpeed(), child.getRefreshInterval());
        }
    }

    private void show() {
        setVisibility(VISIBLE);
        restartScroll();
    }

    /**
     * Scales the child's full time by the fraction left, so speed holds when resuming: 4000 ms for
     * a 700 px child with 350 px left gives 2000 ms.
     */
    private void updateDuration() {
        float distance = Math.abs(getX() - endPoint);
        float width = getChildAt(currentIndex).getMeasuredWidth();
        long maxDuration = itemDurations[currentIndex];
        duration = (long) (maxDuration * (distance / width));
    }

    /**
     * The width becomes dp, truncated, then is divided by speed and multiplied by refresh: 200 dp
     * at speed 10 and refresh 50 gives 1000 ms.
     */
    private long computeDuration(int contentWidthPx, int speed, int refresh) {
        int contentWidthDp = pxToDp(contentWidthPx);
        return (long) ((double) contentWidthDp / (double) speed * (double) refresh);
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    public void showAnimated() {
        show();
        animateSlide(1, 0, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public void draw(Canvas c) {
        for (int i = 0; i < getChildCount(); i++) {
            BannerItemView child = (BannerItemView) getChildAt(i);
            ColorDrawable background = (ColorDrawable) child.getBackground();
            linePaint.setColor(background.getColor());
            c.drawLine(child.getX(), child.getY(), child.getX(), child.getHeight(), linePaint);
        }
        super.draw(c);
    }

    /**
     * Null for empty or null text, so callers skip that banner.
     */
    private TextView createItemView(Banner item) {
        String text = item.getText();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        BannerItemView itemView = new BannerItemView(getContext());
        itemView.setItemSpeed(item.getSpeed());
        itemView.setRefreshInterval(item.getRefreshInterval());
        itemView.setText(text);
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.getTextSize());
        itemView.setTextColor(item.getTextColor());
        itemView.setBackgroundColor(item.getBackgroundColor());
        itemView.setBase64Image(item.getImage(), dpToPx(68));
        return itemView;
    }

    /**
     * Cancels the scroll when the slide starts; at its end the strip is hidden and the content
     * margin reset.
     */
    public void hideAnimated() {
        if (getVisibility() == VISIBLE) {
            animateSlide(0, 1, new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(GONE);
                    setContentMargin(0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    cancelAnimation();
                }
            });
        }
    }

    private int pxToDp(int px) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (px / density);
    }

    /**
     * The cancel that follows leaves the cancelled flag set, so no further step starts.
     */
    public void saveState() {
        BannerData bannerData = getBannerData();
        if (bannerData != null) {
            bannerData.setPositionX(getX());
            bannerData.setIndex(currentIndex);
            bannerData.setEndPoint(endPoint);
        }
        cancelAnimation();
    }

    /**
     * Any running scroll is cancelled before the children are rebuilt. Nothing is shown if no item
     * has text. Otherwise the saved values are restored, with their sentinels turned into a fresh
     * start, and the content margin is set to the 68 dp strip height.
     */
    public void loadBanner(boolean animate) {
        final BannerData bannerData = getBannerData();
        if (bannerData != null) {
            final List<Banner> items = bannerData.getItems();
            if (items != null && !items.isEmpty()) {
                if (scrollAnimator != null && scrollAnimator.isStarted()) {
                    scrollAnimator.cancel();
                }
                populate(items);
                if (getChildCount() == 0) {
                    Logger.log(TAG, "No banner items with text");
                    return;
                }
                float posX = bannerData.getPositionX();
                if (posX >= 1.0f) {
                    posX = -contentWidth;
                }
                setX(posX);
                int index = bannerData.getIndex();
                if (index == -1) {
                    index = getChildCount() - extraItemCount - 1;
                }
                currentIndex = index;
                setItemEndPoint(bannerData.getEndPoint());
                if (animate) {
                    showAnimated();
                } else {
                    show();
                }
                setContentMargin(dpToPx(68));
            } else {
                Logger.log(TAG, "No banner items");
            }
        }
    }
}
