/*
 * Builds a 50dp dark horizontal banner holding a text label and, in the action variant, a button,
 * and attaches it to the top of a given RelativeLayout. The banner starts with a negative top
 * margin equal to its height, so it sits just above the parent's top edge, and animateIn slides it
 * down by animating that margin to 0 over 250ms. A Handler timer set for 3500ms then slides it up
 * by its own height with a translation animation and removes it from the parent. In the action
 * variant, a button click invokes the caller's callback and starts the same slide-out and removal.
 */
package app.call;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.CallerIdActivity;

import java.util.Locale;

public final class CallerIdBanner {

    /**
     * Creates the Handler on the calling thread, so this must run on a thread with a Looper,
     * normally the UI thread that owns the layout.
     */
    public static void showBanner(Context context, final RelativeLayout view, String text) {
        final LinearLayout banner = createBannerLayout(context, view, text);
        view.addView(banner);
        animateIn(banner);

        // The banner is not kept anywhere else, so this delayed runnable, through its captured
        // references, is what later removes it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final ViewGroup parent = (ViewGroup) view;
                // Height is read when the timer fires, after layout, so it is the 50dp converted
                // to pixels; at density 2 the banner moves to translationY -100, just out of view
                // above the top.
                TranslationAnimator animator = TranslationAnimator.ofFloat(banner, "translationY", new float[]{-banner.getHeight()});
                animator.addListener(new BaseAnimator.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        // Removal happens only in the end listener, so the banner stays in the
                        // hierarchy until the 250ms slide-out finishes.
                        banner.setVisibility(View.GONE);
                        parent.removeView(banner);
                    }
                });
                animator.setDuration(250L).start();
            }
        }, 3500);
    }

    /**
     * Same life cycle as showBanner, plus a trailing button whose label comes from AppConfig and
     * whose click runs callback.onAction before sliding the banner out.
     */
    public static void showActionBanner(final CallerIdActivity context, final RelativeLayout view, String text, final Callback callback) {
        final LinearLayout banner = createBannerLayout(context, view, text);

        Button button = new Button(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(params);

        // setAllCaps exists only from API level 14, hence the version check.
        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        } else {
            button.getText();
            Locale.getDefault();
        }

        // The size and padding calls that follow run after styling, so their values replace any
        // minimum sizes or padding the styling set.
        ViewUtils.styleButton(context, button);

        // TextView and View keep separate minimum sizes, so both setters are zeroed on each axis
        // to let the button shrink to its text plus padding.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);

        int dp10 = ViewUtils.dpToPx(10, context);
        int dp15 = ViewUtils.dpToPx(15, context);
        // Padding is 15dp left and right and 10dp top and bottom.
        button.setPadding(dp15, dp10, dp15, dp10);

        button.setText(AppConfig.getInstance().bannerButtonText);
        button.setTextColor(XMLAttributes.getInstance(context).getButtonTextColor());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        final ViewGroup parent = (ViewGroup) view;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before the slide-out starts, so its work happens while the
                // banner is still attached.
                callback.onAction();
                TranslationAnimator animator = TranslationAnimator.ofFloat(banner, "translationY", new float[]{-banner.getHeight()});
                animator.addListener(new BaseAnimator.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        banner.setVisibility(View.GONE);
                        parent.removeView(banner);
                    }
                });
                animator.setDuration(250L).start();
            }
        });

        // Added after the label, whose weight of 1 takes the remaining width, so the button sits
        // at the right end of the row.
        banner.addView(button);
        view.addView(banner);
        animateIn(banner);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Timed slide-out with the same distance, duration and removal as the click path.
                TranslationAnimator animator = TranslationAnimator.ofFloat(banner, "translationY", new float[]{-banner.getHeight()});
                animator.addListener(new BaseAnimator.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        banner.setVisibility(View.GONE);
                        parent.removeView(banner);
                    }
                });
                animator.setDuration(250L).start();
            }
        }, 3500);
    }

    /**
     * The parameter is typed RelativeLayout, so the instanceof check passes for any non-null view;
     * a null view leaves the banner without these layout params, and animateIn then skips the
     * animation.
     */
    private static LinearLayout createBannerLayout(Context context, RelativeLayout v, String text) {
        LinearLayout banner = new LinearLayout(context);

        int height = ViewUtils.dpToPx(50, context);

        if (v instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
            // A top margin of minus the height places the banner fully above the parent's top
            // edge, which is the start value animateIn reads.
            params.setMargins(0, -height, 0, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            banner.setLayoutParams(params);
        }

        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setBackgroundColor(Color.parseColor("#4D5161"));

        TextView textView = new TextView(context);
        // Zero width with weight 1 makes the label fill whatever width the button leaves.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        textView.setLayoutParams(params);

        textView.setPadding(ViewUtils.dpToPx(15, context), 0, ViewUtils.dpToPx(15, context), 0);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        banner.addView(textView);
        return banner;
    }

    /**
     * Makes the banner visible and animates its top margin from the current value to 0 over 250ms;
     * if the layout params are not one of the three margin types, the banner just appears without
     * animating.
     */
    private static void animateIn(final LinearLayout view) {
        view.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams layoutParams = null;
        if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        } else if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        }

        if (layoutParams != null) {
            final ViewGroup.MarginLayoutParams finalLayoutParams = layoutParams;
            // With the margin from createBannerLayout at density 2, this runs from -100 to 0.
            PropertyAnimator animator = PropertyAnimator.ofInt(new int[]{finalLayoutParams.topMargin, 0});
            animator.addUpdateListener(new PropertyAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(PropertyAnimator updated) {
                    finalLayoutParams.topMargin = (Integer) updated.getAnimatedValue();
                    // Changing the margin field alone does not move the view; requestLayout makes
                    // each frame's new value take effect.
                    view.requestLayout();
                }
            });

            animator.setDuration(250L);
            animator.start();
        }
    }

    public interface DismissListener {
    }
}
