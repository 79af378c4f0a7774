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
        String line;
        // readLine strips line terminators and none are appended, so "a\nb" becomes "ab".
        while ((line = reader.readLine()) != null)
        {
            builder.append(line);
        }
        return builder.toString();
    }
}
