/*
 * Stand-in for the ViewAnimator library (com.github.florent37.viewanimator), which no registry serves
 * here. Written from this app's calls only and run with Android's animators:
 * animate(view) begins a chain; alpha, translationY, width and height animate the current view (one
 * value: from its current value; two: from, to); andAnimate adds a view that moves in the same step;
 * thenAnimate begins a step that runs when the previous one has ended. duration applies to the current
 * view; accelerate, decelerate, onStart and onStop to the current step. cancel() stops the chain where
 * it is, without calling onStop and without running the later steps.
 */
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class ViewAnimator {

    private static final Property<View, Float> WIDTH = new Property<View, Float>(Float.class, "width") {
        @Override
        public Float get(View view) {
            return (float) view.getWidth();
        }

        @Override
        public void set(View view, Float value) {
            view.getLayoutParams().width = value.intValue();
            view.requestLayout();
        }
    };

    private static final Property<View, Float> HEIGHT = new Property<View, Float>(Float.class, "height") {
        @Override
        public Float get(View view) {
            return (float) view.getHeight();
        }

        @Override
        public void set(View view, Float value) {
            view.getLayoutParams().height = value.intValue();
            view.requestLayout();
        }
    };

    private static class Target {
        final View view;
        long duration = 300;
        final List<Property<View, Float>> properties = new ArrayList<>();
        final List<float[]> values = new ArrayList<>();

        Target(View view) {
            this.view = view;
        }
    }

    private static class Step {
        final List<Target> targets = new ArrayList<>();
        TimeInterpolator interpolator;
        AnimationListener.Start start;
        AnimationListener.Stop stop;
    }

    private final List<Step> steps = new ArrayList<>();
    private Step step;
    private Target target;
    private Animator running;
    private boolean cancelled;

    public static ViewAnimator animate(View view) {
        return new ViewAnimator().thenAnimate(view);
    }

    public ViewAnimator thenAnimate(View view) {
        step = new Step();
        steps.add(step);
        return andAnimate(view);
    }

    public ViewAnimator andAnimate(View view) {
        target = new Target(view);
        step.targets.add(target);
        return this;
    }

    public ViewAnimator alpha(float... values) {
        return property(View.ALPHA, values);
    }

    public ViewAnimator translationY(float... values) {
        return property(View.TRANSLATION_Y, values);
    }

    public ViewAnimator width(float... values) {
        return property(WIDTH, values);
    }

    public ViewAnimator height(float... values) {
        return property(HEIGHT, values);
    }

    private ViewAnimator property(Property<View, Float> property, float[] values) {
        target.properties.add(property);
        target.values.add(values);
        return this;
    }

    public ViewAnimator duration(long duration) {
        target.duration = duration;
        return this;
    }

    public ViewAnimator accelerate() {
        step.interpolator = new AccelerateInterpolator();
        return this;
    }

    public ViewAnimator decelerate() {
        step.interpolator = new DecelerateInterpolator();
        return this;
    }

    public ViewAnimator onStart(AnimationListener.Start start) {
        step.start = start;
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop stop) {
        step.stop = stop;
        return this;
    }

    public ViewAnimator start() {
        run(0);
        return this;
    }

    public void cancel() {
        cancelled = true;
        if (running != null) {
            running.cancel();
        }
    }

    private void run(final int index) {
        if (cancelled || index >= steps.size()) {
            return;
        }
        final Step current = steps.get(index);
        List<Animator> animators = new ArrayList<>();
        for (Target t : current.targets) {
            for (int i = 0; i < t.properties.size(); i++) {
                // One value: ObjectAnimator reads the start value from the view when the step starts.
                ObjectAnimator animator = ObjectAnimator.ofFloat(t.view, t.properties.get(i), t.values.get(i));
                animator.setDuration(t.duration);
                animators.add(animator);
            }
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        if (current.interpolator != null) {
            set.setInterpolator(current.interpolator);
        }
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (current.start != null) {
                    current.start.onStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                if (current.stop != null) {
                    current.stop.onStop();
                }
                run(index + 1);
            }
        });
        running = set;
        set.start();
    }
}
