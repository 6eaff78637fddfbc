/*
 * Draws a bar chart of a battery's charges from the extras of the hosting Activity's Intent.
 * Accu.Restore supplies the capacity, "charges" gives the count, and Charge.Restore(extras, n)
 * supplies each record. Each bar's height is its charge as a share of capacity. The part of a bar
 * above 80% of capacity is drawn orange, and the part above 90% is drawn red. A labelled mAh grid
 * and the 80% and 90% lines are drawn on top. The canvas is then rotated so that each bar's date
 * and amount are written upward along the bar.
 */
package com.ixsanex.lipostat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

//----------------------------------------------------------------------------
public class ShowChargesView extends View {
    //------------------------------------------------------------------------
    private int width  = 0;
    private int height = 0;
    /**
     * Taken from the hosting Activity in both constructors, so the context must be an Activity or
     * the cast throws.
     */
    Intent intent;
    //------------------------------------------------------------------------
    public ShowChargesView (Context context) {
        super(context);
        intent = ((Activity)context).getIntent();
    }
    //------------------------------------------------------------------------
    public ShowChargesView (Context context, AttributeSet attrs) {
        super(context, attrs);
        intent = ((Activity)context).getIntent();
    }
    //------------------------------------------------------------------------
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered size whatever the measure mode; onDraw scales everything to these
        // values.
        width  = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
    //------------------------------------------------------------------------
    protected void onDraw (Canvas canvas) {
        Bundle extras = intent.getExtras();
        Paint paint = new Paint();
        Accu accu = new Accu();
        Charge charge = new Charge();
        int n, m;
        float x, y;
        // Plot height with a 10 px top margin: every y is h - value + 10, so full capacity maps to
        // y=10 and zero maps to y=height.
        int h = height - 10; 
        String s;
        float ts = 10;
        Rect srcrect = new Rect();
        RectF dstrect = new RectF();
        Resources res = getResources();
        Bitmap bgreen = BitmapFactory.decodeResource(res, R.drawable.greenbar);
        Bitmap borange = BitmapFactory.decodeResource(res, R.drawable.orangebar);
        Bitmap bred = BitmapFactory.decodeResource(res, R.drawable.redbar);
        // One source rectangle, the whole green bitmap, is used to stretch all three bitmaps into
        // dstrect.
        srcrect.set(0, 0, bgreen.getWidth(), bgreen.getHeight());
        accu.Restore(extras);
        int charges = extras.getInt("charges");
        // Width per bar, for example 480 px / 12 charges = 40 px; with zero charges neither loop
        // runs.
        float bw = (float)width / charges;
        paint.setStyle(Paint.Style.FILL);
        DrawFilter filter = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG);
        canvas.setDrawFilter(filter);
        for (n = 0, x = 0; n < charges; n++, x += bw) {
            charge.Restore(extras, n);
            // paint green bar
            paint.setARGB(255, 0, 255, 0);
            dstrect.left = x;
            // The -1 leaves a one-pixel gap between neighbouring bars.
            dstrect.right = x + bw - 1;
            // With h=300, cap 2200 and charge 1100: 300 - 150 + 10 = 160.
            dstrect.top = h - (float)h * charge.charge / accu.cap + 10;
            dstrect.bottom = h + 10;
            canvas.drawBitmap(bgreen, srcrect, dstrect, paint);
            // paint any orange bar
            dstrect.bottom = h - h * (accu.cap * 0.8f) / accu.cap + 10;
            if (dstrect.bottom > dstrect.top) {
                paint.setARGB(255, 255, 255, 0);
                canvas.drawBitmap(borange, srcrect, dstrect, paint);
            }
            // paint any red bar
            dstrect.bottom = h - h * (accu.cap * 0.9f) / accu.cap + 10;
            if (dstrect.bottom > dstrect.top) {
                paint.setARGB(255, 255, 0, 0);
                canvas.drawBitmap(bred, srcrect, dstrect, paint);
            }
        }
        paint.setTextSize(ts);
        paint.setARGB(160, 255, 255, 255);
        s = Integer.toString(accu.cap);
        canvas.drawText(s, 2, ts+3, paint);
        canvas.drawLine(30, ts, width-30, ts, paint);
        canvas.drawText(s, width-25, ts+3, paint);
        // find step size
        for (n = 100; (float)h / (accu.cap / n) <= 1.5*ts; n += 100) {
        }
        // paint the lines
        for (m = accu.cap - n; m > 0; m -= n) {
            y = h - (float)h * m / accu.cap + 10;
            s = Integer.toString(m);
            canvas.drawText(s, 2, y+3, paint);
            canvas.drawLine(30, y, width-30, y, paint);
            canvas.drawText(s, width-25, y+3, paint);
        }
        paint.setARGB(160, 192, 192, 0);
        y = h - (h * 0.8f) + 10;
        canvas.drawLine(30, y, width-30, y, paint);
        paint.setARGB(160, 255, 0, 0);
        y = h - (h * 0.9f) + 10;
        canvas.drawLine(30, y, width-30, y, paint);
        // After a 270° turn, a point (X,Y) lands on screen at (Y,-X). Text drawn at (-h,
        // x+bw-ts/4) therefore starts at screen y=h near the bar's right edge and runs upward.
        canvas.rotate(270f, 0f, 0f);
        charges = extras.getInt("charges");
        for (n = 0, x = 0; n < charges; n++, x += bw) {
            charge.Restore(extras, n);
            paint.setARGB(160, 0, 0, 0);
            // Date as "d.M.yyyy h:mm" followed by the amount in mAh.
            s = DateFormat.format("d.M.yyyy h:mm  ", charge.millis).toString();
            s += Integer.toString(charge.charge);
            s += " mAh";
            canvas.drawText(s, -h, x + bw - (ts / 4), paint);
        }
    }
}
