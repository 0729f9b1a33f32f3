/*
 * Builds a vertical bar: a centered row holding an icon view and bold white text, and under it a
 * second view whose touch disables it and calls a.q().g() on the host. Values H and G from the
 * host are handed to d and b, and each view's layout params go through host.a with the same value.
 * The background is reapplied from the host's a.s() result: opaque black when true, otherwise the
 * color last stored with the text.
 */
package com.chartboost.sdk.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chartboost.sdk.e;

@SuppressLint("ViewConstructor")
public class y extends LinearLayout {

    final v a;
    private int f = 0x80000000;
    private ax d;
    private TextView e_3;
    private LinearLayout c;
    final ay b;

    public y(final Context context, final v host) {
        super(context);

        this.a = host;
        // This is 8dp converted to pixels and rounded; every padding below uses it.
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        c = new LinearLayout(context);
        c.setGravity(Gravity.CENTER);
        c.setOrientation(LinearLayout.HORIZONTAL);
        c.setPadding(padding, padding, padding, padding);

        d = new ax(context);
        d.setScaleType(ImageView.ScaleType.FIT_CENTER);
        d.setPadding(0, 0, padding, 0);

        LayoutParams iparam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        host.a(iparam, host.H, 1.0f);

        e_3 = new TextView(getContext());
        e_3.setTextColor(0xffffffff);
        e_3.setTypeface(null, Typeface.BOLD);
        e_3.setGravity(Gravity.CENTER);
        // The text is 26sp when e.a(context) is true and 16sp otherwise.
        e_3.setTextSize(TypedValue.COMPLEX_UNIT_SP, e.a(context) ? 26 : 16);

        c.addView(d, iparam);
        c.addView(e_3, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        b = new ay(getContext()) {
            @Override
            protected void a(MotionEvent event) {
                // The view is disabled before the host call, and nothing in this class enables it
                // again.
                y.this.b.setEnabled(false);
                y.this.a.q().g();
            }
        };
        b.setContentDescription("CBWatch");

        b.setPadding(0, 0, 0, padding);

        b.a(ImageView.ScaleType.FIT_CENTER);
        b.setPadding(padding, padding, padding, padding);

        LayoutParams bparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        host.a(bparams, host.G, 1.0f);

        d.a(host.H);
        b.a(host.G);

        addView(c, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(b,  bparams);

        // Sets the initial background from the host's current a.s() value.
        a();
    }

    public void a(boolean dimmed) {
        setBackgroundColor(dimmed ? 0xff000000 : f);
    }

    /**
     * bgColor is stored before the background is reapplied, so later a() calls also use it
     * whenever a.s() is false.
     */
    public void a(String text, int bgColor) {
        e_3.setText(text);
        f = bgColor;
        a(a.s());
    }

    public void a() {
        a(a.s());
    }


}
