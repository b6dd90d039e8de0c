/*
 * Holds one backup snapshot of a file: its name, content, time and owning file's id; id is not set
 * by the constructor.
 */
package net.ia.iawriter.x.filesystem;

import java.util.Date;

public class FileInfoBackup {
    public String nameFile;
    public String content;
    public Date backupDate;
    public long id;
    public long fileInfoID;



    public FileInfoBackup(String nameFile,String content,Date backupDate , long fileInfoID){
        this.nameFile = nameFile;
        this.content = content;
        this.backupDate = backupDate;
        this.fileInfoID = fileInfoID;
    }

    /**
     * Returns milliseconds since the epoch.
     */
    public long getBackupDate() {
        return backupDate.getTime();
    }
}
