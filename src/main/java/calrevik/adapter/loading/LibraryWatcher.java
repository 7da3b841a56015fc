/*
 * Tracks the modification times of registered files and of the library directory's files, so
 * callers can ask whether anything changed. The constructor validates the directory and stamps
 * each file the library filter accepts. registerFile and recordFile stamp further files.
 * isFileChanged compares one file with its stamp, and hasChanges checks every stamp and then looks
 * for library files that have no stamp. A negative delay turns every change check off.
 */
package calrevik.adapter.loading;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Takes care of background file change monitoring.
 */
class LibraryWatcher {
  private File libraryDir;
  private Map fileStamps = new HashMap(100);
  private long reloadDelay;
  private long lastCheck;

  public LibraryWatcher(File libraryDir, long reloadDelay) throws IOException {
    this.reloadDelay = reloadDelay;
    this.lastCheck = System.currentTimeMillis();
    scanLibrary(libraryDir);
  }

  /**
   * Missing paths and directories are skipped, so they stay unstamped, and isFileChanged later
   * reports them as changed.
   */
  public void registerFile(File file) {
    if (!file.exists() || !file.isFile())
      return;
    FileStamp fs = new FileStamp(this, file.lastModified(), System.currentTimeMillis());
    fileStamps.put(file, fs);
  }

  public File[] listLibraryFiles() {
    return libraryDir.listFiles(new LibraryFileFilter(this));
  }

  public synchronized boolean isFileChanged(File file) {
    if (reloadDelay < 0)
      return false;
    FileStamp fs = (FileStamp)fileStamps.get(file);
    if (fs == null)
      return true;
    // isFileChanged never refreshes checkedAt, so with a delay of 60000 a file stamped 30000 ms
    // ago reads as unchanged until the minute passes.
    if (System.currentTimeMillis() - fs.checkedAt < reloadDelay)
      return false;
    // Past the delay, a file that vanished or is no longer a plain file counts as changed, as does
    // any differing timestamp.
    if (file.exists() && file.isFile())
      return file.lastModified() != fs.lastModified;
    else
      return true;
  }

  public synchronized boolean hasChanges() {
    if (reloadDelay < 0)
      return false;
    if (System.currentTimeMillis() - lastCheck < reloadDelay)
      return false;
    // check registered files
    for (Iterator i = fileStamps.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry)i.next();
      File f = (File)e.getKey();
      if (isFileChanged(f))
        return true;
    }
    // check for new files
    File files[] = listLibraryFiles();
    for (int i = 0; i < files.length; i++) {
      File ff = files[i];
      if (!fileStamps.containsKey(ff))
        return true;
    }
    return false;
  }

  /**
   * records the fact that the given file has been scanned
   */
  public void recordFile(File file) {
    FileStamp fs = (FileStamp)fileStamps.get(file);
    long lastModified = file.lastModified();
    long now = System.currentTimeMillis();
    if (fs == null) {
      fs = new FileStamp(this, lastModified, now);
      fileStamps.put(file, fs);
    } else {
      fs.lastModified = lastModified;
      fs.checkedAt = now;
    }
    // Also restarts the wait that hasChanges applies before its next sweep.
    lastCheck = now;
  }

  private void scanLibrary(File libraryDir) throws IOException {
    if (libraryDir == null)
      throw new IOException("Adapter library path is null");
    if (!libraryDir.exists())
      throw new IOException("Adapter library path does not exist : " + libraryDir);
    if (!libraryDir.isDirectory())
      throw new IOException("Adapter library path is not a file : " + libraryDir);

    this.libraryDir = libraryDir;

    File files[] = listLibraryFiles();
    for (int i = 0; i < files.length; i++)
      registerFile(files[i]);
  }
}
