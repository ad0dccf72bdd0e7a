/*
 * Builds in code the view the web dialog shows and exposes its children through getters; it sets
 * no listeners or visibility itself. The outer LinearLayout centres one RelativeLayout. Inside it,
 * the web view, progress bar, error panel and close button are stacked in the order they are
 * added, each later one drawn above the earlier ones. The login or payment size is chosen once, at
 * construction.
 */
package com.garvevio.opensdk.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvevio.opensdk.core.SdkUtils;

/**
 * The web dialog's view, built in code: a RelativeLayout holding the web view, a progress view, an
 * error view with a "Retry" button, and a close button. The login view is 300x458 dp (300x300 in
 * landscape) in the middle; the payment view fills the dialog.
 */
public class WebDialogLayout extends LinearLayout {
    private final RelativeLayout relativeLayout;
    private final WebView webView;
    private final ProgressBar pbBar;
    private final LinearLayout layoutError;
    private final TextView tvError;
    private final Button btnRetry;
    private final CloseButton close;

    public WebDialogLayout(Context context, boolean isPaymentView) {
        super(context);
        // Centres the fixed-size login box; the payment box fills the whole dialog either way.
        setGravity(Gravity.CENTER);
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        relativeLayout = new RelativeLayout(context);
        if (isPaymentView) {
            relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(match, match));
        } else {
            // Orientation is read only here, so a rotation after construction keeps the old height
            // unless the layout is built again.
            boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // For example, at density 2 the portrait login box is 600 by 916 pixels.
            relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(SdkUtils.dp2px(context, 300f),
                    SdkUtils.dp2px(context, landscape ? 300f : 458f)));
        }
        addView(relativeLayout);

        webView = new WebView(context);
        // Added first, so every later child is drawn above the web view.
        relativeLayout.addView(webView, new RelativeLayout.LayoutParams(match, match));

        pbBar = new ProgressBar(context);
        relativeLayout.addView(pbBar, new RelativeLayout.LayoutParams(match, match));

        layoutError = new LinearLayout(context);
        layoutError.setOrientation(VERTICAL);
        layoutError.setGravity(Gravity.CENTER);
        tvError = new TextView(context);
        tvError.setTextColor(Color.WHITE);
        tvError.setGravity(Gravity.CENTER);
        layoutError.addView(tvError);
        btnRetry = new Button(context);
        btnRetry.setText("Retry");
        layoutError.addView(btnRetry);
        // The error panel covers the web view and progress bar, which were added before it.
        relativeLayout.addView(layoutError, new RelativeLayout.LayoutParams(match, match));

        // Added last, so it stays on top of every other child and can still be clicked while the
        // error panel covers the page.
        close = new CloseButton(context);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayout.addView(close, closeParams);
    }

    /**
     * These getters let the dialog code wire up, show and hide the children, since none of that
     * happens here.
     */
    public RelativeLayout getRelativeLayout() {
        return relativeLayout;
    }

    public WebView getWebView() {
        return webView;
    }

    public ProgressBar getPbBar() {
        return pbBar;
    }

    public LinearLayout getLayoutError() {
        return layoutError;
    }

    public Button getBtnRetry() {
        return btnRetry;
    }

    public TextView getTvError() {
        return tvError;
    }

    public CloseButton getClose() {
        return close;
    }
}
