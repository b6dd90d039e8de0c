/*
 * Adapts a list of RecentAction objects to ListView rows. Each row is inflated from
 * listview_item_recent_action and titled with the action's name. It also shows the drawable whose
 * resource name the action carries, when that name resolves. The list passed to the constructor is
 * kept by reference, not copied.
 */
package net.ia.iawriter.x.editor.searchDialog.action;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.ia.iawriter.x.R;

/**
 * ListView Adapter for recent Actions
 */
public class RecentActionAdapter extends BaseAdapter {

    final List<RecentAction> recentActions;

    public RecentActionAdapter(List<RecentAction> recentActions) {
        this.recentActions = recentActions;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the ListView then asks for no items.
        return null != recentActions ? recentActions.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return recentActions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the action's own int id, widened to long.
        return recentActions.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when the ListView offers no recycled view. The null root
            // means the layout gets no parent layout params at inflation.
            convertView = View.inflate(parent.getContext(), R.layout.listview_item_recent_action, null);
        }

        RecentAction recentAction = (RecentAction) getItem(position);

        TextView textViewTitle = convertView.findViewById(R.id.item_title);

        textViewTitle.setText(String.format(recentAction.getName()));

        if (recentAction.getIcon() != null) {
            // The icon name is looked up at runtime among this package's drawables. getIdentifier
            // returns 0 when no drawable has that name, so the image is set only for a positive
            // id.
            int iconRes = convertView.getContext().getResources().getIdentifier(
                    recentAction.getIcon(), "drawable", convertView.getContext().getPackageName());
            if(iconRes > 0) {
                Drawable drawable = parent.getResources().getDrawable(iconRes);
                ImageView imageViewRecentActionIcon = convertView.findViewById(R.id.item_icon);
                imageViewRecentActionIcon.setImageDrawable(drawable);
            }
        }

        return convertView;
    }
}
