package com.alnero;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

/**
 * Pure visual target.
 * <p></p>
 * The icon is loaded with {@link ResourcesCompat#getDrawable(android.content.res.Resources, int, android.content.res.Resources.Theme)}.
 * <p></p>
 * */
class CircleTarget implements Target {

    private final Paint bitmapPaint;

    /**
     * The icon drawn centred on the target; it can be tinted.
     *
     * {@link R.drawable#cling_bleached}.
     * */
    protected final Drawable icon;

    protected final Paint circlePaint;

    /**
     * The radius of the inner part of the target. This is different than the bounds of the target drawable.
     * */
    private final float radius;

    protected int clearColor;

    /**
     * @param theme used to resolve the target drawable.
     * */
    public CircleTarget(Resources res, Resources.Theme theme) {

        // With MULTIPLY the result is source times destination for both alpha and colour. A fully
        // transparent source therefore turns every pixel under the circle transparent, which cuts
        // a hole in the overlay.
        PorterDuffXfermode xfermodeMultiply = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
        circlePaint = new Paint();

        // 0xFFFFFF carries no alpha byte, so this colour is already fully transparent; setAlpha(0)
        // keeps it at zero either way.
        circlePaint.setColor(0xFFFFFF);
        circlePaint.setAlpha(0);
        circlePaint.setXfermode(xfermodeMultiply);
        circlePaint.setAntiAlias(true);

        bitmapPaint = new Paint();

        radius = res.getDimension(R.dimen.showcase_radius);
        icon = ResourcesCompat.getDrawable(res, R.drawable.cling_bleached, theme);
    }

    @Override
    public int getWidth() {
        return icon.getIntrinsicWidth();
    }

    /**
     * @param tint to re-tint the target stroke.
     * */
    @Override
    public void setTint(int tint) {
        // MULTIPLY scales each icon pixel by the tint. White areas take the tint colour and
        // transparent areas stay transparent.
        icon.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void clearBitmap(Bitmap bitmap) {
        // Fills the whole bitmap before the target is drawn. clearColor is 0 until setClearColor
        // is called.
        bitmap.eraseColor(clearColor);
    }

    /**
     * Distinct method to draw the target items to their canvas.
     * @param angle not used here.
     * */
    @Override
    public void drawTarget(Bitmap bitmap, float viewX, float viewY, float angle) {

        // The bitmap must be mutable, or the Canvas constructor throws.
        final Canvas c = new Canvas(bitmap);

        // Drawn before the icon, so the icon lands on top of the cleared circle.
        c.drawCircle(viewX, viewY, radius, circlePaint);

        // drawables are in the corner and not positioned
        final int dX = getWidth() / 2;
        final int dY = getHeight() / 2;

        // not only put in the right place but also resize at the same time since those are not views.
        final int left = (int) (viewX - dX);
        final int top = (int) (viewY - dY);
        // Bounds are reset on every draw to the intrinsic size, centred on the view point.
        // Example: width 48 at viewX 100 gives left 76 and right 124. Odd sizes lose half a pixel
        // to integer division.
        icon.setBounds(left, top, left + getWidth(), top + getHeight());
        icon.draw(c);
    }

    /**
     * Draws the prepared bitmap onto the canvas.
     * */
    @Override
    public void drawBitmapOverlay(Canvas canvas, Bitmap opaqueBitmap) {
        canvas.drawBitmap(opaqueBitmap, 0, 0, bitmapPaint);
    }

    @Override
    public int getHeight() {
        return icon.getIntrinsicHeight();
    }

    @Override
    public float getRadius() {
        return radius;
    }

    @Override
    public void setClearColor(int color) {
        clearColor = color;
    }
}
