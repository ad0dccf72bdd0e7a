/*
 * Reads a whole response stream into one string and closes the stream afterwards.
 */
package com.garvevio.opensdk.request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class StreamUtils {

    public static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Joins lines without their line breaks, so a multi-line body loses its newlines, and decodes
     * with the platform default charset. Returns null on IOException; the stream is closed in
     * every case.
     */
    public static String readStream(InputStream is) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(is);
        }
        return null;
    }

}
