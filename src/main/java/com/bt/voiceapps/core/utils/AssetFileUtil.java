/*
 * Checks for a file in the app's private files directory and copies a packaged asset into that
 * directory. fileInMemory only tests whether the file is there. copyFileFromAssetsToInternalMemory
 * streams the asset out and returns whether the copy finished. A caller can check first and copy
 * only when the file is not yet present.
 */
package com.bt.voiceapps.core.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetFileUtil
{

    /**
     * Returns true only when the file already exists, and logs that case; a missing file gives
     * false with no log.
     */
    public static boolean fileInMemory( Context context, String filename )
    {
        boolean ret = false;
        File file = context.getFileStreamPath( filename );
        if ( file.exists() )
        {
            Log.d( "BTVoiceApps", "File already in memory: " + filename );
            ret = true;
        }
        return ret;
    }

    public static boolean copyFileFromAssetsToInternalMemory( Context context, String filename )
    {
        boolean res = false;
        AssetManager assetManager = context.getAssets();
        // The name is joined onto the files directory as given, so a name such as "fonts/a.ttf"
        // lands in files/fonts/a.ttf.
        String dest = context.getFilesDir() + File.separator + filename;
        Log.d( "BTVoiceApps", "Writing: " + filename + " to:" + dest );

        File destFile = new File( dest );
        File destFolder = destFile.getParentFile();
        // mkdir creates only the last folder, not missing parents, and its result is ignored; for
        // a plain name the parent is the files directory itself.
        destFolder.mkdir();
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = assetManager.open( filename );
            out = new FileOutputStream( destFile );
            byte[] buffer = new byte[1024];
            int read;
            // Only the count actually read is written, because the final chunk is usually shorter
            // than the 1024-byte buffer.
            while ( ( read = in.read( buffer ) ) != -1 )
            {
                out.write( buffer, 0, read );
            }
            // Reached only after the whole asset has been written; any exception before this
            // leaves the result false.
            res = true;
        }
        catch ( Exception ex )
        {
            Log.d( "BTVoiceApps", "Writing: " + filename + " to:" + dest + " failed" );
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                // either stream may be unopened if the copy failed early
                if ( in != null )
                {
                    in.close();
                }
                if ( out != null )
                {
                    out.flush();
                    out.close();
                }
            }
            catch ( IOException ioe )
            {
                ioe.printStackTrace();
            }
        }
        // True only if every byte was copied; a failure while closing is logged but does not
        // change the result.
        return res;
    }
}
