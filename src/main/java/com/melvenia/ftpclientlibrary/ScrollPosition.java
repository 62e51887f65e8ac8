/*
 * An immutable pair of a list position and a top offset.
 */
package com.melvenia.ftpclientlibrary;

public final class ScrollPosition {

    private final int position, top;

    public ScrollPosition(int position, int top) {

        this.position = position;
        this.top = top;
    }

    public int getPosition() {

        return position;
    }

    public int getTop() {

        return top;
    }
}
