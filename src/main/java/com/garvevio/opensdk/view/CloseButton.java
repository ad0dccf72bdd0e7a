/*
 * A plain Button styled as a dark grey rounded rectangle with white "Close" text.
 */
package com.garvevio.opensdk.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

import com.garvevio.opensdk.core.SdkUtils;

/**
 * Placeholder close button: a solid dark round rectangle with the word "Close".
 */
public class CloseButton extends Button {

    public CloseButton(Context context) {
        super(context);
        setText("Close");
        setTextColor(Color.WHITE);
        // The 4 dp corner radius is converted to pixels because the drawable takes pixel values.
        setBackground(SdkUtils.roundRectDrawable(0xFF555555, SdkUtils.dp2px(context, 4f)));
    }
}
