// Stands in for material-dialogs' MaterialSimpleListAdapter (com.afollestad.material-dialogs:commons 0.9): the rows of a
// simple list dialog; a tapped row is handed to the callback with the dialog that shows it.
package com.afollestad.materialdialogs.simplelist;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

public class MaterialSimpleListAdapter extends RecyclerView.Adapter<MaterialSimpleListAdapter.SimpleListVH> {

    private final Callback callback;
    private final List<MaterialSimpleListItem> items = new ArrayList<>();
    private MaterialDialog dialog;

    public MaterialSimpleListAdapter(Callback callback) {
        this.callback = callback;
    }

    public void add(MaterialSimpleListItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void setDialog(MaterialDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Each row is built in code here, where the library inflates its own row layout.
     */
    @Override
    public SimpleListVH onCreateViewHolder(ViewGroup parent, int viewType) {
        float density = parent.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding((int) (16 * density), (int) (12 * density), (int) (16 * density), (int) (12 * density));
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView icon = new ImageView(parent.getContext());
        int size = (int) (40 * density);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(size, size);
        iconParams.rightMargin = (int) (16 * density);
        row.addView(icon, iconParams);
        TextView title = new TextView(parent.getContext());
        title.setTextSize(16);
        row.addView(title);
        return new SimpleListVH(row, icon, title);
    }

    @Override
    public void onBindViewHolder(SimpleListVH holder, int position) {
        MaterialSimpleListItem item = items.get(position);
        holder.icon.setImageDrawable(item.getIcon());
        holder.icon.setVisibility(item.getIcon() == null ? View.GONE : View.VISIBLE);
        holder.title.setText(item.getContent());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface Callback {
        void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item);
    }

    class SimpleListVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView icon;
        final TextView title;

        SimpleListVH(View itemView, ImageView icon, TextView title) {
            super(itemView);
            this.icon = icon;
            this.title = title;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (callback != null) {
                int index = getAdapterPosition();
                callback.onMaterialListItemSelected(dialog, index, items.get(index));
            }
        }
    }
}
