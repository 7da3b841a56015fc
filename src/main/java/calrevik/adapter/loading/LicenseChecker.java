package calrevik.adapter.loading;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import calrevik.server.security.LicenseManager;
import calrevik.server.security.PermissionException;

/**
 * Checks a bundle zip against its license: the wrapper type must be CORE or LIBRARY, and each
 * listed entry must match its recorded Adler-32 checksum.
 */
class LicenseChecker
{

  public static final String LIBRARY_TYPE = "LIBRARY";
  public static final String CORE_TYPE = "CORE";
  public static final String CUSTOM_TYPE = "CUSTOM";

  /**
   * Reads the license file, verifies that the license is valid and extracts the wrapper type.
   * If the license isn't valid, a permission exception is thrown. The returned value is one of
   * the constants 'CORE_TYPE' or 'LIBRARY_TYPE'.
   * @param licenseBytes the encrypted content of the license file
   * @param bundleLoader the bundle loader
   * @param entryName the path of the bundle zip file
   * @return the wrapper type (as defined by the previous constants) if the license is valid
   * @exception PermissionException if an error occured (file not found, bad file content or license not valid)
   */
  public static String verifyBundle(byte[] licenseBytes, AdapterBundleLoader bundleLoader, String entryName)
      throws PermissionException
  {
    try
    {
      // A null result means the license bytes could not be decrypted.
      String licenseContent = LicenseManager.decryptWrapperLicense(licenseBytes);
      if (licenseContent == null)
        throw new PermissionException("The license file of the bundle ("+entryName+") could not be decrypted");
      return checkBundleLicense(licenseContent, bundleLoader, entryName);
    }
    catch (PermissionException ex)
    {
      throw ex;
    }
  }

  /**
   * Checks a bundle
   * @param licenseContent the license file content
   * @param bundleLoader the bundle loader
   * @param entryName the location of the bundle
   * @return the wrapper type (as defined by the previous constants) if the license is valid
   * @exception PermissionException the checksums computed for some files are not valid
   */
  private static String checkBundleLicense(String licenseContent, AdapterBundleLoader bundleLoader,
      String entryName) throws PermissionException
  {
    //read the wrapper name and its type

    int index = licenseContent.indexOf("wrapperName", 0);
    // Skips the field name and one separator character, then reads up to the newline. For example,
    // "wrapperName=foo\n" gives "foo".
    String wrapperName = licenseContent.substring( index + "wrapperName".length()+1,
        licenseContent.indexOf("\n",index));
    // The search starts after wrapperName, so wrapperType must come later in the license text.
    index = licenseContent.indexOf("wrapperType", index);
    String wrapperType = licenseContent.substring( index + "wrapperType".length()+1,
        licenseContent.indexOf("\n",index));

    // CUSTOM_TYPE is not accepted here; only CORE and LIBRARY pass.
    if ( (wrapperType == null) || (!(wrapperType.equals(LicenseChecker.CORE_TYPE) ||
        wrapperType.equals(LicenseChecker.LIBRARY_TYPE))) )
      throw new PermissionException(
          "The license file of the bundle ("+entryName+") isn't valid"+
          "\n (unable to get the wrapperType field)");

    //read the file list
      //1. read the number of files recorded
    index = licenseContent.indexOf("numberOfFilesIntoBundle", index);
    // This field must come after wrapperType, because the search continues from there.
    String numberOfFilesIntoBundleString = licenseContent.substring( index + "numberOfFilesIntoBundle".length()+1,
        licenseContent.indexOf("\n",index));
    int numberOfFilesIntoBundle = 0;
    try
    {
      numberOfFilesIntoBundle = Integer.parseInt(numberOfFilesIntoBundleString);
    }
    catch (NumberFormatException ex)
    {
      throw new PermissionException(
          "The license file of the bundle ("+entryName+") isn't valid"+
          "\n (unable to get the numberOfFilesIntoBundleInt field)");
    }

      //2. create a table with the file and checksum value for fast research.
    Hashtable table = new Hashtable(numberOfFilesIntoBundle);
    // Each file line has the form "(name)=value\n". With wrapperName "w", the line
    // "(a.class)=0x1F\n" stores the key "w/a.class" with the value "0x1F", which matches the zip
    // entry path.
    for (int i=0, fileBeginIndex=licenseContent.indexOf("(",index); i<numberOfFilesIntoBundle;i++)
    {
      index = licenseContent.indexOf(")=",fileBeginIndex);
      String fileName = licenseContent.substring(fileBeginIndex+1,index);
      fileBeginIndex = licenseContent.indexOf("\n",index);
      table.put(wrapperName+"/"+fileName,licenseContent.substring(index+2,fileBeginIndex));

      fileBeginIndex = licenseContent.indexOf("(",fileBeginIndex);
    }

    //read each file, compute its Adler-32 checksum and check it
    try
    {
      InputStream bundleIs = null;
      Adler32 checksum = new Adler32();
      CheckedInputStream checksumInput = new CheckedInputStream(bundleIs,checksum);

      //loop
      ZipFile wrapperFile = new ZipFile(entryName);
      Enumeration entries = wrapperFile.entries();

      // Only entries listed in the license are checked. Other zip entries pass without a check.
      while (entries.hasMoreElements())
      {
        ZipEntry entry = (ZipEntry) entries.nextElement();
        //get the checksum value recorded into the license file
        String value = (String) table.get(entry.toString());
        if (value != null)
        {
          // Long.decode accepts decimal, "0x" hex or leading-zero octal values.
          Long refCheckSum = Long.decode(value);

          //get the input stream
          InputStream entryStream = AdapterBundleLoader.readEntryStream(wrapperFile, entry);

          //compute the Adler-32 checksum
          checksum = new Adler32();
          checksumInput = new CheckedInputStream(entryStream,checksum);
            while (checksumInput.read() != -1);
            //comparison
          int compareValue = refCheckSum.compareTo(new Long(checksum.getValue()));
          //reset checksum
          checksum.reset();
          //close stream
          checksumInput.close();
          // The first mismatch rejects the whole bundle.
          if (compareValue != 0)
            throw new PermissionException(
                "The license file of the bundle ("+entryName+") isn't valid"+
                "\n (a CRC-32 checksum failed)");
        }
      }

    }
    catch (PermissionException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      // Any other failure, such as a bad checksum number or an unreadable zip, also rejects the
      // bundle.
      throw new PermissionException(
          "The license file of the bundle ("+entryName+") isn't valid"+
          "\n (ex="+ex+")");
    }
    return wrapperType;
  }
}
