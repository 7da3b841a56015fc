package calrevik.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Selects the resource files of the Client installation package. Everything in a resources directory is retained;
 * in rule and embedded directories, only files with a resource extension are.
 *  
 */
public class BundleFileFilter implements FileFilter {

    private String rootPath = null;

    private static final String[] resourceExtensions = {".conf", ".qml", ".class", ".properties", ".iwg"};

    private static final String[] directoryNames = {"rule", "embedded", "resources"};

    private static final String[] resourceDirNames = {"resources"};

    /**
     * Create a BundleFileFilter for selection of resource files within the rootPath. This bundle filter will also
     * select directories like rule, embedded and resources along with the resource files contained within them.
     *  
     */

    public BundleFileFilter(String rootPath) {
        this.rootPath = rootPath;
    }

    public boolean accept(File f) {
        String filename = null;
        boolean result = false;
        filename = f.getName();
        // Directories pass only by name, at any depth.
        if (f.isDirectory()) {
            result = equalsAny(filename, directoryNames);
        }
        else if (f.getParentFile() != null
                && !this.matchesBasePath(f.getParentFile().getName())) {
            if (equalsAny(f.getParentFile().getName(), this.resourceDirNames))
                result = true;
            else if (equalsAny(f.getParentFile().getName(), this.directoryNames))
                result = endsWithAny(filename, resourceExtensions);
        }
        else
            result = endsWithAny(filename, resourceExtensions);
        return result;
    }

    /**
     * Compares only the parent's name with the end of rootPath. A null or empty name, or a null
     * rootPath, counts as the root.
     */
    private boolean matchesBasePath(String path) {
        return ((path == null) || (path.length() == 0) || (this.rootPath == null) || this.rootPath
                .endsWith(path));
    }

    private boolean equalsAny(String text, String s[]) {
        boolean result = false;
        for (int i = 0; (i < s.length) && !result; i++)
            result = text.equals(s[i]);
        return result;
    }

    private boolean endsWithAny(String text, String s[]) {
        boolean result = false;
        for (int i = 0; (i < s.length) && !result; i++) {
            result = text.endsWith(s[i]);
        }
        return result;
    }
}
