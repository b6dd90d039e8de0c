/*
 * Holds one search result: an int id, a display name, an optional drawable resource name for its
 * icon, and the FileInfo of the matching file.
 */
package net.ia.iawriter.x.editor.searchDialog.content;

import net.ia.iawriter.x.filesystem.FileInfo;

/**
 * Domain-class representing a Search-result
 */
public class SearchContent {
    String name;
    int id;
    /**
     * The name of a drawable that SearchContentAdapter resolves with getIdentifier; null shows no
     * icon.
     */
    String icon;
    FileInfo fileInfo;

    public SearchContent(int id, String name, String icon, FileInfo fileInfo) {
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
