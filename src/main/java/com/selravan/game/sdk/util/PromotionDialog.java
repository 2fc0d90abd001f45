/*
 * Shows a promotional image in a dialog whose content stays hidden behind a progress bar until at
 * least one of two downloaded bitmaps (portrait and landscape) is available. Each constructor
 * inflates the layout and shows the dialog at once. It also installs a layout listener that sizes
 * the image to its aspect ratio. setupView then loads the images on background threads and
 * attaches listeners. On the main thread it applies the bitmap for the current orientation through
 * configurationChanged, reveals the content and starts an optional countdown. The countdown, the
 * close views, quick taps and cancel all end in dismiss, which also stops the countdown, and
 * report through OnCallback.onDismiss.
 */
package com.selravan.game.sdk.util;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selravan.game.R;
import com.selravan.game.sdk.customapi.model.CustomPromotion;

import java.io.IOException;

@SuppressWarnings("unused")
public class PromotionDialog extends Dialog {

    private static final boolean IS_FEATURE_PROMOTION_IN_PORTRAIT = false;

    /**
     * Countdown length in seconds handed to processTimeInterval; zero or less means no countdown
     * label and no automatic dismissal.
     */
    private int mTimeToDisplay;
    private Context mContext;

    private ViewGroup containerView, promotionContainer, continueView;
    private ImageView ivImage, ivClose;
    private ProgressBar progressBar;
    private TextView tvContinue;
    /**
     * Display size in pixels, read at construction and refreshed by configurationChanged; the
     * layout listener uses it for height limits and side margins.
     */
    private int widthDisplay, heightDisplay;

    /**
     * Time of the last ACTION_DOWN on containerView; a move resets it to 0, so a drag is never
     * taken as a tap.
     */
    private long clickStartTime;

    /**
     * Right margins from the inflated layout, captured once so the layout listener can restore
     * them before each resize.
     */
    private int ivClose_right_margin_default;
    private int continueView_right_margin_default;

    /**
     * Seconds elapsed in the countdown; showTime displays mTimeToDisplay minus this value.
     */
    private int count;
    private Handler mHandler;
    private Runnable mRunnable;

    public interface OnCallback {
        void onDismiss();

        void onPromotionClicked();
    }

    /**
     * Written by the loader threads in setupView and read on the main thread once loading ends;
     * either stays null if its link is empty or its download fails.
     */
    private Bitmap bitmap;
    private Bitmap bitmapLandscape;

    public PromotionDialog(Context context) {
        super(context);
        initView(context);
    }

    public PromotionDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    protected PromotionDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView(context);
    }

    /**
     * Shared by the close views, the cancel listener and the quick-tap handler; dismiss also
     * cancels any pending countdown tick.
     */
    private void dismissDialog(OnCallback onCallback) {
        dismiss();
        if (onCallback != null) {
            onCallback.onDismiss();
        }
    }

    private View.OnClickListener dismissViewClickListener(final OnCallback onCallback) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(onCallback);
            }
        };
    }

    /**
     * Called by every constructor. The dialog is shown immediately with containerView hidden, so
     * only the progress bar is visible until setupView reveals the content.
     */
    private void initView(final Context context) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_promotion);

        mContext = context;

        containerView = findViewById(R.id.containerView);
        promotionContainer = findViewById(R.id.promotionContainer);
        ivImage = findViewById(R.id.ivImage);
        progressBar = findViewById(R.id.progressBar);
        continueView = findViewById(R.id.continueView);
        tvContinue = findViewById(R.id.tvContinue);
        ivClose = findViewById(R.id.ivClose);

        // These casts require continueView to sit in a LinearLayout and ivClose in a
        // RelativeLayout in dialog_promotion; another parent type would throw ClassCastException.
        continueView_right_margin_default = ((LinearLayout.LayoutParams) continueView.getLayoutParams()).rightMargin;
        ivClose_right_margin_default = ((RelativeLayout.LayoutParams) ivClose.getLayoutParams()).rightMargin;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        widthDisplay = displayMetrics.widthPixels;
        heightDisplay = displayMetrics.heightPixels;

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        show();
        containerView.setVisibility(View.INVISIBLE);

        // The first child of containerView holds the image and its controls; the listener below
        // changes its margins and the image height.
        final View promotionContainerView = containerView.getChildAt(0);

        // Fires on every layout of containerView, including layouts caused by its own
        // setLayoutParams calls; the height comparison at the end keeps it from re-triggering
        // forever.
        containerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) promotionContainerView.getLayoutParams();
                ViewGroup.LayoutParams ivImageParams = ivImage.getLayoutParams();

                // With no drawable there is nothing to size, and zero heights mean layout has not
                // finished; both cases wait for a later pass.
                if (ivImage.getDrawable() == null) {
                    return;
                }

                // Height-to-width ratio of the image, e.g. an 800x1200 bitmap gives 1.5.
                float ratio = (float) ivImage.getDrawable().getIntrinsicHeight() / (float) ivImage.getDrawable().getIntrinsicWidth();

                if (containerView.getHeight() == 0 || promotionContainerView.getHeight() == 0) {
                    return;
                }

                // Default height scales the image to the container width: 720 px wide at ratio 1.5
                // gives 1080.
                int maxHeight = (int) Math.floor(containerView.getWidth() * ratio);

                // configurationChanged resets the inner view to WRAP_CONTENT, so resizing happens
                // only after it has run.
                if (frameLayoutParams.height == FrameLayout.LayoutParams.WRAP_CONTENT) {

                    ((LinearLayout.LayoutParams) continueView.getLayoutParams()).rightMargin = continueView_right_margin_default;
                    ((RelativeLayout.LayoutParams) ivClose.getLayoutParams()).rightMargin = ivClose_right_margin_default;

                    if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                        // In landscape the height fills the screen minus the status bar and
                        // continue row. With no landscape bitmap it starts from widthDisplay and
                        // also subtracts the navigation bar.
                        if (bitmapLandscape == null) {
                            maxHeight = widthDisplay - getStatusBarHeight(mContext) - getNavigationBarHeight(mContext) - continueView.getHeight();
                        } else {
                            maxHeight = heightDisplay - getStatusBarHeight(mContext) - continueView.getHeight();
                        }
                    } else {

                        // In portrait the height is capped when image plus continue row would
                        // overflow the container, leaving room for the continue text and close
                        // icon.
                        if (maxHeight + continueView.getHeight() > containerView.getHeight()) {
                            maxHeight = containerView.getHeight() - tvContinue.getHeight() - ivClose.getHeight();
                        }

                        //set layout to center
                        frameLayoutParams.gravity = Gravity.CENTER;
                    }

                    // Equal side margins center the scaled image: widthDisplay 1080, maxHeight
                    // 1200 and ratio 1.5 give an image width of 800, so each margin is (1080 -
                    // 800) / 2 = 140.
                    int margin = (int) ((widthDisplay - maxHeight / ratio) / 2.0f);

                    frameLayoutParams.leftMargin = frameLayoutParams.rightMargin = margin;

                    // Updating only on a real change keeps the resulting relayout from calling
                    // this listener into an endless loop.
                    if (ivImageParams.height != maxHeight) {
                        ivImageParams.height = maxHeight;
                        promotionContainerView.setLayoutParams(frameLayoutParams);
                        ivImage.setLayoutParams(ivImageParams);
                    }
                }
            }
        });
    }

    /**
     * Called from setupView once loading has started. ivImage clicks report onPromotionClicked
     * without closing, while the close icon, continue row, surrounding container and a back-press
     * cancel all close the dialog.
     */
    private void setListeners(final OnCallback onCallback) {

        ivClose.setOnClickListener(dismissViewClickListener(onCallback));
        continueView.setOnClickListener(dismissViewClickListener(onCallback));
        promotionContainer.setOnClickListener(dismissViewClickListener(onCallback));

        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCallback != null) {
                    onCallback.onPromotionClicked();
                }
            }
        });

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

                dismissDialog(onCallback);
            }
        });

        // A touch counts as a tap only if released within 1000 ms of ACTION_DOWN with no
        // ACTION_MOVE between; such a tap closes the dialog and consumes the up event.
        containerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        clickStartTime = SystemClock.elapsedRealtime();
                        break;

                    case MotionEvent.ACTION_UP:
                        // The check that clickStartTime is above 0 rejects gestures where a move
                        // has reset it.
                        if (clickStartTime > 0 && (SystemClock.elapsedRealtime() - clickStartTime) < 1000) {

                            dismissDialog(onCallback);
                            result = true;
                        }

                        break;

                    case MotionEvent.ACTION_MOVE:
                        clickStartTime = 0;
                        break;
                }

                return result;
            }
        });
    }

    /**
     * With a positive interval, the runnable fires every second, increments count and refreshes
     * the label, then dismisses once count reaches the total. For 5 s the label shows 5 down to 0
     * and the dialog closes on the sixth tick, about 6 s after start.
     */
    private void processTimeInterval(int timeInterval, final OnCallback onCallback) {

        mTimeToDisplay = timeInterval;

        if (mTimeToDisplay > 0) {

            showTime();
            count = 0;
            // A Handler built this way binds to the calling thread's looper; this runs inside
            // completed, which is always posted to the main thread.
            mHandler = new Handler();

            mRunnable = new Runnable() {
                @Override
                public void run() {
                    if (count < mTimeToDisplay) {
                        count++;
                        showTime();
                        mHandler.postDelayed(mRunnable, 1000);

                    } else {
                        dismiss();
                        if (onCallback != null) {
                            onCallback.onDismiss();
                        }
                    }
                }
            };

            mHandler.postDelayed(mRunnable, 1000);

        }
    }

    /**
     * Called from dismiss so a pending tick cannot fire after the dialog has closed.
     */
    private void removeTimeInterval() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);

        }
    }

    /**
     * Label is the continue_to_game string followed by the remaining seconds in parentheses, e.g.
     * " (3s)".
     */
    private void showTime() {
        if (mContext != null && mTimeToDisplay > 0) {
            int time = mTimeToDisplay - count;
            tvContinue.setText(mContext.getString(R.string.continue_to_game) + " (" + time + "s)");
        }
    }

    /**
     * Public so the host can forward rotations; setupView also calls it once loading ends. It
     * picks the bitmap for the orientation, falling back to the other when one is missing. It
     * sizes containerView to the screen minus the status bar and resets the inner view to
     * WRAP_CONTENT so the layout listener recomputes the image size.
     */
    public void configurationChanged(Configuration config) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        widthDisplay = displayMetrics.widthPixels;
        heightDisplay = displayMetrics.heightPixels;

        // Casts assume containerView and its first child both have FrameLayout parents.
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) containerView.getLayoutParams();
        View childView = containerView.getChildAt(0);
        FrameLayout.LayoutParams promotionContainerViewLayoutParams = (FrameLayout.LayoutParams) childView.getLayoutParams();

        frameLayoutParams.gravity = Gravity.CENTER;

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // In landscape the container is resized only when a bitmap exists. The inner view is
            // pinned to the top and scrolled down after a delay.
            if (bitmapLandscape != null || bitmap != null) {
                ivImage.setImageBitmap((bitmapLandscape != null) ? bitmapLandscape : bitmap);

                frameLayoutParams.width = widthDisplay;
                frameLayoutParams.height = heightDisplay - getStatusBarHeight(getContext());
            }

            promotionContainerViewLayoutParams.gravity = Gravity.TOP;

            scrollDown(findViewById(R.id.containerView));
        } else {

            if (bitmap != null || bitmapLandscape != null) {
                ivImage.setImageBitmap((bitmap != null) ? bitmap : bitmapLandscape);

            }

            frameLayoutParams.width = widthDisplay;
            frameLayoutParams.height = heightDisplay - getStatusBarHeight(getContext());
            promotionContainerViewLayoutParams.gravity = Gravity.CENTER;
        }

        promotionContainerViewLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Overridden so every dismissal, including countdown expiry and failed loads, also removes the
     * pending countdown tick.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        removeTimeInterval();
    }


    /**
     * Looks up the platform dimension by name and returns 0 when the resource is absent;
     * getNavigationBarHeight below works the same way.
     */
    public int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    public int getNavigationBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Starts one loader thread per non-empty link. The landscape thread completes on its own only
     * when there is no portrait link; otherwise the portrait thread joins it before posting
     * completed. So completed runs once, with both bitmaps settled. With both links empty, nothing
     * loads and the dialog closes immediately.
     */
    public void setupView(final CustomPromotion data, final OnCallback onCallback) {


        // Runs on the main thread. With at least one bitmap it lays out, reveals the content,
        // scrolls and starts the countdown; with none it logs both links and closes.
        final Runnable completed = new Runnable() {

            @Override
            public void run() {

                // A dialog closed while the images loaded has already told the caller.
                if (!isShowing()) {
                    return;
                }

                if (bitmap != null || bitmapLandscape != null) {

                    configurationChanged(mContext.getResources().getConfiguration());

                    progressBar.setVisibility(View.GONE);
                    containerView.setVisibility(View.VISIBLE);

                    scrollDown(findViewById(R.id.containerView));

                    processTimeInterval(data.getTimeToDisplay(), onCallback);
                } else {
                    Log.e("invalid image at : " + data.getImageLink() + " and " + data.getImageLandscapeLink());

                    dismiss();
                    if (onCallback != null) {
                        onCallback.onDismiss();
                    }
                }
            }
        };

        Thread t1 = null;
        if (!SelravanUtil.isEmpty(data.getImageLandscapeLink())) {
            t1 = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        bitmapLandscape = SelravanUtil.getBitmap(data.getImageLandscapeLink());

                        Log.d("landscape bitmap loaded");
                    } catch (IOException e) {
                        Log.d("failed loading landscape bitmap");
                    }

                    // This thread finishes loading only when there is no portrait link; the cast
                    // requires the dialog to have been created with an Activity context.
                    if (SelravanUtil.isEmpty(data.getImageLink())) {
                        ((Activity) mContext).runOnUiThread(completed);
                    }
                }

            });
            t1.start();
        }

        final Thread catchLandscapeImageThread = t1;

        if (!SelravanUtil.isEmpty(data.getImageLink())) {

            progressBar.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        bitmap = SelravanUtil.getBitmap(data.getImageLink());
                        Log.d("bitmap loaded");
                    } catch (Exception e) {
                        Log.d("failed loading bitmap");
                    } finally {
                        // wait for the landscape image before completing
                        try {
                            // Joining the landscape thread ensures both bitmap fields are written
                            // before completed reads them; an interrupt skips the wait.
                            if (catchLandscapeImageThread != null) {
                                catchLandscapeImageThread.join();
                            }
                        } catch (InterruptedException ignore) {
                        }
                    }

                    // Posted to the main looper because completed touches views.
                    new Handler(Looper.getMainLooper()).post(completed);

                }

            }).start();
        }


        // With no links no thread starts, so the dialog closes here; listeners are still attached
        // afterwards.
        if (SelravanUtil.isEmpty(data.getImageLandscapeLink()) && SelravanUtil.isEmpty(data.getImageLink())) {

            dismiss();
            if (onCallback != null) {
                onCallback.onDismiss();
            }
        }

        setListeners(onCallback);
    }

    /**
     * After a 1 s delay, scrollY is animated over 1 s toward the view's height; ScrollView clamps
     * the target to its scroll range.
     */
    private void scrollDown(final ScrollView scrollView) {
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {

                ObjectAnimator objectAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", scrollView.getHeight());
                objectAnimator.setDuration(1000);
                objectAnimator.start();
            }
        }, 1000);
    }
}
