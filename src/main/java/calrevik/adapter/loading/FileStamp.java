/*
 * Holds one watched file's last-modified time and the time it was last stamped, both in
 * milliseconds, for its watcher.
 */
package calrevik.adapter.loading;

class FileStamp {
  public long lastModified;
  public long checkedAt;
  final LibraryWatcher watcher;

  public FileStamp(LibraryWatcher watcher, long lastModified, long checkedAt) {
    this.watcher = watcher;
    this.lastModified = lastModified;
    this.checkedAt = checkedAt;
  }
}
