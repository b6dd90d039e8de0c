package net.ia.iawriter.x.editor.searchDialog.action;

import java.util.Date;

/**
 * Domain-class representing a quick-search action, read with Gson from the asset
 * json/data_action_vn.json. action is the key EditorActivity switches on, icon names a drawable
 * resource, and actionDate (never in the asset) records the last use, newest first.
 */
public class RecentAction {
    int id;
    String name;
    String icon;
    String action;
    Date actionDate;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getAction() {
        return action;
    }

    public Date getActionDate() {
        return actionDate;
    }

    public void setActionDate(Date actionDate) {
        this.actionDate = actionDate;
    }
}
