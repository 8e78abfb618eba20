// Stands in for Fresco's ControllerListener (com.facebook.fresco): told when a controller submits, sets or fails an image.
package com.facebook.drawee.controller;

import android.graphics.drawable.Animatable;

public interface ControllerListener<INFO> {

    void onSubmit(String id, Object callerContext);

    void onFinalImageSet(String id, INFO imageInfo, Animatable animatable);

    void onFailure(String id, Throwable throwable);
}
