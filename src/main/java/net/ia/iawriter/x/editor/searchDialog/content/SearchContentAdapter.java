/*
 * Backs a ListView of search results. Each SearchContent becomes a row inflated from
 * listview_item_recent_file, showing its name as the title and the drawable named by its icon
 * field. The ArrayList is kept by reference. It must not be null, since getCount calls size on it
 * directly.
 */
package net.ia.iawriter.x.editor.searchDialog.content;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.ia.iawriter.x.R;

/**
 * ListView Adapter for search-result
 */
public class SearchContentAdapter extends BaseAdapter {

    final ArrayList<SearchContent> searchContents;

    public SearchContentAdapter(ArrayList<SearchContent> searchContents) {
        this.searchContents = searchContents;
    }

    @Override
    public int getCount() {
        // Calls size directly, so a null list fails here rather than counting as empty.
        return searchContents.size();
    }

    @Override
    public Object getItem(int position) {
        return searchContents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the result's int id, widened to long.
        return searchContents.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A layout is inflated only when the ListView has no recycled row to hand back.
            convertView = View.inflate(parent.getContext(), R.layout.listview_item_recent_file, null);
        }

        SearchContent searchContent = (SearchContent) getItem(position);

        TextView textViewTitle = convertView.findViewById(R.id.item_title);

        textViewTitle.setText(searchContent.getName());

        // getIdentifier returns 0 when no drawable has this name, and the icon view is then left
        // empty, as it is for a missing name.
        ImageView imageViewRecentFileIcon = convertView.findViewById(R.id.item_icon);
        // Clearing the image first keeps a recycled row from still showing the previous result's
        // icon when this result has none.
        imageViewRecentFileIcon.setImageDrawable(null);
        if (searchContent.getIcon() != null) {
            // The icon string is used as a resource name and looked up among this package's
            // drawables at runtime.
            int iconRes = convertView.getContext().getResources().getIdentifier(
                    searchContent.getIcon(), "drawable", convertView.getContext().getPackageName());
            if(iconRes > 0) {
                Drawable drawable = parent.getResources().getDrawable(iconRes);
                imageViewRecentFileIcon.setImageDrawable(drawable);
            }
        }

        return convertView;
    }
}
