// Stands in for material-dialogs' MaterialSimpleListItem (com.afollestad.material-dialogs:commons 0.9): one row (icon and text)
// of a simple list dialog.
package com.afollestad.materialdialogs.simplelist;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class MaterialSimpleListItem {

    private final Builder builder;

    private MaterialSimpleListItem(Builder builder) {
        this.builder = builder;
    }

    public Drawable getIcon() {
        return builder.icon;
    }

    public CharSequence getContent() {
        return builder.content;
    }

    /**
     * The library's builder also offers icon padding, background colour and tag setters; this one
     * keeps only the icon and text.
     */
    public static class Builder {

        private final Context context;
        protected Drawable icon;
        protected CharSequence content;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder icon(int iconRes) {
            return icon(context.getResources().getDrawable(iconRes, context.getTheme()));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public MaterialSimpleListItem build() {
            return new MaterialSimpleListItem(this);
        }
    }
}
