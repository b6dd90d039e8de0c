/*
 * Backs a ListView of recently used files. Each row shows the file name, a breadcrumb built from
 * the file's file system and directory path, and an optional icon. getView first builds the
 * breadcrumb as a string with ">>>" markers between the parts. It then covers each marker with a
 * grey arrow ImageSpan, so the markers act as placeholders for images rather than visible text.
 * Rows are inflated from listview_item_recent_file when the ListView supplies no recycled view.
 */
package net.ia.iawriter.x.editor.searchDialog.file;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import net.ia.iawriter.x.R;

/**
 * ListView Adapter for recently used files
 */
public class RecentFileAdapter extends BaseAdapter {

    final ArrayList<RecentFile> recentFiles;

    public RecentFileAdapter(ArrayList<RecentFile> recentFiles) {
        this.recentFiles = recentFiles;
    }

    @Override
    public int getCount() {
        // Calls size directly, so the list must not be null.
        return recentFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return recentFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return recentFiles.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.listview_item_recent_file, null);
        }

        RecentFile recentFile = (RecentFile) getItem(position);

        TextView textViewTitle = convertView.findViewById(R.id.item_title);
        textViewTitle.setText(recentFile.getName());

        // The breadcrumb starts with the file system's string form; the directory parts are
        // appended after it.
        String preparedDirectory = recentFile.getFileInfo().getFileSystem().toString();
        // For example, "/notes/drafts" splits into "", "notes" and "drafts". The empty first part
        // is skipped, giving the file system text followed by ">>> notes>>> drafts". A directory
        // with no slash yields one element and appends nothing.
        String[] splittedDir = recentFile.getFileInfo().getDirectory().toString().split("/");
        if(splittedDir != null && splittedDir.length > 1) {
            for (String part : splittedDir) {
                if(part.length() > 0){
                    preparedDirectory += ">>> " +  part;
                }
            }
        }

        TextView textViewDirectory = convertView.findViewById(R.id.item_dircetory);
        SpannableStringBuilder builder = new SpannableStringBuilder(preparedDirectory);

        // Find the separator markers and replace each with an arrow image span
        String findStr = ">>>";
        int lastIndex = 0;
        List<Integer> indexes = new ArrayList<>();
        // Each search restarts one character past the previous match, so the start of every marker
        // is collected in order.
        lastIndex = preparedDirectory.indexOf(findStr, lastIndex);
        while (lastIndex >= 0) {
            indexes.add(lastIndex);
            lastIndex = preparedDirectory.indexOf(findStr, lastIndex + 1);
        }
        for (Integer index : indexes) {
            Drawable drawable = ContextCompat.getDrawable(convertView.getContext(), R.drawable.ic_menu_up);
            final float scale = convertView.getContext().getResources().getDisplayMetrics().density;
            // Converts 20 by 10 dp to pixels, rounding to nearest. At density 2.0 this gives 40.5
            // and 20.5, truncated to 40 by 20 px.
            drawable.setBounds(0, 0, (int) (20 * scale + 0.5f), (int) (10 * scale + 0.5f));
            ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
            // The tint is applied after the span is created. It still shows, because the span
            // draws this same drawable object.
            drawable.setColorFilter(Color.parseColor("#7f7f7f"), PorterDuff.Mode.SRC_ATOP);
            // The span covers exactly the three marker characters. The space that follows each
            // marker stays as text and separates the arrow from the next part.
            builder.setSpan(imageSpan, index, index+3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        textViewDirectory.setText(builder);

        // A missing or unknown icon name (resolving to 0) leaves the icon view empty.
        ImageView imageViewRecentFileIcon = convertView.findViewById(R.id.item_icon);
        // Clearing first keeps a recycled row from still showing the previous file's icon when
        // this file has none.
        imageViewRecentFileIcon.setImageDrawable(null);
        if (recentFile.getIcon() != null) {
            int iconRes = convertView.getContext().getResources().getIdentifier(
                        recentFile.getIcon(), "drawable", convertView.getContext().getPackageName());
            if(iconRes > 0) {
                Drawable drawable = parent.getResources().getDrawable(iconRes);
                imageViewRecentFileIcon.setImageDrawable(drawable);
            }
        }

        return convertView;
    }
}
