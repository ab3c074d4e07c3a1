/*
 * Draws a splash screen that first shows a still image and then slides it off in horizontal
 * strips. onSizeChanged renders the background drawable and a centred, scaled logo into an
 * offscreen bitmap once per view size. startCurtainAnimation drives a progress value from 0 to 1
 * over two seconds. Each frame, onDraw either paints that bitmap whole or, after the first 28% of
 * the run, splits the rest of the time among five strips that slide away alternately left and
 * right. The finish callback runs only when a run ends without being cancelled by a restart or by
 * detaching.
 */
package fm.radar.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class SplashCurtainView extends View {
    private static final int SECTION_COUNT = 5;
    private static final long ANIMATION_DURATION_MS = 2000L;
    private static final float HOLD_PHASE_END = 0.28f;
    private static final float STRIP_STAGGER = 0.08f;

    private final Drawable splashBackground;
    private final Bitmap logo;
    private Bitmap splashBitmap;
    private ValueAnimator animator;
    private float animationProgress;

    public SplashCurtainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        splashBackground = context.getDrawable(R.drawable.splash_background);
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.radar_logo);
    }

    public void startCurtainAnimation(Runnable onFinished) {
        // Cancelling the earlier run makes its own listener see a cancel, so only the newest run
        // can call its onFinished.
        if (animator != null) animator.cancel();
        animationProgress = 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            animationProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Each run has its own flag. ValueAnimator.cancel() reports onAnimationCancel before
            // onAnimationEnd, so an interrupted run never calls the callback.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && onFinished != null) onFinished.run();
            }
        });
        animator.start();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width <= 0 || height <= 0) return;
        // The old bitmap is recycled before it is replaced, so each resize keeps only one
        // full-size ARGB buffer.
        if (splashBitmap != null) splashBitmap.recycle();
        splashBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(splashBitmap);
        splashBackground.setBounds(0, 0, width, height);
        splashBackground.draw(canvas);

        // The logo width is the smaller of 292dp and 78% of the shorter side. For example, a
        // 1080x1920 view at density 3 gives min(876, 842.4) = 842.4px. The height then keeps the
        // logo's aspect ratio.
        float targetWidth = Math.min(dp(292f), Math.min(width, height) * 0.78f);
        float targetHeight = logo.getHeight() * targetWidth / logo.getWidth();
        float left = (width - targetWidth) / 2f;
        float top = (height - targetHeight) / 2f;
        canvas.drawBitmap(logo, null, new RectF(left, top, left + targetWidth, top + targetHeight), null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the first layout there is no bitmap yet, so nothing is drawn.
        if (splashBitmap == null) return;
        if (animationProgress < HOLD_PHASE_END) {
            canvas.drawBitmap(splashBitmap, 0, 0, null);
            return;
        }

        // Maps overall progress 0.28..1 onto 0..1; for example, 0.64 becomes 0.36 / 0.72 = 0.5.
        float localProgress = (animationProgress - HOLD_PHASE_END) / (1f - HOLD_PHASE_END);
        drawSlidingStrips(canvas, localProgress);
    }

    /**
     * Each strip starts 0.08 later than the one above it and runs for 1 - 4 * 0.08 = 0.68 of the
     * time, so the last strip, which starts at 0.32, finishes exactly at progress 1. The travel is
     * the width plus 8dp so every strip ends fully off screen. Even-indexed strips move left and
     * odd-indexed strips move right.
     */
    private void drawSlidingStrips(Canvas canvas, float progress) {
        float sectionHeight = getHeight() / (float) SECTION_COUNT;
        float travelDistance = getWidth() + dp(8f);
        for (int index = 0; index < SECTION_COUNT; index++) {
            float start = index * STRIP_STAGGER;
            float duration = 1f - (SECTION_COUNT - 1) * STRIP_STAGGER;
            float stripProgress = clamp((progress - start) / duration);
            float eased = easeInOutCubic(stripProgress);
            float direction = index % 2 == 0 ? -1f : 1f;
            float top = index * sectionHeight;
            // The last strip reaches the real height, so rounding in the float section height
            // leaves no uncovered rows at the bottom.
            float bottom = index == SECTION_COUNT - 1 ? getHeight() : (index + 1) * sectionHeight;
            int save = canvas.save();
            // The clip is set after the translate, so it moves with the strip. The same band of
            // the bitmap is drawn, only shifted sideways.
            canvas.translate(direction * travelDistance * eased, 0);
            canvas.clipRect(0, top, getWidth(), bottom);
            canvas.drawBitmap(splashBitmap, 0, 0, null);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Cubic ease in and out, continuous at 0.5: an input of 0.25 gives 0.0625, and 0.75 gives 1 -
     * 0.125 / 2 = 0.9375.
     */
    private static float easeInOutCubic(float value) {
        return value < 0.5f
            ? 4f * value * value * value
            : 1f - (float) Math.pow(-2f * value + 2f, 3f) / 2f;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops invalidations on a detached view, and through the cancelled flag
        // it also skips onFinished.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }
}
