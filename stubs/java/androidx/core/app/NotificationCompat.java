// Stand-in for androidx.core.app.NotificationCompat (AndroidX Core library), over Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    public static final String CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE;

    public static class Builder {
        private final Notification.Builder mBuilder;

        /**
         * Needs API 26 in this stub because it calls the two-argument framework constructor,
         * whereas the AndroidX builder ignores the channel on older releases.
         */
        public Builder(Context context, String channelId) {
            mBuilder = new Notification.Builder(context, channelId);
        }

        public Builder(Context context) {
            mBuilder = new Notification.Builder(context);
        }

        public Builder setCategory(String category) {
            mBuilder.setCategory(category);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            mBuilder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }
}
