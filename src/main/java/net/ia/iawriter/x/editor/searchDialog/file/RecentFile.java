/*
 * Holds one recently used file: an int id, a display name, an optional drawable resource name for
 * its icon, and its FileInfo.
 */
package net.ia.iawriter.x.editor.searchDialog.file;

import net.ia.iawriter.x.filesystem.FileInfo;

/**
 * Domain-class representing a File
 */
public class RecentFile {
    String name;
    int id;
    String icon;
    /**
     * RecentFileAdapter reads the file system and directory from this to build the row's
     * breadcrumb.
     */
    FileInfo fileInfo;

    public RecentFile(int id, String name, String icon, FileInfo fileInfo) {
        this.name = name;
        this.id = id;
        this.icon = icon;
        this.fileInfo = fileInfo;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public String getIcon(){
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
