/*
 * Converts Date to and from epoch-millisecond Long and Uri to and from String, mapping null to
 * null in each direction.
 */
package net.ia.iawriter.x.database;

import android.net.Uri;

import java.util.Date;

public class Converter {
    public Date toDate(Long dateLong) {
        return dateLong == null ? null : new Date(dateLong);
    }

    public Long fromDate(Date date) {
        return date == null ? null : date.getTime();
    }

    public Uri toUri(String uriStr) {
        return uriStr == null ? null : Uri.parse(uriStr);
    }

    public String fromUri(Uri uri) {
        return uri == null ? null : uri.toString();
    }
}
