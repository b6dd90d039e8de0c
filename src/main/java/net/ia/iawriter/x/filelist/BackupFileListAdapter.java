/*
 * Backs a list of backup files, drawing each row as the file name in bold followed by its
 * last-modified time in smaller grey text. getCount reports zero rows while the list is null, so
 * the list view never calls getItem or getView in that state. getView inflates a row only when no
 * recycled view is passed in and rewrites both text fields every time. updateBackupFileList only
 * swaps the list reference, so the caller must call notifyDataSetChanged for the rows to change.
 */
package net.ia.iawriter.x.filelist;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.filesystem.FileInfo;

public class BackupFileListAdapter extends BaseAdapter {
    List<FileInfo> backupFileList;
    
    /**
     * Abbreviated month names follow the device's default locale, and HH gives a 24-hour clock.
     */
    SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
    
    public BackupFileListAdapter(List<FileInfo> backupFileList) {
        this.backupFileList = backupFileList;
    }

    @Override
    public int getCount() {
        if (backupFileList != null) {
            return backupFileList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // There is no null check here; the guard in getCount keeps this from being reached with a
        // null list.
        return backupFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            rowView = inflater.inflate(R.layout.backup_file_item, null);
        }
        
        // The cast holds because getItem returns entries of the FileInfo list.
        FileInfo file = (FileInfo) getItem(position);
        String dateAndTime = format.format(file.getmLastModified());
        
        SpannableStringBuilder ssb = new SpannableStringBuilder(file.getName());
        // The span runs from 0 to the name's length, so the whole name is bold.
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, file.getName().length(), 0);
        
        TextView textViewName = rowView.findViewById(R.id.file_name);
        textViewName.setText(ssb);
        
        // The leading space separates the date from the name, so the string is one character
        // longer than the formatted date.
        SpannableStringBuilder ssb2 = new SpannableStringBuilder(" " + dateAndTime);
        // The end index is the date's length plus one to include the leading space; for a
        // 17-character date the spans cover characters 0 to 18, the whole string.
        ssb2.setSpan(new RelativeSizeSpan(0.7f), 0, dateAndTime.length() + 1, 0);
        ssb2.setSpan(new ForegroundColorSpan(Color.GRAY), 0, dateAndTime.length() + 1, 0);
        
        TextView textViewDate = rowView.findViewById(R.id.backup_date);
        textViewDate.setText(ssb2);
        
        return rowView;
    }
    
    /**
     * This does not call notifyDataSetChanged.
     */
    public void updateBackupFileList(List<FileInfo> backupFileList) {
        this.backupFileList = backupFileList;
    }

}
