/*
 * Runs a short on-screen attention effect on a view: it becomes visible, stays for a set time,
 * then goes invisible again. The durations come from integer resources read once in the
 * constructor. When StorageDirectories.isLollipopOrLater is true, show() builds a set that grows a
 * rounded outline clip while fading in, then shrinks it while fading out. Otherwise, and always
 * for hide(), an animator inflated from a resource is used, and its listener toggles visibility.
 * Every play goes through playAnimator, which cancels the previous set, so only the newest effect
 * drives the view.
 */
package com.valvaro.wink;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.valvaro.wink.util.Logger;

public class AttentionAnimator {


    /**
     * Length of the reveal in milliseconds, and the base for fadeDuration.
     */
    private int animationDuration;
    /**
     * Time in milliseconds the view stays fully revealed before the hide phase starts.
     */
    private int showTime;
    /**
     * Half of animationDuration with integer division, for example 401 gives 200; used for the
     * fade-in, the fade-out and the shrinking clip.
     */
    private int fadeDuration;
    /**
     * The set currently playing, if any; kept so the next play can cancel it.
     */
    private AnimatorSet animatorSet;


    public AttentionAnimator(Context context) {
        Resources res = context.getResources();
        animationDuration = res.getInteger(R.integer.date_state_attention_animation_duration);
        showTime = res.getInteger(R.integer.date_state_attention_show_time);
        fadeDuration = animationDuration / 2;
    }

    public void show(View view) {

        Animator animatorRes = null;
        // Only the reveal path uses outline clipping; the other branch falls back to the inflated
        // animator.
        if(StorageDirectories.isLollipopOrLater) {
            animatorRes = createRevealAnimator(view);
        }else{
            animatorRes = createAttentionAnimator(view);
        }
        playAnimator(animatorRes);
    }

    private void playAnimator(Animator animatorRes) {
        // Cancelling first keeps two sets from animating the same view's alpha or outline at the
        // same time.
        cancelAnimations();
        animatorSet = new AnimatorSet();
        animatorSet.play(animatorRes);
        animatorSet.start();
    }

    private void cancelAnimations() {
        if (animatorSet != null) {
            // isStarted also covers a set that has started but is still waiting out a start delay,
            // which isRunning alone can miss.
            if (animatorSet.isRunning() || animatorSet.isStarted()) {
                animatorSet.cancel();
            }
            // Clears listeners on the old set itself; listeners added to its child animators are
            // left as they are.
            animatorSet.removeAllListeners();
        }
    }

    /**
     * Uses the inflated animator on every API level, even where show() would use the reveal.
     */
    public void hide(View view) {
        playAnimator(createAttentionAnimator(view));
    }


    private Animator createAttentionAnimator(final View view) {
        Animator animatorRes = AnimatorInflater.loadAnimator(view.getContext(), R.animator.animator_date_state_attention);
        animatorRes.setTarget(view);
        animatorRes.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The view ends INVISIBLE rather than GONE, so it keeps its place in the layout.
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return animatorRes;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Animator createRevealAnimator(final View view) {

        // A local set that shadows the field; it is returned and then wrapped again by
        // playAnimator.
        AnimatorSet animatorSet = new AnimatorSet();

        // One provider is shared by the grow and shrink animators, so both update the same outline
        // rectangle.
        final HalfOvalRevealProvider revealProvider =
                new HalfOvalRevealProvider(view);
        ValueAnimator revealAnimator = new ValueAnimator();
        revealAnimator.setDuration(animationDuration);
        revealAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
                view.setClipToOutline(true);
                // Clipping only takes effect once this provider is installed and clipToOutline is
                // true; both are set at start, so the view is never clipped before the animation
                // runs.
                view.setOutlineProvider(revealProvider);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Turns clipping off after the grow phase, so the view shows in full during the
                // hold time.
                view.setClipToOutline(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        revealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Holds the 0-to-1 float set below; the cast relies on setFloatValues having been
                // used.
                float progress = (float) animation.getAnimatedValue();
                revealProvider.setProgress(progress);
            }
        });
        revealAnimator.setFloatValues(0, 1);

        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
        fadeInAnimator.setDuration(fadeDuration);

        // Calling play separately for each animator, with no before or after links, starts them
        // all together; timing between the phases comes only from the start delays.
        animatorSet.play(revealAnimator);
        animatorSet.play(fadeInAnimator);

        // The hide phase waits for the full reveal plus the hold time; for example, with
        // animationDuration 400 and showTime 2000, it runs from 2400 to 2600 ms.
        int delay = animationDuration + showTime;
        ValueAnimator hideRevealAnimator = new ValueAnimator();
        hideRevealAnimator.setDuration(fadeDuration);
        hideRevealAnimator.setStartDelay(delay);
        // Runs the same provider from 1 back to 0, shrinking the clip toward the top edge.
        hideRevealAnimator.setFloatValues(1, 0);
        hideRevealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                revealProvider.setProgress(progress);
            }
        });
        hideRevealAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Clipping has to be turned back on here because the grow phase's end listener
                // switched it off.
                view.setClipToOutline(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
                view.setClipToOutline(false);
                // Removing the provider after the view is hidden means no leftover clip reaches a
                // later show().
                view.setOutlineProvider(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
        fadeOutAnimator.setDuration(fadeDuration);
        fadeOutAnimator.setStartDelay(delay);

        animatorSet.play(fadeOutAnimator);
        animatorSet.play(hideRevealAnimator);

        return animatorSet;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class HalfOvalRevealProvider extends ViewOutlineProvider {

        private float viewWidth;
        private float viewHeight;
        private Path path = new Path();
        private View view;
        private Rect clipRect = new Rect();

        HalfOvalRevealProvider(View view) {
            this.view =  view;
            viewWidth = this.view.getMeasuredWidth();
            viewHeight = this.view.getMeasuredHeight();
        }

        private void updateOutline(float progress) {
            // Example: a 200×100 view at progress 0.5 gives a 100×50 oval box, left 50 and top
            // -50, so the rectangle is (50, -50, 150, 50).
            int ovalWidth = (int) (viewWidth * progress);
            int ovalHeight = (int) (viewHeight * progress);
            float left = (viewWidth - ovalWidth) / 2;
            float top = -ovalHeight;
            path.reset();
            path.addOval(left, top, left + ovalWidth, ovalHeight, Path.Direction.CW);
            // Bounds are truncated to ints for the Rect; getOutline uses this rectangle.
            clipRect.set((int) left, (int) top, (int) left + ovalWidth, ovalHeight);
        }

        public void setProgress(float progress) {
            updateOutline(progress);
            // invalidateOutline makes the framework call getOutline again, so the clip follows
            // every progress step.
            view.invalidateOutline();
        }

        @Override
        public void getOutline(View view, Outline outline) {
            // A corner radius of half the height turns the rectangle into a pill; in the 100×100
            // case above it becomes a circle of radius 50.
            outline.setRoundRect(clipRect, clipRect.height() / 2.0f);
            Logger.log("HalfOvalReveal", "check outline can clip is " + outline.canClip());
        }
    }


}
