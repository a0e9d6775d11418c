/*
 * Persists and restores single Serializable objects with Java serialization, at paths resolved by
 * FileStorage.getInternalFilePath from a bare name. Calls are paired by filename: saveObject
 * writes the file that loadObject later reads, and fileExists checks the same resolved path.
 */
package com.welrovex.danke.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectStore
{
    public static boolean saveObject(Serializable s, String filename)
    {
        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;
        try
        {
            // Any failure while opening, writing or flushing returns false. Since the output
            // stream is opened first, a partly written file may remain at the path.
            fileOut = new FileOutputStream(FileStorage.getInternalFilePath(filename));
            out = new ObjectOutputStream(fileOut);
            out.writeObject(s);
            out.flush();
        }
        catch(Exception e)
        {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
        finally
        {
            // Streams are closed outer first. Errors on close are ignored and do not change the
            // result.
            try
            {
                if(out != null)
                {
                    out.close();
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                if(fileOut != null)
                {
                    fileOut.close();
                }
            }
            catch(Exception e)
            {

            }
        }
        return true;
    }

    public static Serializable loadObject(String filename)
    {
        // A missing file returns null without opening streams, so callers cannot tell "never
        // saved" from a read failure, which also returns null.
        if(!fileExists(filename))
        {
            return null;
        }
        Serializable s = null;
        FileInputStream fileIn = null;
        ObjectInputStream in = null;
        try
        {
            fileIn = new FileInputStream(FileStorage.getInternalFilePath(filename));
            in = new ObjectInputStream(fileIn);
            // The cast only checks Serializable, so callers must cast to the concrete type. A
            // saved class that no longer matches the current one throws here and yields null.
            s = (Serializable)in.readObject();
        }
        catch(FileNotFoundException e)
        {

        }
        catch (Exception e)
        {
            ThrowableExtension.printStackTrace(e);
        }
        finally
        {
            try
            {
                if(in != null)
                {
                    in.close();
                }
            }
            catch (Exception e)
            {

            }

            try
            {
                if(fileIn != null)
                {
                    fileIn.close();
                }
            }
            catch(Exception e)
            {

            }
        }
        return s;
    }

    public static boolean fileExists(String fileName)
    {
        File file = new File(FileStorage.getInternalFilePath(fileName));
        return file.exists();
    }
}
