/*
 * Turns a menu item id into an Action through one switch over resource ids. It keeps no state, so
 * callers can report the user's choice from any screen.
 */
package net.ia.iawriter.x.Analytics;

import net.ia.iawriter.x.R;

/**
 * Maps the export and publish menu items to the Action reported when one is chosen.
 */
public class AnalyticsHelper {

    public static Action getExportActionText(int itemId) {
        switch (itemId) {
            case R.id.export_html_item:
                return Action.EXPORT_HTML;
            case R.id.export_plain_item:
                return Action.EXPORT_PLAIN;
            case R.id.export_word_item:
                return Action.EXPORT_WORD;
            case R.id.export_pdf_item:
                return Action.EXPORT_PDF;
            case R.id.export_collaborate_item:
                return Action.EXPORT_COLLABORATE;
            case R.id.publish_medium_item:
                return Action.PUBLISH_MEDIUM;
            case R.id.publish_wordpress_item:
                return Action.PUBLISH_WORDPRESS;
            // Any other id, 0 included, falls back to EXPORT_UNKOWN rather than throwing, so every
            // call returns an Action.
            default:
                return Action.EXPORT_UNKOWN;
        }
    }
}
