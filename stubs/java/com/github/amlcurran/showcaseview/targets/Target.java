// Stands in for ShowcaseView's Target (com.github.amlcurran.showcaseview): the point a showcase highlights.
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public interface Target {

    Point getPoint();
}
