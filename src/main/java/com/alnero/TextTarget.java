package com.alnero;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.DynamicLayout;
import android.text.Layout.Alignment;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.text.style.TextAppearanceSpan;

/**
 * Responsible for accommodating the targets description and title and:
 * <p></p>
 * - position these items.<br>
 * - translating them to their canvas bounds.<br>
 * - align them to their canvas.<br>
 * - apply styling to the spans.
 * <p></p>
 * */
class TextTarget {

    private final Context context;

    /**
     * Set when text, span or bounds change. While set, the next draw rebuilds both layouts, and
     * draw clears it afterwards.
     */
    private boolean dirty;
    private Alignment titleAlignment = Alignment.ALIGN_NORMAL;
    private Alignment descriptionAlignment = Alignment.ALIGN_NORMAL;

    /**
     * in array order:<br>
     * x = where the text starts on the canvas.<br>
     * y = where the text starts on the canvas.<br>
     * z = width for the text line.
     * */
    private float[] bounds = new float[3];

    private SpannableString titleText;
    private DynamicLayout titleLayout;
    private final TextPaint titlePaint;
    private MetricAffectingSpan titleSpan;

    private SpannableString descriptionText;
    private DynamicLayout descriptionLayout;
    private final TextPaint descriptionPaint;
    private MetricAffectingSpan descriptionSpan;

    /**
     * Forced alignment of our text over the screen.<br>
     * Default (-1) is automatic calculation from the free space around the target.
     * <p></p>
     * Possible values are:<br>
     * [0] left<br>
     * [1] top<br>
     * [2] right<br>
     * [3] bottom
     * */
    private int forcedGravity = -1;

    /**
     * distance from the canvas edges and the target to the text.
     * */
    private final float padding;
    /**
     * Offset the text representation to below the ActionBar, only when needed.
     * */
    private final float actionBarOffset;

    public TextTarget(Resources res, Context context) {

        padding = res.getDimension(R.dimen.text_padding);
        actionBarOffset = res.getDimension(R.dimen.action_bar_offset);

        this.context = context;

        descriptionPaint = new TextPaint();
        descriptionPaint.setAntiAlias(true);

        titlePaint = new TextPaint();
        titlePaint.setAntiAlias(true);
    }

    /**
     * @param descriptionStyle to apply appearance attributes on the description spannable.
     * */
    public void setDescriptionAppearance(int descriptionStyle) {
        descriptionSpan = new TextAppearanceSpan(context, descriptionStyle);
        setDescriptionText(descriptionText); // build layout around description text
    }

    /**
     * @param width the canvas width for the text.
     * @param screenWidth the canvas extent used for vertical free space and offsets.
     * @param invert to shift the text by a quarter of the canvas within its free space.
     * @param targetRect to position the text in relation to the target item.
     * */
    public void calculateLayout(int width, int screenWidth, boolean invert, Rect targetRect) {

        // Calculate free space from the target item.

        final int leftSpace = targetRect.left * screenWidth;
        final int topSpace = targetRect.top * width;
        final int rightSpace = (width - targetRect.right) * screenWidth;
        final int bottomSpace = (screenWidth - targetRect.bottom) * width;

        // Each space is the area between the target and one canvas edge, using screenWidth as the
        // canvas height. Example: width 1080, screenWidth 1920 and target 100,200,300,400 give
        // 192000, 216000, 1497600 and 1641600, so bottom wins.
        int location = 0;

        // the targets free space
        int[] locations = new int[] {leftSpace, topSpace, rightSpace, bottomSpace};

        // Strict > keeps the first of equal areas, so ties go to left, then top, then right.
        for (int i = 1; i < locations.length; i++) {
            if (locations[i] > locations[location]) {
                location = i;
            }
        }

        // custom alignment
        if (forcedGravity != -1) location = forcedGravity;

        // A forcedGravity outside 0..3 matches no case and leaves the bounds from the previous
        // call.
        switch (location) {
            // The width here is the strip left of the target minus padding on both sides. It goes
            // negative near the left edge, and draw clamps that to 0.
            case 0: {

                // text aligned LEFT: within the left free space (padding)
                bounds[0] = padding;
                bounds[1] = padding;
                // bounds to the left of the target
                bounds[2] = targetRect.left - padding * 2;
                break;
            }
            case 1: {

                // text aligned TOP: within the top free space (padding)
                bounds[0] = padding;
                // Top placement takes actionBarOffset here. Left and right get it later only when
                // not inverted, and bottom never does.
                bounds[1] = padding + actionBarOffset;
                bounds[2] = width - padding * 2;
                break;
            }
            case 2: {
                // text aligned RIGHT: within the right free space (padding)
                bounds[0] = targetRect.right + padding;
                bounds[1] = padding;
                // Example: width 1080, right 300 and padding 16 give a text width of 748.
                bounds[2] = width - targetRect.right - padding * 2;
                break;
            }
            case 3: {

                // text aligned BOTTOM: within the bottom free space (padding)
                bounds[0] = padding;
                bounds[1] = targetRect.bottom + padding;
                bounds[2] = width - padding * 2;
                break;
            }
        }

        // shift the text within its free space
        if (invert) {
            switch (location) {

                // left or right: move down by a quarter
                case 0:
                case 2: {
                    // Integer division, so a screenWidth of 1922 still shifts by 480.
                    bounds[1] += screenWidth / 4;
                    break;
                }

                // top or bottom: halve the width and move right by a quarter
                case 1:
                case 3: {
                    // Halving the width and moving right by a quarter puts the text near the
                    // middle. Example: width 1080 and padding 16 turn 16..1064 into 286..810.
                    bounds[2] /= 2;
                    bounds[0] += width / 4;
                    break;
                }
            }
        } else {
            switch (location) {

                // bounds below the ActionBar
                case 0:
                case 2: {
                    bounds[1] += actionBarOffset;
                    break;
                }
            }
        }

        // Forces draw to rebuild the layouts at the new width.
        dirty = true;
    }

    public void draw(Canvas canvas) {

        if (hasText()) {
            final float[] bounds = getBounds();
            // A Layout rejects a negative width, so a negative bounds[2] from calculateLayout
            // becomes 0.
            final int max = Math.max(0, (int) bounds[2]);

            if (!TextUtils.isEmpty(descriptionText)) {
                canvas.save();

                // Layouts are reused as they are until something marks the state dirty.
                if (dirty) {
                    descriptionLayout = new DynamicLayout(descriptionText, descriptionPaint,
                        max, descriptionAlignment, 1f, 1f, true);
                }

                if (descriptionLayout != null) {
                    canvas.translate(bounds[0], bounds[1]);
                    descriptionLayout.draw(canvas);
                    canvas.restore();
                }
            }

            if (!TextUtils.isEmpty(titleText)) {
                canvas.save();

                if (dirty) {
                    titleLayout = new DynamicLayout(titleText, titlePaint,
                        max, titleAlignment, 1.2f, 1f, true);
                }

                // The title is drawn below the description, offset by the description's height.
                final float descriptionHeight =
                    descriptionLayout != null ? descriptionLayout.getHeight() : 0f;

                if (titleLayout != null) {
                    canvas.translate(bounds[0], descriptionHeight + bounds[1]);
                    titleLayout.draw(canvas);
                    canvas.restore();
                }
            }
        }

        // Cleared even when there is no text. A later setter sets it again.
        dirty = false;
    }

    /**
     * @param alignment for the title DynamicLayout.
     * */
    public void setTitleAlignment(Alignment alignment) {
        this.titleAlignment = alignment;
    }

    /**
     * Override paint for the title text.
     * @param paint used for drawing title.
     * */
    public void setTitlePaint(TextPaint paint) {
        // Copies the attributes into the existing paint, so later changes to the passed paint have
        // no effect here.
        this.titlePaint.set(paint);

        // reset span
        if (titleText != null) {
            // SpannableString copies the spans of its source, so the old span is removed first.
            // Otherwise it would survive into the rebuilt text next to NoOpSpan.
            titleText.removeSpan(titleSpan);
        }

        // replace the span with one that changes nothing
        titleSpan = new NoOpSpan();
        // With no title yet, nothing is built; the NoOpSpan is applied when text is set later.
        setTitleText(titleText); // build layout around title text
    }

    /**
     * @param text for the title span.
     * */
    public void setTitleText(CharSequence text) {

        // Null is ignored and keeps the previous text. Empty text is stored, but hasText treats it
        // as absent.
        if (text != null) {
            final SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(titleSpan, 0, spannableString.length(), 0);
            this.titleText = spannableString;

            dirty = true;
        }
    }

    /**
     * @return the calculated bounds.
     * */
    public float[] getBounds() {
        // Returns the live array, so callers see every later calculateLayout.
        return bounds;
    }

    /**
     * @param titleStyle to apply appearance attributes on the title spannable.
     * */
    public void setTitleAppearance(int titleStyle) {

        titleSpan = new TextAppearanceSpan(context, titleStyle);
        setTitleText(titleText); // build layout around title text
    }

    /**
     * @param alignment for the description DynamicLayout.
     * */
    public void setDescriptionAlignment(Alignment alignment) {
        this.descriptionAlignment = alignment;
    }

    /**
     * Override paint for the description text.
     * @param paint used for drawing description.
     * */
    public void setDescriptionPaint(TextPaint paint) {
        this.descriptionPaint.set(paint);

        // reset span
        if (descriptionText != null) {
            descriptionText.removeSpan(descriptionSpan);
        }

        // replace the span with one that changes nothing
        descriptionSpan = new NoOpSpan();
        setDescriptionText(descriptionText); // build layout around description text
    }

    /**
     * @param text for the description span.
     * */
    public void setDescriptionText(CharSequence text) {

        if (text != null) {
            final SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(descriptionSpan, 0, spannableString.length(), 0);
            this.descriptionText = spannableString;

            dirty = true;
        }
    }

    public boolean hasText() {
        return !TextUtils.isEmpty(descriptionText) ||
                !TextUtils.isEmpty(titleText);
    }

    /**
     * A span that changes nothing.
     * */
    private static class NoOpSpan extends MetricAffectingSpan {

        /**
         * Both methods leave the paint untouched, so the paint given to setTitlePaint or
         * setDescriptionPaint alone decides the look.
         */
        @Override
        public void updateMeasureState(TextPaint textPaint) {

        }

        @Override
        public void updateDrawState(TextPaint textPaint) {

        }
    }
}
