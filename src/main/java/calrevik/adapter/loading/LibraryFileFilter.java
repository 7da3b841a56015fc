package calrevik.adapter.loading;

import java.io.File;
import java.io.FileFilter;

/**
 * accepts the jar files of the ADK library directory.
 */
class LibraryFileFilter implements FileFilter {
  final LibraryWatcher watcher;

  public LibraryFileFilter(LibraryWatcher watcher) {
    this.watcher = watcher;
  }

  public boolean accept(File file) {
    return file.isFile() && file.getName().toLowerCase().endsWith(AdapterBundleLoader.JAR_SUFFIX);
  }
}
