package calrevik.adapter.tool;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import calrevik.adapter.definition.AdapterConfigException;
import calrevik.adapter.definition.AdapterException;
import calrevik.data.Attribute;
import calrevik.data.DataException;
import calrevik.data.DataFactory;
import calrevik.data.EmbeddedObjectReference;
import calrevik.data.Result;

/**
 * Errors and nbObjects accumulate across calls and are never reset; nbTokens is overwritten by
 * each fetch.
 */
public class EmbeddedUtil
{
    private List errors;
    private Vector tokens;
    private int nbTokens=0;
    private int nbObjects=0;

    /**
     * Create the object used to fetch the embedded objects and
     * the embedded tokens.
     * This class can fetch and write the embedded tokens that it gets
     * from a vector of results. It can also read them from
     * a zip file.
     * It can fetch the embedded objects that it gets from the wrapper
     * with the linked token.
     * @param t the results containing the tokens to fetch
     */
    public EmbeddedUtil(Vector t)
    {
        errors = new ArrayList();
        // The vector is kept by reference, not copied; its elements must be Result objects, or
        // selectAttributes fails on the cast.
        tokens = t;
    }

    /**
     * Get the list of EmbeddedUtilException that occurred.
     * @return a Iterator on the errors
     */
    public Iterator getErrors()
    {
        return errors.iterator();
    }

    /**
     * Get the number of embedded tokens detected in the source file.
     * This is not necessarily the number of tokens which was successfully loaded.
     * @return the number of tokens
     */
    public int getNbTokens()
    {
        return nbTokens;
    }

    /**
     * Get the number of embedded objects which was fetched successfully.
     * @return the number of objects
     */
    public int getNbObjects()
    {
        return nbObjects;
    }

    /**
     * Fetch the embedded tokens and write them into a fileTokens. These
     * tokens will be written as zip entries.
     * @param fileTokens the file containing the zipped token
     * @param fileName the name of the attribute holding the tokens
     * @return the number of embedded tokens
     * @exception EmbeddedUtilException
     */
    public int fetchEmbeddedTokens(String fileTokens, String fileName)
        throws EmbeddedUtilException
    {
        // Index i here counts only results that carry the attribute, not positions in the original
        // token vector.
        Vector attributes = selectAttributes(tokens, fileName);
        writeZipFile(attributes,fileTokens);
        // Null slots for non-reference attributes are counted, though writeTokens writes no zip
        // entry for them.
        nbTokens = attributes.size();
        return nbTokens;
    }

     /**
     * Fetch the embedded objects and write them into a file.
     * The destination directory should exist.
     * To find all embedded objects this methods needs a wrapper runner and the token containing
     * references to them.
     * If this token is provided as a zip file, the path of this
     * zip file should be given in parameter. Otherwise fileTokens
     * can be set to null, in this case the token vector defined
     * in the constructor will searched.
     * The final name will be compound as following "Result-x-sourceFileName"
     * where "x" is the rank of the reference in the token vector.
     * If the zipfile is provided the index found in the zip entry name is used
     * in the final name.
     * @param run the WrapperRunner used to fetch the objects
     * @param fileTokens the name of the zipped file used to fetch the objects, it
     * can be set to null to use the token vector
     * @param fileName the name of the attribute holding the tokens
     * @param directory_name the directory used to write the embedded objects
     * @return the number of embedded objects fetched
     * @exception EmbeddedUtilException
     */
    public int fetchEmbeddedObjects(WrapperRunner run,String fileTokens,
                                    String fileName,String directory_name)
        throws EmbeddedUtilException
    {
        Vector attributes;
        Vector filesName;
        if (fileTokens != null)
            {
                attributes = new Vector();
                filesName = new Vector();
                // Entry names keep the number assigned in writeTokens, so output names stay
                // aligned even though null slots wrote no entry.
                readZipFile(attributes, fileTokens, filesName);
            }
        else
            {
                filesName = null;
                attributes = selectAttributes(tokens, fileName);
            }

        nbTokens = attributes.size();
        File file_name;
        for (int i = 0; i < attributes.size(); i++)
            {
                Attribute attribute = (Attribute) attributes.elementAt(i);
                if (attribute != null)
                    {
                        // readTokens grows both vectors together, so this branch is taken whenever
                        // tokens came from a zip file. Entry "Result-3-doc 1.pdf-token" gives file
                        // "Result-3-doc-1-pdf".
                        if(filesName!=null && filesName.size()==attributes.size())
                            file_name = new File(directory_name,"Result-"+sanitize(extractIndex((String) filesName.get(i)))
                                                   + "-" + sanitize(attribute.getValue()));
                        else
                            file_name = new File(directory_name,"Result-"+Integer.toString(i+1)
                                                   + "-" + sanitize(attribute.getValue()));
                        FileOutputStream objectFile = null;
                        EmbeddedObjectReference attToken = null;
                        BufferedOutputStream objectOut = null;
                        try
                            {
                                objectFile = new FileOutputStream(file_name);
                                objectOut = new BufferedOutputStream(objectFile, 1024);
                                attToken = attribute.getEmbeddedObjectReference();
                                // An AdapterException is recorded and the loop moves on to the
                                // next token; I/O, data and configuration errors abort the whole
                                // run.
                                run.get(attToken, objectOut);
                                objectFile.flush();
                                objectOut.flush();
                                // Counted only after the object was fetched and flushed.
                                nbObjects++;
                            }
                        catch(AdapterException adaE)
                            {
                                EmbeddedUtilException o = new EmbeddedUtilException("failed to get the embedded object associated to the token "+attToken);
                                o.initCause(adaE);
                                errors.add(o);
                            }
                        catch(IOException ioE)
                            {
                                EmbeddedUtilException o = new EmbeddedUtilException("impossible to open or create the file [" + file_name.getAbsolutePath()+"]");
                                o.initCause(ioE);
                                throw o;
                            }
                        catch(DataException dataE)
                            {
                                EmbeddedUtilException o = new EmbeddedUtilException("impossible to get the token number "+i);
                                o.initCause(dataE);
                                throw o;
                            }
                        catch(AdapterConfigException confE)
                            {
                                EmbeddedUtilException o = new EmbeddedUtilException("impossible to initialize the wrapper");
                                o.initCause(confE);
                                throw o;
                            }
                        finally
                            {
                                // Close failures are ignored so they cannot hide the outcome of
                                // the fetch.
                                try
                                    {
                                        if (objectFile != null)
                                            objectFile.close();
                                        if (objectOut != null)
                                            objectOut.close();
                                    }
                                catch (IOException e){}
                            }
                    }
            }
        return nbObjects;
    }

    /**
     * Keeps ASCII letters and digits only; every other character, including separators, dots and
     * non-ASCII letters, becomes '-', so length is kept and no path separator remains: "a/b.txt"
     * gives "a-b-txt".
     */
    private String sanitize(String name)
    {
        StringBuffer strBuf = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++)
            {
                char currentChar = name.charAt(i);
                if ((currentChar >= 'a') && (currentChar <= 'z'))
                    strBuf.append(currentChar);
                else if ((currentChar >= 'A') && (currentChar <= 'Z'))
                    strBuf.append(currentChar);
                else if ((currentChar >= '0') && (currentChar <= '9'))
                    strBuf.append(currentChar);
                else
                    strBuf.append('-');
            }
        return strBuf.toString();
    }

    /**
     * Select the attributes named attrName in the results.
     * Attributes that are not object references are replaced by null;
     * results without such an attribute are skipped.
     * @param tokens a vector containing results
     * @param attrName the name of the attribute to select
     * @return a vector containing attributes
     * @exception EmbeddedUtilException
     */
    private static Vector selectAttributes(Vector tokens,
                                           String attrName)
        throws EmbeddedUtilException
    {
        // Results without the attribute are skipped; an empty token vector yields an empty vector.
        Vector attributes = new Vector();
        for (int i = 0; i < tokens.size(); i++)
            {
                Attribute attribute = ((Result) tokens.get(i))
                    .getAttribute(attrName);
                if (attribute != null)
                    {
                        if (attribute.isObjectReference())
                            attributes.addElement(attribute);
                        else
                            attributes.addElement(null);
                    }
            }
        return attributes;
    }

    /**
     * write the tokens in a zip file
     * @param zipfile the file used to register the tokens
     * @param attributes a vector containing attributes
     * @exception EmbeddedUtilException if wrong data
     */
    private static void writeTokens(ZipOutputStream zipfile,
                                    Vector attributes)
        throws EmbeddedUtilException
    {
        for (int i = 0; i < attributes.size(); i++)
            {
                Attribute attribute = (Attribute) attributes.elementAt(i);
                try
                    {
                        if (attribute != null)
                            {
                                // The raw value is used here, unsanitized. Attributes [a, null, c]
                                // give entries "Result-1-...-token" and "Result-3-...-token".
                                zipfile.putNextEntry(new ZipEntry("Result-"
                                                                  + Integer.toString(i+1) + "-"
                                                                  + attribute.getValue()
                                                                  + "-token"));
                                // Only flushed, not closed, because closing a DataOutputStream
                                // closes the zip stream beneath it.
                                DataOutputStream out = new DataOutputStream(zipfile);
                                attribute.writeObject(out);
                                out.flush();
                            }
                    }
                catch (IOException e)
                    {
                        EmbeddedUtilException o = new EmbeddedUtilException("an error occurred in the attribute: "
                                                         + attribute + " of the results number:"
                                                         + i);
                        o.initCause(e);
                        throw o;
                    }
                finally
                    {
                        // Also reached for null slots, where no entry was opened.
                        try
                            {
                                zipfile.closeEntry();
                            }
                        catch (IOException e)
                            {
                                EmbeddedUtilException o = new EmbeddedUtilException("impossible to close the zip file");
                                o.initCause(e);
                                throw o;
                            }
                    }
            }
    }

    /**
     * Create an zip file associated to the attributes containing
     * objects references
     * @param attributes a vector containing all tokens
     * @param fileTokens the file used to register tokens
     * @exception EmbeddedUtilException if wrong data
     */
    private static void writeZipFile(Vector attributes,
                                     String fileTokens)
        throws EmbeddedUtilException
    {
        ZipOutputStream zipfile=null;
        try
            {
                // Any existing file at fileTokens is overwritten.
                zipfile = new ZipOutputStream( new FileOutputStream(fileTokens));
                writeTokens(zipfile, attributes );
            }
        catch(IOException e)
            {
                EmbeddedUtilException o = new EmbeddedUtilException("impossible to open or create the file [" + fileTokens+"]");
                o.initCause(e);
                throw o;
            }
        finally
            {
                try
                    {
                        if(zipfile != null)
                         zipfile.close();
                    }
                catch(IOException e)
                    {
                        EmbeddedUtilException o = new EmbeddedUtilException("impossible to close the file [" + fileTokens+"]");
                        o.initCause(e);
                        throw o;
                    }
            }
    }

    /**
     * Get the tokens written in the zip File
     * @param zipfile the stream containing the zipped entries
     * @param attributes a vector of attributes
     * @param filesName receives the names of the zip entries
     */
     private static void readTokens(ZipInputStream zipfile,
                                    Vector attributes, Vector filesName)
         throws EmbeddedUtilException
     {
         ZipEntry entry;
         try
             {
                 // Entries are read in stored order, each parsed as one attribute in the form
                 // written by writeObject.
                 while((entry=zipfile.getNextEntry())!=null)
                     {
                         try
                             {
                                 attributes.addElement(DataFactory.createAttribute(new DataInputStream(zipfile),
                                                                                   16));
                                 // Added only after the attribute parsed, so index i refers to the
                                 // same token in both vectors.
                                 filesName.add(entry.getName());
                             }
                         catch (DataException e)
                             {
                                 EmbeddedUtilException o = new EmbeddedUtilException("an error occur in the token: " +
                                                         entry.getName());
                                 o.initCause(e);
                                 throw o;
                             }
                     }
             }
         catch(IOException e)
             {
                 EmbeddedUtilException o = new EmbeddedUtilException("problem retrieving the token from file.");
                 o.initCause(e);
                 throw o;
             }
     }

     /**
      * create a vector of tokens from a zip file
      * @param attributes a vector of attributes
      * @param fileTokens the name of the file containing the zipped entries
      * @param filesName receives the names of the zip entries
      */
     private static void readZipFile(Vector attributes, String fileTokens,
                                     Vector filesName)
         throws EmbeddedUtilException
     {
         ZipInputStream zipfile = null;
         try
             {
                 zipfile = new ZipInputStream(new FileInputStream(fileTokens));
                 readTokens(zipfile,attributes,filesName);
             }
         catch(IOException e)
             {
                 EmbeddedUtilException o =  new EmbeddedUtilException("impossible to open or read the file ["
                                                           + fileTokens + "]");
                 o.initCause(e);
                 throw o;
             }
         finally
             {
                 try
                     {
                         if (zipfile != null)
                             zipfile.close();
                     }
                 catch (IOException e)
                     {
                         EmbeddedUtilException o =  new EmbeddedUtilException( "problem closing the Zip file : " + fileTokens);
                         o.initCause(e);
                         throw o;
                     }
             }
     }

     /**
      * Returns the text between "Result-" and the next '-': "Result-12-doc-token" gives "12".
      * Without a later '-' a single character is taken: "Result-7" gives "7".
      */
     private static String extractIndex(String value)
     {
         int pos = value.indexOf("Result-");
         // the index runs up to the next '-'
         int end = value.indexOf('-', pos+7);
         if (end == -1)
             end = pos+8;
         String index = value.substring(pos+7,end);
         return(index);
     }
}
