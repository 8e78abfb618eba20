// Stand-in for androidx.appcompat.app.ActionBarDrawerToggle (AndroidX AppCompat library): the toolbar's
// navigation button opens and closes the drawer.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final DrawerLayout mDrawerLayout;
    private final Toolbar mToolbar;
    private final Activity mActivity;
    private final int mOpenDescription, mCloseDescription;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        mActivity = activity;
        mDrawerLayout = drawerLayout;
        mToolbar = toolbar;
        mOpenDescription = openDrawerContentDescRes;
        mCloseDescription = closeDrawerContentDescRes;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            }
        });
    }

    public void syncState() {
        mToolbar.setNavigationIcon(new MenuIcon(mActivity.getResources().getDisplayMetrics().density));
        boolean open = mDrawerLayout.isDrawerOpen(Gravity.START);
        mToolbar.setNavigationContentDescription(open ? mCloseDescription : mOpenDescription);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    /**
     * Empty in this stub, whereas AppCompat's toggle turns its hamburger icon into an arrow as the
     * slide offset changes.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        mToolbar.setNavigationContentDescription(mCloseDescription);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        mToolbar.setNavigationContentDescription(mOpenDescription);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    private static final class MenuIcon extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mSize;

        MenuIcon(float density) {
            mSize = Math.round(24 * density);
            // Always white in this stub, whereas AppCompat's drawer arrow icon takes its colour
            // from the theme.
            mPaint.setColor(0xffffffff);
            mPaint.setStrokeWidth(2 * density);
        }

        @Override
        public void draw(Canvas canvas) {
            float w = getBounds().width(), h = getBounds().height();
            for (int i = 1; i <= 3; i++) {
                float y = getBounds().top + h * (i + 1) / 6f;
                canvas.drawLine(getBounds().left + w / 6f, y, getBounds().right - w / 6f, y, mPaint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return mSize;
        }

        @Override
        public int getIntrinsicHeight() {
            return mSize;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
