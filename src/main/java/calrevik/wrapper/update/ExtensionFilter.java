/*
 * Filters directory listings down to regular files whose names end in the current extension, and
 * accepts at most one file per short name (the part before the first dot). Accepted short names
 * are remembered across listFiles calls, even after setExtension, until clearSeen empties them.
 */
package calrevik.wrapper.update;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;

public class ExtensionFilter
  implements FilenameFilter
{
    private String extension = null;
    private HashSet seenNames = null;

    public ExtensionFilter(String ext)
    {
        extension = ext;
        seenNames = new HashSet(50, 0.7f);
    }

    public void setExtension(String ext)
    {
        extension = ext;
    }

    public void clearSeen()
    {
        seenNames.clear();
    }
        
    public boolean accept(File dir, String name)
    {
        if (!name.endsWith(extension))
            return false;

        if (!(new File(dir, name)).isFile())
            return false;
        
        String shortName = SherlockMgr.determineShortName(name);
                        
        if (seenNames.contains(shortName))
            return false;
        else {
            seenNames.add(shortName);
            return true;
        }
    }
}
