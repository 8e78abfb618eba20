// Stands in for Fresco's DraweeController (com.facebook.fresco): loads an image into a DraweeView's hierarchy.
package com.facebook.drawee.interfaces;

import android.view.MotionEvent;

public interface DraweeController {

    DraweeHierarchy getHierarchy();

    void setHierarchy(DraweeHierarchy hierarchy);

    void onAttach();

    void onDetach();

    boolean onTouchEvent(MotionEvent event);
}
