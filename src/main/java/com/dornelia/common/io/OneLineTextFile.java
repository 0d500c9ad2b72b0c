package com.dornelia.common.io;

import android.util.Log;

import com.dornelia.common.registration.iFeelRegistration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
Writes /reads a single line of text to/from a file
 */

public class OneLineTextFile
{
    private static final String TAG = OneLineTextFile.class.getSimpleName();

    /**
     * Returns only the first line, without its line terminator. A missing folder, a missing file
     * or a read error gives an empty string, but an existing empty file gives null, so callers
     * must handle both.
     */
    public static String ReadTextFromFile(String theFolderName, String theFileName)
    {
        //Read the first line of the file and return it
        File theFolder = new File(theFolderName);
        if (theFolder.isDirectory())
        {
            File theFile = new File(theFolderName, theFileName);
            //check it exists

            if (theFile.isFile())
            {

                try
                {
                    BufferedReader in = new BufferedReader(
                            new FileReader(theFile.getPath()));

                    String s = in.readLine();
                    if (s == null)
                    {
                        //file is empty
                        Log.d(TAG, "No data read from file");
                    }
                    in.close();
                    return s;
                } catch (IOException e)
                {
                    Log.e(TAG, "IOException");
                    return "";
                }

            }
        }
        return "";

    }

    public static String ReadTextFromRegistrationDirectoryFile(String theFile)
    {
        if ( (CheckRegistrationDirectory() ) )
            return ReadTextFromFile(iFeelRegistration.registrationPath, theFile);
        else
            return "";
    }

    public static String ReadTextFromiFeelPrefsFile(String theFile)
    {
        if ( (CheckiFeelPrefsDirectory() ) )
            return ReadTextFromFile(iFeelRegistration.prefsPath, theFile);
        else
            return "";
    }


    /**
     * Always logs to Logcat first. The file copy is appended as tag, tab, text and a line break,
     * with no timestamp, one entry per line.
     */
    public static boolean DebugToDefaultFile(String theTag, String theText)
    {
        //writes out to the default debug file with: tag, text
        Log.d(theTag, theText);
        if ( (CheckRegistrationDirectory() ) )
        {
            String theLogText = theTag + "\t" + theText + "\n";

            return WriteTextToFile(iFeelRegistration.registrationPath, "DebugLog.txt", theLogText,
                    true);
        }
        else
            return false;

    }

    /**
     * Unlike WriteTextToFile, the folder is not checked first; a missing folder makes the append
     * throw and the method return false.
     */
    public static boolean DebugToFile(String theFolderName, String theFileName, String theText)
    {
        //This writes out a line of text to a debug file, and adds the date and time

        boolean success = true;

        File logFile = new File(theFolderName, theFileName);

        if (!logFile.exists())
            try
            {
                logFile.createNewFile();
            }
            catch (IOException theE)
            {
                theE.printStackTrace();

            }

        try
        {
            // HH is the 24-hour clock, so 14:05:09 appears as 14-05-09.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
            String currentDateandTime = sdf.format(new Date());


            //open a BufferedWriter for appending to the file

            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));

            String theLogText = currentDateandTime + "\t" + theText;
            buf.append(theLogText);    // write the processed string to the file
            buf.newLine(); // add a newline
            buf.close(); // close the BufferedWriter

        }
        catch (IOException e)
        {
            e.printStackTrace();

            success = false;
        }

        return success;
    }

    /**
     * Overwrites any existing content.
     */
    public static boolean WriteTextToFile(String theFolderName, String theFileName, String theText)
    {
        return WriteTextToFile(theFolderName,theFileName, theText, false);
    }

    /**
     * False when the folder is missing (it is never created here) or when opening or writing
     * throws. No line break is added.
     */
    public static boolean WriteTextToFile(String theFolderName, String theFileName, String theText,
                                          boolean append)
    {
        //returns true if succeeded

        File theFolder = new File(theFolderName);
        if (theFolder.isDirectory())
        {

            BufferedWriter writer = null;
            try
            {
                File theFile = new File(theFolderName, theFileName);
                Log.d(TAG, theFile.getCanonicalPath());
                writer = new BufferedWriter(new FileWriter(theFile,append));

                writer.write(theText);
                // The text is buffered and reaches the file when the finally block closes the
                // writer; an error there is ignored after true has been chosen.
                return true;

            } catch ( Exception e)
            {
                Log.e(TAG, "error writing file " + theFolderName + File.separator +
                            theFileName);
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (writer != null) writer.close();
                }
                catch ( Exception e) {  }

            }

        }
        return false;
    }

    public static boolean WriteTextToRegistrationDirectoryFile(String theFile, String theText)
    {
        if ( (CheckRegistrationDirectory() ) )
            return WriteTextToFile(iFeelRegistration.registrationPath, theFile, theText);
        else
            return false;
    }

    public static boolean WriteTextToiFeelPrefsDirectoryFile(String theFile, String theText)
    {
        if ( (CheckiFeelPrefsDirectory() ) )
            return WriteTextToFile(iFeelRegistration.prefsPath, theFile, theText);
        else
            return false;
    }

    private static boolean CheckRegistrationDirectory()
    {
        return iFeelRegistration.CheckRegistrationDirectory();
    }

    private static boolean CheckiFeelPrefsDirectory()
    {
        // Runs the registration-directory check, the same as CheckRegistrationDirectory; prefsPath
        // itself is not tested here.
        return iFeelRegistration.CheckRegistrationDirectory();
    }



}
