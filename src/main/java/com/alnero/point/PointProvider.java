/*
 * Supplies a point on demand; DEFAULT builds a new fixed point per call.
 */
package com.alnero.point;

import android.graphics.Point;

public interface PointProvider {

    Point getPoint();

    PointProvider DEFAULT = new PointProvider() {
        @Override
        public Point getPoint() {
            return new Point(1000000, 1000000);
        }
    };
}
