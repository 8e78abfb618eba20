/*
 * Wraps a View to read and write its layout-params width; the setter changes the params in place
 * and requests a new layout.
 */
package com.bradedex.xz_cidao.tool;

import android.view.View;

public class ViewWidthHolder {

    private View view;

    public ViewWidthHolder(View view) {
        this.view = view;
    }

    @SuppressWarnings("unused")
    public int getWidth() {
        return view.getLayoutParams().width;
    }

    @SuppressWarnings("unused")
    public void setWidth(int width) {
        view.getLayoutParams().width = width;
        view.requestLayout();
    }
}
