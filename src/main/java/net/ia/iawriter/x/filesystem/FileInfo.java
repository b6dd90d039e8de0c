/*
 * Describes one entry of a file browser: a file or directory located by a file-system tag, a
 * directory path and a name, or a document reached through a content Uri under the "saf" tag. The
 * constructors fill different subsets of the fields. Uri entries lose the rename, delete and move
 * rights, and directory entries keep their own path in mDirectory with a null name. The path, id
 * and display helpers build strings from these fields. equals and hashCode key on the Uri, on the
 * file system plus directory, or on those plus the name. The comparators put directories before
 * files and then order by name, modification time or size. Parcelling writes only the identity
 * fields, so a parcelled copy comes back with default rights, no size or content, and the current
 * time as its modification date.
 */
package net.ia.iawriter.x.filesystem;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;

import timber.log.Timber;

public class FileInfo implements Parcelable {

  /**
   * Each constructor except the full-field one replaces this with a random UUID, and the copy
   * constructor and parcel keep it. It takes no part in equals or hashCode.
   */
  private String mUUID = "";
  /**
   * The value "saf" marks Uri-backed entries. The copy constructor and the parcel code switch
   * their field layout on it.
   */
  private String mFileSystem = "";
  /**
   * For a directory entry this is the directory's own full path, which getName and
   * getParentDirectory split. For a file it is the containing directory.
   */
  private String mDirectory = "";
  /**
   * Stays null for directory and Uri entries. getPath and getId use null to decide whether to
   * append a name.
   */
  private String mName = null;
  private Uri mUri = null;
  /**
   * Defaults to true, so the directory constructors never set it. Each file and Uri constructor
   * sets it to false.
   */
  private boolean isDirectory = true;
  private boolean canRename = true;
  private boolean canDelete = true;
  private boolean canMove = true;
  private long mSize = 0;
  private Date mLastModified;
  private String mRevision = "";
  private String mCloudId = "";
  /**
   * Carried only by the full-field constructor, setContent and the backup conversion. It is not
   * parcelled or copied by the copy constructor.
   */
  private String content = "";
  private Date dateRecentFile;
  /**
   * Public and left at 0 unless the full-field constructor or setUid assigns it. It is the id
   * handed to and taken back from FileInfoBackup.
   */
  public long id;
  private String mRealDirectory = "";

  /**
   * Public separator for all path work here. getExtension and guessSourceCodeTypeFromName use a
   * literal "." instead of mNameSeparator.
   */
  public final static String mDirectorySeparator = "/";
  private static final String mNameSeparator = ".";

  /**
   * Builds a file entry with a fresh UUID. The rename, delete and move rights keep their default
   * of true.
   */
  public FileInfo(String fileSystem, String path, String name, long size, Date dt) {
    mUUID = UUID.randomUUID().toString();
    mFileSystem = fileSystem;
    mDirectory = path;
    mName = name;
    isDirectory = false;
    mSize = size;
    mLastModified = dt;
  }

  public FileInfo(String fileSystem, String path, String name) {
    // A file entry with size 0, stamped with the current time.
    this(fileSystem, path, name, 0, new Date());
  }
  
  /**
   * Builds a document entry with no directory or name, so getName and getDisplayName report
   * "external" and getPath gives an empty string. The file system is forced to "saf" and all three
   * rights are turned off.
   */
  public FileInfo(Uri uri) {
    mUUID = UUID.randomUUID().toString();
    mFileSystem = "saf";
    mUri = uri;
    isDirectory = false;
    canRename = false;
    canDelete = false;
    canMove = false;
    mLastModified = new Date();
  }

  /**
   * Builds a directory entry. mName stays null and isDirectory keeps its default of true. The
   * epoch-0 date makes such directories tie on time, so the last-modified comparators fall back to
   * name order for them.
   */
  public FileInfo(String fileSystem, String path, boolean canRename, boolean canDelete, boolean canMove) {
    mUUID = UUID.randomUUID().toString();
    mFileSystem = fileSystem;
    mDirectory = path;
    this.canRename = canRename;
    this.canDelete = canDelete;
    this.canMove = canMove;
    mLastModified = new Date(0);
    mSize = 0;
  }
  public FileInfo(String fileSystem, String path) {
    // A directory entry with all three rights granted.
    this(fileSystem, path, true, true, true);
  }

  /**
   * Copies identity, date, revision and cloud id from another entry. A non-null Uri wins over the
   * source's file system, giving a "saf" entry with no rights. id, content, the real directory and
   * the recent-file date are not copied, so a copy starts with id 0 and empty content.
   */
  public FileInfo(FileInfo fi) {
    Uri uri = fi.getUri();
    mUUID = fi.getUUID();
    mLastModified = fi.getLastModified();
    mRevision = fi.getRevision();
    mCloudId = fi.getCloudId();
    if (uri != null) {
      mFileSystem = "saf";
      mUri = uri;
      isDirectory = false;
      canRename = false;
      canDelete = false;
      canMove = false;
    }
    else {
      mFileSystem = fi.getFileSystem();
      mDirectory = fi.getDirectory();
      // Directories keep the source's rights and their null name. Files take name and size, but
      // their rights stay at the default of true instead of the source's values.
      if (fi.isDirectory()) {
        canRename = fi.canRename();
        canDelete = fi.canDelete();
        canMove = fi.canMove();
      } else {
        isDirectory = false;
        mName = fi.getName();
        mSize = fi.getSize();
      }
    }
  }

  /**
   * Sets every persisted field directly and does not assign mUUID. Entries built here, including
   * those from cloneAndTransferData, therefore carry an empty UUID until setUUID is called.
   */
  public FileInfo(long id, String mFileSystem, String mDirectory, String mName, Uri mUri,
      boolean mIsDirectory, boolean mCanRename, boolean mCanDelete, boolean mCanMove,
      long mSize, Date mLastModified, String mRevision, String mCloudId, String content) {
    this.id = id;
    this.mFileSystem = mFileSystem;
    this.mDirectory = mDirectory;
    this.mName = mName;
    this.mUri = mUri;
    this.isDirectory = mIsDirectory;
    this.canRename = mCanRename;
    this.canDelete = mCanDelete;
    this.canMove = mCanMove;
    this.mSize = mSize;
    this.mLastModified = mLastModified;
    this.mRevision = mRevision;
    this.mCloudId = mCloudId;
    this.content = content;
  }

  //used to convert to FileInfoBackup class
  public FileInfoBackup convertToFileInfoBackup()
  {

   // Hands over only the name, content, modification date and id, the four values that
   // cloneAndTransferData later reads back.
   return new FileInfoBackup(mName,content,mLastModified,id);
  }
  //used to recover from FileInfoBackup class
  public FileInfo cloneAndTransferData(FileInfoBackup fileInfoBackup)
  {

    // Returns a new entry and leaves this one unchanged. Identity, rights, size, revision and Uri
    // come from this entry, while name, date and content come from the backup.
    return new FileInfo(this.id, this.mFileSystem, this.mDirectory, fileInfoBackup.nameFile, this.mUri, this.isDirectory, this.canRename, this.canDelete, this.canMove, this.mSize,fileInfoBackup.backupDate, this.mRevision, this.mCloudId, fileInfoBackup.content);
  }
  //used to get the file name from uri
  public String getFilePath(Context context)
  {
    // Reads mUri, so it applies to entries built from a Uri.
    String fileName;
    // Prefers the provider's display name and falls back to the Uri path when the query returns
    // no cursor, no row or no display-name column. The result is whatever follows the last "/",
    // for example "docs/note.md" gives "note.md", and a string with no "/" comes back whole.
    Cursor cursor=context.getContentResolver().query(mUri, null, null, null, null);

    if (cursor!=null)
    {
      try {
        int index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
        // getColumnIndex returns -1 for an absent column, and moveToFirst is false on an empty
        // result. Either case takes the Uri path instead.
        fileName = (cursor.moveToFirst() && index >= 0) ? cursor.getString(index) : mUri.getPath();
      } finally {
        // Closing in finally releases the cursor even if reading the column throws.
        cursor.close();
      }
    }
    else
      fileName=mUri.getPath();
    // mUri.getPath() may itself be null, and then null is returned unchanged.
    if(fileName!=null)
      return fileName.substring(fileName.lastIndexOf(mDirectorySeparator) + 1);
    else return fileName;
  }

  /**
   * For a directory, cuts its own path at the last "/": "/docs/notes" has its last slash at 5 and
   * gives "/docs". A last slash below index 2, as in "/docs" at 0, yields the root "/". For a
   * file, the containing directory is already the parent.
   */
  public String getParentDirectory() {
    if (isDirectory) {
      if (getDirectory().lastIndexOf(mDirectorySeparator) >= 2) {
        return getDirectory().substring(0, getDirectory().lastIndexOf(mDirectorySeparator));
      } else {
        return mDirectorySeparator;
      }
    } else {
      return getDirectory();
    }
  }

  /**
   * Uri entries always report "external". A directory gives the segment after its last "/", so
   * "/docs/notes" gives "notes" and a path ending in "/" gives an empty name. A path without "/"
   * comes back whole.
   */
  public String getName() {
    if(mUri!=null)
      return "external";
    if(isDirectory) {
      if (getDirectory().lastIndexOf(mDirectorySeparator) >= 0) {
        return getDirectory().substring(getDirectory().lastIndexOf(mDirectorySeparator) + 1,
            getDirectory().length());
      } else {
        return getDirectory();
      }
    } else
      return mName;
  }

  /**
   * The dot must be past index 0, so ".md" keeps its full name. For example "draft.v2.md" gives
   * "draft.v2". Directories, entries without a name and dotless names fall back to getName().
   */
  public String getNameWithoutExtension() {
    if((!isDirectory) && (mName != null) && (mName.lastIndexOf(mNameSeparator) > 0))
      return mName.substring(0, mName.lastIndexOf(mNameSeparator));
    else
      return getName();
  }

  /**
   * A file joins directory and name with exactly one "/": "/docs" or "/docs/" plus "a.md" both
   * give "/docs/a.md". A directory drops one trailing slash, so "/docs/" gives "/docs" and "/"
   * gives an empty string.
   */
  public String getPath() {
    StringBuilder sb = new StringBuilder(getDirectory());
    if(mName != null) {
      if(getDirectory().endsWith(mDirectorySeparator) == false)
        sb.append(mDirectorySeparator);
      sb.append(mName);
    } else {
      if(getDirectory().endsWith(mDirectorySeparator))
        sb.setLength(sb.length()-1);
    }
    
    return sb.toString();
  }
  /**
   * The preference is read on every call, defaults to true, and needs the application context to
   * be available.
   */
  public String getDisplayName()
  {
    if(mUri!=null)
      return "external";
    // With the default of true, "notes.md" is shown as "notes", while ".md" stays ".md" because
    // its dot is at index 0.
    boolean hideExtension = PreferenceManager.getDefaultSharedPreferences(
            WriterApplication.getContext()).getBoolean("setting.hideFileExtensions", true);
    if (hideExtension) {
      return getNameWithoutExtension();
    } else {
      return getName();
    }
  }

  public String getId() {
    StringBuilder sb = new StringBuilder(mFileSystem);
    sb.append(":/"); // always add leading slash
    sb.append(getDirectory());
    if(getDirectory().endsWith(mDirectorySeparator) == false)
      sb.append(mDirectorySeparator);
    if(mName != null) {
      sb.append(mName);
    }
    
    return sb.toString();
  }

  /**
   * Returns the extension with its dot: "a.tar.gz" gives ".gz" and ".md" gives ".md". A dotless
   * name makes substring(-1) throw, which is caught and leaves the empty result. Directories
   * always get "".
   */
  public String getExtension() {
    String result = "";
    if (!isDirectory) {
      try {
        result = mName.substring(mName.lastIndexOf("."));
      } catch (StringIndexOutOfBoundsException e) {
        Timber.d("no extension");
      }
    }
    return result;
  }

  /**
   * Uses three identity rules, picked by this entry's kind: Uri entries match on file system and
   * Uri, directories on file system and path, and files on file system, directory and name. The
   * other side must be of the same kind for the directory and file rules.
   */
  public boolean equalsIgnoreRevision(FileInfo other) {
    if (other == null) { 
      return false; 
    } else if (mUri!=null) {
      if (!((mFileSystem.equals(other.mFileSystem)) && (mUri.equals(other.mUri)))) {
        return false;
      }
    } else if(isDirectory) {
      if ((other.isDirectory == false) ||
        (mFileSystem.equals(other.mFileSystem) == false) ||
        (mDirectory.equals(other.mDirectory) == false)) {
        return false;
      }
    } else {
      if ((other.isDirectory) ||
        (mFileSystem.equals(other.mFileSystem) == false) ||
        (mDirectory.equals(other.mDirectory) == false) ||
        (mName.equals(other.mName) == false)) {
        return false;
      }
    }
    return true;
  }

  /**
   * For files, revisions are compared only when both are non-empty, so an empty revision matches
   * any. For example "r1" and "" are equal but "r1" and "r2" are not. Uri and directory entries
   * ignore revisions entirely.
   */
  public boolean equals(FileInfo other) {
    if (other == null) { 
      return false; 
    } else if ((mUri!=null)||(isDirectory)) {
        return equalsIgnoreRevision(other);
    } else {
      return ((equalsIgnoreRevision(other)) &&
          ((mRevision.length() == 0) || (other.mRevision.length() == 0) || (mRevision.equals(other.mRevision))));
    }
  }

  /**
   * Routes collections and Object comparisons to the revision-tolerant rule above.
   */
  @Override
  public boolean equals(Object other) {
    if (other instanceof FileInfo) {
      return this.equals((FileInfo) other);
    } else {
      return false;
    }
  }
  
  /**
   * Uses the same keys as equalsIgnoreRevision and no revision, so entries equal under equals also
   * hash alike. The keys are summed, so overflow simply wraps.
   */
  @Override
  public int hashCode() {
    int result = 0;
    
    if (mUri!=null)
      result = mUri.hashCode();
    else if(isDirectory)
      result = mFileSystem.hashCode() + mDirectory.hashCode();
    else
      result = mFileSystem.hashCode() + mDirectory.hashCode() + mName.hashCode();
    
    return result;
  }

  /**
   * Returns -10 or 10 rather than -1 or 1 for the structural cases. "." sorts before every other
   * directory, then "..", then the remaining directories, then files. Within a kind, names without
   * extension are compared case-insensitively, so "Notes.md" and "notes.txt" tie at 0.
   */
  public int compareToIgnoreCase(FileInfo other) {
    if (isDirectory && other.isDirectory) {
      if (getDirectory().equals(".")) {
        return -10;
      } else if (other.getDirectory().equals(".")) {
        return 10;
      }
      if (getDirectory().equals("..")) {
        return -10;
      } else if (other.getDirectory().equals("..")) {
        return 10;
      }
    }
    if ((isDirectory) && (other.isDirectory == false)) {
      return -10;
    } else if ((other.isDirectory) && (isDirectory == false)) {
      return 10;
    }
    return getNameWithoutExtension().compareToIgnoreCase(other.getNameWithoutExtension());
  }

  public int compareToIgnoreCaseDescending(FileInfo other) {
    // When exactly one side is a directory, it delegates so directories still come first.
    // Otherwise only the names are reversed, so two directories skip the "." and ".." rules here.
    if (isDirectory ^ other.isDirectory) {
      return compareToIgnoreCase(other);
    } else {
      return other.getNameWithoutExtension().compareToIgnoreCase(getNameWithoutExtension());
    }
  }

  /**
   * Directories come first, then older entries before newer ones within a kind. Equal timestamps
   * fall back to ascending name order. Both dates must be non-null.
   */
  public int compareToLastModified(FileInfo other) {
    if ((isDirectory) && (other.isDirectory == false)) {
      return -10;
    } else if ((other.isDirectory) && (isDirectory == false)) {
      return 10;
    } else if (mLastModified.getTime() > other.getLastModified().getTime()) {
      return 10;
    } else if (mLastModified.getTime() < other.getLastModified().getTime()) {
      return -10;
    } else {
      return compareToIgnoreCase(other);
    }
  }

  /**
   * Same grouping as compareToLastModified, but newest first. Ties still use ascending name order,
   * not descending.
   */
  public int compareToLastModifiedDescending(FileInfo other) {
    if ((isDirectory) && (other.isDirectory == false)) {
      return -10;
    } else if ((other.isDirectory) && (isDirectory == false)) {
      return 10;
    } else if (mLastModified.getTime() > other.getLastModified().getTime()) {
      return -10;
    } else if (mLastModified.getTime() < other.getLastModified().getTime()) {
      return 10;
    } else {
      return compareToIgnoreCase(other);
    }
  }
  
  /**
   * Directories come first, then smaller before larger. Equal sizes, such as the 0 that
   * directories always carry, fall back to name order.
   */
  public int compareToSize(FileInfo other) {
    if ((isDirectory) && (other.isDirectory == false)) {
      return -10;
    } else if ((other.isDirectory) && (isDirectory == false)) {
      return 10;
    } else if (mSize > other.getSize()) {
      return 10;
    } else if (mSize < other.getSize()) {
      return -10;
    } else {
      return compareToIgnoreCase(other);
    }
  }

  /**
   * Largest first within a kind. Directories still lead, and ties use ascending name order.
   */
  public int compareToSizeDescending(FileInfo other) {
    if ((isDirectory) && (other.isDirectory == false)) {
      return -10;
    } else if ((other.isDirectory) && (isDirectory == false)) {
      return 10;
    } else if (mSize > other.getSize()) {
      return -10;
    } else if (mSize < other.getSize()) {
      return 10;
    } else {
      return compareToIgnoreCase(other);
    }
  }

  /**
   * Checks only the final suffix, case-insensitively in the default locale, so "A.MD" matches and
   * "notes.md.bak" does not. Null gives false rather than throwing.
   */
  public static boolean hasTextExtension(String filename) {
    if (filename == null) {
      return false;
    }
    String lowerCaseFilename = filename.toLowerCase(Locale.getDefault());
    return lowerCaseFilename.endsWith(".md") ||
            lowerCaseFilename.endsWith(".mmd") ||
            lowerCaseFilename.endsWith(".mdown") ||
            lowerCaseFilename.endsWith(".markdown") ||
            lowerCaseFilename.endsWith(".txt") ||
            lowerCaseFilename.endsWith(".text") ||
            lowerCaseFilename.endsWith(".readme") ||
            lowerCaseFilename.endsWith(".fountain") ||
            lowerCaseFilename.endsWith(".note") ||
            lowerCaseFilename.endsWith(".write") ||
            lowerCaseFilename.endsWith(".edit") ||
            lowerCaseFilename.endsWith(".read") ||
            lowerCaseFilename.endsWith(".mkd");
  }

  public static boolean hasCSVExtension(String filename) {
    if (filename == null) {
      return false;
    }
    String lowerCaseFilename = filename.toLowerCase(Locale.getDefault());
    // Same suffix rule as hasTextExtension for ".csv" only; for example "Data.CSV" matches.
    return lowerCaseFilename.endsWith(".csv");
  }

  /**
   * True exactly when getClaimedSyntax knows the extension.
   */
  public static boolean hasSourceCodeExtension(String filename) {
    String guessSourceCodeType = guessSourceCodeTypeFromName(filename);
    return guessSourceCodeType != null;
  }

  /**
   * Takes the text after the last dot, lower-cased, so "Run.PY" gives "py" and "python". A dotless
   * name uses the whole name, since lastIndexOf returns -1 and the cut starts at 0, so a file
   * named "swift" maps to "swift".
   */
  public static String guessSourceCodeTypeFromName(String filename) {
    String ext = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());
    return getClaimedSyntax(ext);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The write order must match the private Parcel constructor field for field. Size, dates,
   * rights, id and content are not written, and a file's name is written only when it is not a
   * directory.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(mUUID);
    out.writeString(mFileSystem);
    // "saf" entries write the Uri in place of directory, kind flag and name.
    if (mFileSystem.equals("saf")) {
      out.writeParcelable(mUri, flags);
      out.writeString(mRevision);
      out.writeString(mCloudId);
    } else {
      out.writeString(mDirectory);
      out.writeInt(isDirectory ? 1 : 0);
      if(isDirectory == false)
        out.writeString(mName);
      out.writeString(mRevision);
      out.writeString(mCloudId);
    }
  }
  
  /**
   * Reads back in the exact write order. mFileSystem must be non-null for the equals check.
   * Non-"saf" entries keep the default rights of true, and every restored entry gets the current
   * time as its date.
   */
  private FileInfo(Parcel in) {
    mUUID = in.readString();
    // A missing UUID is replaced with a fresh one, so the field is never null after unparcelling.
    if (mUUID == null) {
     mUUID = UUID.randomUUID().toString();
    }
    mFileSystem = in.readString();
    if (mFileSystem.equals("saf")) {
      // The class loader lets the parcel rebuild the Uri object.
      mUri = in.readParcelable(FileInfo.class.getClassLoader());
      isDirectory = false;
      canRename = false;
      canDelete = false;
      canMove = false;
      mRevision = in.readString();
      mCloudId = in.readString();
    } else {
      mDirectory = in.readString();
      isDirectory = (in.readInt() == 1);
      if (isDirectory == false) {
        mName = in.readString();
      }
      mRevision = in.readString();
      mCloudId = in.readString();
    }
    mLastModified = new Date();
  }

  /**
   * Parcelable requires this static CREATOR field to rebuild entries and arrays.
   */
  public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
    public FileInfo createFromParcel(Parcel in) {
        return new FileInfo(in);
    }

    public FileInfo[] newArray(int size) {
        return new FileInfo[size];
    }
  };

  public boolean canDelete() {
    return canDelete;
  }

  public boolean canMove() {
    return canMove;
  }

  public boolean canRename() {
    return canRename;
  }

  public String getCloudId() {
    return mCloudId;
  }

  public String getContent() {
    return content;
  }

  public Date getDateRecentFile() {
    return dateRecentFile;
  }

  public String getDirectory() {
    return mDirectory;
  }

  public String getFileSystem() {
    return mFileSystem;
  }

  public Date getLastModified() {
    return mLastModified;
  }

  public String getRealDirectory() {
    return mRealDirectory;
  }

  public String getRevision() {
    return mRevision;
  }

  public long getSize() {
    return mSize;
  }

  public String getUUID() {
    return mUUID;
  }

  public long getUid() {
    return id;
  }

  public Uri getUri() { return mUri; }

  /**
   * The getm and setm accessors mirror the ones above on the same fields. They do no null handling
   * of their own.
   */
  public Date getdateRecentFile() {
    return dateRecentFile;
  }

  public String getmCloudId() {
    return mCloudId;
  }

  public String getmDirectory() {
    return mDirectory;
  }

  public String getmFileSystem() {
    return mFileSystem;
  }

  public Date getmLastModified() {
    return mLastModified;
  }

  public String getmName() {
    return mName;
  }

  public String getmRealDirectory() {
    return mRealDirectory;
  }

  public String getmRevision() {
    return mRevision;
  }

  public long getmSize() {
    return mSize;
  }

  public String getmUUID() {
    return mUUID;
  }

  public Uri getmUri() { return mUri; }

  public boolean isDirectory() {
    return isDirectory;
  }

  public void setCanDelete(boolean canDelete) {
    this.canDelete = canDelete;
  }

  public void setCanMove(boolean canMove) {
    this.canMove = canMove;
  }

  public void setCanRename(boolean canRename) {
    this.canRename = canRename;
  }

  /**
   * Maps null to "" so mCloudId stays non-null.
   */
  public void setCloudId(String cloudId) {
    if (cloudId == null) {
      this.mCloudId = "";
    } else {
      this.mCloudId = cloudId;
    }
  }

  public void setContent(String content) {
    this.content = content;
  }

  public void setDateRecentFile(Date dateRecentFile) {

  }

  public void setDirectory(String mDirectory) {
    this.mDirectory = mDirectory;
  }

  /**
   * Shares its name with the path setter but flips the file or directory kind. Changing it
   * switches which fields equals, hashCode, getName and the comparators read.
   */
  public void setDirectory(boolean isDirectory) {
    this.isDirectory = isDirectory;
  }

  public void setFileSystem(String mFileSystem) {
    this.mFileSystem = mFileSystem;
  }

  public void setLastModified(Date mLastModified) {
    this.mLastModified = mLastModified;
  }

  public void setName(String mName) {
    this.mName = mName;
  }

  public void setRealDirectory(String realDirectory) {
    this.mRealDirectory = realDirectory;
  }

  /**
   * Maps null to "" because equals calls length() on both revisions.
   */
  public void setRevision(String mRevision) {
    if (mRevision == null) {
      this.mRevision = "";
    } else {
      this.mRevision = mRevision;
    }
  }

  public void setSize(long size) {
    this.mSize = size;
  }

  /**
   * The only way to give an entry from the full-field constructor a non-empty UUID.
   */
  public void setUUID(String ID) {
    this.mUUID = ID;
  }

  public void setUid(long uid) {
    this.id = uid;
  }

  /**
   * Stores null unchanged, unlike setCloudId.
   */
  public void setmCloudId(String mCloudId) {
    this.mCloudId = mCloudId;
  }

  public void setmDirectory(String mDirectory) {
    this.mDirectory = mDirectory;
  }

  public void setmFileSystem(String mFileSystem) {
    this.mFileSystem = mFileSystem;
  }

  public void setmLastModified(Date mLastModified) {
    this.mLastModified = mLastModified;
  }

  public void setmName(String mName) {
    this.mName = mName;
  }

  public void setmRealDirectory(String mRealDirectory) {
    this.mRealDirectory = mRealDirectory;
  }

  /**
   * Stores null unchanged, unlike setRevision.
   */
  public void setmRevision(String mRevision) {
    this.mRevision = mRevision;
  }

  public void setmSize(long mSize) {
    this.mSize = mSize;
  }

  public void setmUUID(String mUUID) {
    this.mUUID = mUUID;
  }

  public void setmUri(Uri mUri) {
    this.mUri = mUri;
  }
  
  /**
   * Works in whole seconds, truncated, and picks the first bucket whose upper bound exceeds the
   * difference. For 150 seconds it yields the number prefix, then 150/60 = 2, then the minutes
   * text. 6000 seconds falls under 24 hours and gives 6000/3600 = 1 hour. Each text comes from the
   * application context.
   */
  public static String getRelativeTime(Date date, Date now) {
    String res = "";
    long time = date.getTime();
    long now2 = now.getTime();

    long diff = (now2 - time) / 1000;

    // A date after now gives a negative difference, which maps to the "not yet" text.
    if (diff < 0) {
      res = WriterApplication.getContext().getText(R.string.time_not_yet).toString();
    }
    else if (diff < 60) {
      res = WriterApplication.getContext().getText(R.string.time_just_now).toString();
    }
    else if (diff < 120) {
      res = WriterApplication.getContext().getText(R.string.time_one_minute_ago).toString();
    }
    else if (diff < 45 * 60) {
      res = WriterApplication.getContext().getText(R.string.time_numbers_prefix).toString() + diff / 60 + " " + WriterApplication.getContext().getText(R.string.time_minutes_ago).toString();
    }
    else if (diff < 90 * 60) {
      res = WriterApplication.getContext().getText(R.string.time_one_hour_ago).toString();
    }
    else if (diff < 24 * 60 * 60) {
      res = WriterApplication.getContext().getText(R.string.time_numbers_prefix).toString() + diff / (60 * 60) + " " + WriterApplication.getContext().getText(R.string.time_hours_ago).toString();
    }
    else if (diff < 48 * 60 * 60) {
      res = WriterApplication.getContext().getText(R.string.time_yesterday).toString();
    }
    else if (diff < 30 * 24 * 60 * 60) {
      // For example 10 days is 864000 seconds, giving 864000/86400 = 10.
      res = WriterApplication.getContext().getText(R.string.time_numbers_prefix).toString() + diff / (24 * 60 * 60) + " " + WriterApplication.getContext().getText(R.string.time_days_ago).toString();
    }
    else if (diff < 60 * 24 * 60 * 60) {
      res = WriterApplication.getContext().getText(R.string.time_one_month_ago).toString();
    }
    else if (diff < 365 * 24 * 60 * 60) {
      // Months are counted as 30 days: 100 days gives 8640000/2592000 = 3.
      res = WriterApplication.getContext().getText(R.string.time_numbers_prefix).toString() + diff / (30 * 24 * 60 * 60) + " " + WriterApplication.getContext().getText(R.string.time_months_ago).toString();
    }
    else if (diff < 2 * 365 * 24 * 60 * 60) {
      res = WriterApplication.getContext().getText(R.string.time_one_year_ago).toString();
    }
    else {
      // Years are counted as 365 days: 800 days gives 69120000/31536000 = 2. All bounds here fit
      // in int arithmetic.
      res = WriterApplication.getContext().getText(R.string.time_numbers_prefix).toString() + diff / (365 * 24 * 60 * 60) + " " + WriterApplication.getContext().getText(R.string.time_years_ago).toString();
    }

    return res;
  }

  // Maps a lower-case file extension to a syntax name, or null if unknown
  private static String getClaimedSyntax(String extension)
  {
    // Several extensions share one syntax name, and Java rejects duplicate case labels, so each
    // extension appears once. Keys must already be lower-case, because string switches match
    // exactly.
    switch (extension)
    {
      case "xsp-config":
        return "xpages";
      case "escript":
        return "erlang";
      case "cljscm":
        return "clojure";
      case "coffee":
        return "coffeescript";
      case "cshtml":
        return "c#";
      case "sh-session":
        return "shellsession";
      case "ebuild":
      case "eclass":
        return "sh";
      case "eliomi":
        return "ocaml";
      case "lvproj":
        return "labview";
      case "maxpat":
        return "max";
      case "mkfile":
        return "makefile";
      case "feature":
        return "cucumber";
      case "fancypack":
        return "fancy";
      case "pluginspec":
        return "ruby";
      case "nginxconf":
        return "nginx";
      case "gemspec":
        return "ruby";
      case "d":
        return "dtrace";
      case "h":
        return "objective-c";
      case "j":
        return "objective-j";
      case "l":
        return "lisp";
      case "m":
        return "objective-c";
      case "n":
        return "nemerle";
      case "p":
        return "progress";
      case "v":
        return "verilog";
      case "y":
        return "yacc";
      case "aj":
        return "aspectj";
      case "al":
        return "perl";
      case "as":
        return "actionscript";
      case "bb":
        return "bitbake";
      case "cc":
        return "c++";
      case "ch":
        return "xbase";
      case "ck":
        return "chuck";
      case "cl":
        return "opencl";
      case "cp":
        return "delphi";
      case "cr":
        return "crystal";
      case "cs":
        return "smalltalk";
      case "cu":
        return "cuda";
      case "cw":
        return "redcode";
      case "cy":
        return "cycript";
      case "do":
        return "stata";
      case "el":
        return "elisp";
      case "em":
        return "emberscript";
      case "g4":
        return "antlr";
      case "es":
        return "javascript";
      case "ex":
        return "elixir";
      case "fs":
        return "forth";
      case "fx":
        return "flux";
      case "fy":
        return "fancy";
      case "gd":
      case "gi":
        return "gap";
      case "gp":
        return "gnuplot";
      case "gs":
        return "javascript";
      case "hb":
        return "harbour";
      case "hh":
        return "hack";
      case "hs":
        return "haskell";
      case "hx":
        return "haxe";
      case "ik":
        return "ioke";
      case "jl":
        return "julia";
      case "jq":
        return "jsoniq";
      case "js":
        return "javascript";
      case "m4":
        return "m4sugar";
      case "kt":
        return "kotlin";
      case "ll":
        return "llvm";
      case "ls":
        return "livescript";
      case "ly":
        return "lilypond";
      case "mk":
        return "makefile";
      case "ml":
        return "sml";
      case "mm":
        return "objective-c++";
      case "mo":
        return "modelica";
      case "ms":
        return "maxscript";
      case "mu":
        return "mupad";
      case "ni":
        return "i7";
      case "nl":
        return "newlisp";
      case "p6":
        return "perl6";
      case "ny":
        return "lisp";
      case "pb":
        return "purebasic";
      case "ph":
        return "perl";
      case "pl":
      case "pm":
        return "perl6";
      case "po":
        return "pot";
      case "pp":
        return "puppet";
      case "r2":
      case "r3":
        return "rebol";
      case "ps":
        return "postscript";
      case "py":
        return "python";
      case "rb":
        return "ruby";
      case "rg":
        return "rouge";
      case "rl":
        return "ragel-rb";
      case "rs":
        return "renderscript";
      case "sh":
        return "shell";
      case "sj":
        return "objective-j";
      case "sl":
        return "slash";
      case "sp":
        return "sourcepawn";
      case "ss":
        return "scheme";
      case "st":
        return "smalltalk";
      case "ts":
        return "typescript";
      case "tu":
        return "turing";
      case "uc":
        return "unrealscript";
      case "ur":
        return "urweb";
      case "vh":
        return "systemverilog";
      case "xi":
      case "xm":
        return "logos";
      case "yy":
        return "yacc";
      case "4th":
        return "forth";
      case "6pl":
      case "6pm":
        return "perl6";
      case "a51":
        return "assembly";
      case "adb":
        return "ada";
      case "ado":
        return "stata";
      case "ads":
        return "ada";
      case "agc":
        return "assembly_x86";
      case "ahk":
        return "autohotkey";
      case "als":
        return "alloy";
      case "asc":
        return "ags";
      case "asd":
        return "lisp";
      case "ash":
        return "ags";
      case "asm":
        return "assembly";
      case "au3":
        return "autoit";
      case "aug":
        return "augeas";
      case "axi":
      case "axs":
        return "netlinx";
      case "bat":
        return "batchfile";
      case "bmx":
        return "blitzmax";
      case "brd":
        return "eagle";
      case "brs":
        return "brightscript";
      case "bsv":
        return "bluespec";
      case "bzl":
        return "python";
      case "cbl":
      case "ccp":
        return "cobol";
      case "cfm":
        return "coldfusion";
      case "cgi":
        return "shell";
      case "chs":
        return "c2hs";
      case "cl2":
      case "clj":
        return "clojure";
      case "clp":
        return "clips";
      case "clw":
        return "clarion";
      case "cmd":
        return "batchfile";
      case "cob":
        return "cobol";
      case "com":
        return "dcl";
      case "cpp":
        return "c++";
      case "cps":
        return "delphi";
      case "cpy":
        return "cobol";
      case "csd":
        return "csound-csd";
      case "csx":
        return "c#";
      case "cuh":
        return "cuda";
      case "cxx":
        return "c++";
      case "db2":
        return "sqlpl";
      case "dcl":
        return "clean";
      case "dfm":
        return "pascal";
      case "djs":
        return "dogescript";
      case "dlm":
        return "idl";
      case "f03":
      case "f08":
        return "fortran";
      case "doh":
        return "stata";
      case "dpr":
        return "pascal";
      case "f77":
      case "f90":
      case "f95":
        return "fortran";
      case "ecl":
        return "eclipse";
      case "eps":
        return "postscript";
      case "es6":
        return "javascript";
      case "erb":
        return "ruby";
      case "erl":
        return "erlang";
      case "exs":
        return "elixir";
      case "fan":
        return "fantom";
      case "h++":
        return "c++";
      case "for":
        return "forth";
      case "fpp":
        return "fortran";
      case "frt":
        return "forth";
      case "fsi":
      case "fsx":
        return "f#";
      case "fth":
        return "forth";
      case "ftl":
        return "freemarker";
      case "fun":
        return "sml";
      case "glf":
        return "glyph";
      case "gml":
        return "c_cpp";
      case "gms":
        return "gams";
      case "gnu":
        return "gnuplot";
      case "god":
        return "ruby";
      case "gst":
      case "gsx":
        return "gosu";
      case "i7x":
        return "i7";
      case "gyp":
        return "python";
      case "hic":
        return "clojure";
      case "hpp":
        return "c++";
      case "hrl":
        return "erlang";
      case "hsc":
        return "haskell";
      case "icl":
        return "clean";
      case "idr":
        return "idris";
      case "ijs":
        return "j";
      case "ily":
        return "lilypond";
      case "inc":
        return "pawn";
      case "ino":
        return "arduino";
      case "ipf":
        return "igor";
      case "jsb":
        return "javascript";
      case "kid":
        return "genshi";
      case "ksh":
        return "shell";
      case "ktm":
      case "kts":
        return "kotlin";
      case "lgt":
        return "logtalk";
      case "lhs":
        return "lhaskell";
      case "lmi":
        return "python";
      case "lol":
        return "lolcode";
      case "lpr":
        return "pascal";
      case "lsp":
        return "lisp";
      case "mak":
        return "makefile";
      case "mcr":
        return "maxscript";
      case "mir":
        return "mirah";
      case "ml4":
      case "mli":
      case "mll":
      case "mly":
        return "ocaml";
      case "mod":
        return "modula-2";
      case "moo":
        return "moocode";
      case "mss":
        return "cartocss";
      case "mxt":
        return "max";
      case "myt":
        return "myghty";
      case "nim":
        return "nimrod";
      case "nqp":
        return "perl6";
      case "nsh":
      case "nsi":
        return "nsis";
      case "p6l":
      case "p6m":
        return "perl6";
      case "nut":
        return "squirrel";
      case "orc":
        return "csound";
      case "owl":
        return "xml";
      case "pas":
        return "pascal";
      case "pat":
        return "max";
      case "pbi":
        return "purebasic";
      case "pbt":
        return "powerbuilder";
      case "pck":
        return "plsql";
      case "pde":
        return "processing";
      case "pig":
        return "piglatin";
      case "pl6":
        return "perl6";
      case "pkb":
      case "pks":
      case "plb":
      case "pls":
        return "plsql";
      case "plt":
        return "gnuplot";
      case "plx":
      case "pod":
        return "perl";
      case "ps1":
        return "powershell";
      case "prg":
        return "xbase";
      case "pri":
        return "qmake";
      case "pro":
        return "idl";
      case "prw":
        return "xbase";
      case "psc":
        return "papyrus";
      case "pwn":
        return "pawn";
      case "pxd":
      case "pxi":
        return "cython";
      case "pyp":
      case "pyt":
        return "python";
      case "pyx":
        return "cython";
      case "rkt":
        return "racket";
      case "rnh":
      case "rno":
        return "runoff";
      case "rpy":
        return "ren'py";
      case "rsh":
        return "renderscript";
      case "scd":
        return "supercollider";
      case "sce":
        return "scilab";
      case "sch":
        return "eagle";
      case "sci":
        return "scilab";
      case "scm":
        return "scheme";
      case "sco":
        return "csound-sco";
      case "sig":
        return "sml";
      case "sld":
        return "scheme";
      case "sls":
        return "saltstack";
      case "sma":
        return "sourcepawn";
      case "sps":
        return "scheme";
      case "sql":
        return "plsql";
      case "sra":
      case "sru":
      case "srw":
        return "powerbuilder";
      case "srt":
        return "lisp";
      case "svh":
        return "systemverilog";
      case "thy":
        return "isabelle";
      case "tpl":
        return "smarty";
      case "tst":
        return "scilab";
      case "tsx":
        return "typescript";
      case "udo":
        return "csound";
      case "upc":
        return "c_cpp";
      case "urs":
        return "urweb";
      case "veo":
        return "verilog";
      case "vim":
        return "viml";
      case "xpl":
        return "xproc";
      case "xrl":
        return "erlang";
      case "yap":
        return "prolog";
      case "yrl":
        return "erlang";
      case "zep":
        return "zephir";
      case "ahkl":
        return "autohotkey";
      case "bash":
      case "bats":
        return "shell";
      case "boot":
        return "clojure";
      case "cake":
        return "coffeescript";
      case "cfml":
        return "coldfusion";
      case "chpl":
        return "chapel";
      case "cjsx":
        return "coffeescript";
      case "cljc":
      case "cljs":
      case "cljx":
        return "clojure";
      case "cson":
        return "coffeescript";
      case "dats":
        return "ats";
      case "duby":
        return "mirah";
      case "fcgi":
        return "shell";
      case "flex":
        return "jflex";
      case "frag":
        return "javascript";
      case "hats":
        return "ats";
      case "hxsl":
        return "haxe";
      case "iced":
        return "coffeescript";
      case "ihlp":
        return "stata";
      case "jake":
        return "javascript";
      case "lidr":
        return "idris";
      case "lisp":
        return "newlisp";
      case "mata":
        return "stata";
      case "moon":
        return "moonscript";
      case "nasm":
        return "assembly";
      case "plot":
        return "gnuplot";
      case "pogo":
        return "pogoscript";
      case "psd1":
      case "psm1":
        return "powershell";
      case "purs":
        return "purescript";
      case "pyde":
        return "python";
      case "rktd":
      case "rktl":
        return "racket";
      case "sats":
        return "ats";
      case "scad":
        return "openscad";
      case "sexp":
        return "lisp";
      case "smt2":
        return "smt";
      case "styl":
        return "stylus";
      case "tmux":
      case "tool":
        return "shell";
      case "vark":
        return "gosu";
      case "bones":
        return "javascript";
      case "decls":
        return "blitzbasic";
      case "druby":
        return "mirah";
      case "eliom":
        return "ocaml";
      case "emacs":
        return "elisp";
      case "irbrc":
        return "ruby";
      case "jscad":
        return "javascript";
      case "matah":
        return "stata";
      case "mspec":
        return "ruby";
      case "mumps":
        return "m";
      case "nlogo":
        return "netlogo";
      case "podsl":
        return "lisp";
      case "proto":
        return "protobuf";
      case "robot":
        return "robotframework";
      case "scrbl":
        return "racket";
      case "sthlp":
        return "stata";
      case "swift":
        return "swift";
      case "vhost":
        return "nginx";
      case "builder":
      case "jbuilder":
        return "ruby";
      case "maxhelp":
      case "maxproj":
        return "max";
      case "mustache":
        return "django";
      case "command":
        return "shell";
    }

    // Any extension without a case ends here, which hasSourceCodeExtension reads as not source
    // code.
    return null;
  }
}
