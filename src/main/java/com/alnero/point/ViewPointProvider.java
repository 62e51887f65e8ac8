/*
 * Reports a view's centre in window coordinates, recomputed on every getPoint call from its
 * current location and size; integer halving rounds odd sizes down.
 */
package com.alnero.point;

import android.graphics.Point;
import android.view.View;

public class ViewPointProvider implements PointProvider {

    private final View view;

    public ViewPointProvider(View view) {
        this.view = view;
    }

    @Override
    public Point getPoint() {

        int[] location = new int[2];
        view.getLocationInWindow(location);

        int x = location[0] + (view.getWidth() / 2);
        int y = location[1] + (view.getHeight() / 2);

        return new Point(x, y);
    }
}
