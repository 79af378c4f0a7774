/*
 * Reads a stream to its end into a String, decoding with the named charset and copying at most
 * 4096 chars per read.
 */
package egle.android.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class StringUtils
{
    public static String create (InputStream stream, String encoding) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding));
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1)
        {
            // Only count chars are appended, because the last read can fill the buffer partly.
            builder.append(buffer, 0, count);
        }
        return builder.toString();
    }
}
