/*
 * Reads a whole input stream as one string and closes the stream afterwards, whether or not
 * reading succeeded.
 */
package app.advertising;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class StreamUtils {
    public static String readAll(InputStream inputStream) throws IOException {
        String result;
        // No charset is given, so bytes are decoded with the platform default charset.
        InputStreamReader isReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(isReader);

        StringBuilder buf = new StringBuilder();

        try {

            try {
                String line;
                while (null != (line = reader.readLine())) {
                    // Line terminators are dropped, so input "a\nb" yields "ab".
                    buf.append(line);
                }

                result = buf.toString();
            } catch (IOException ex) {
                throw new IOException("Failed to convert InputStream to String.", ex);
            }

        } finally {
            // Closing runs even after a read failure; if close itself fails, its wrapped
            // IOException is the one the caller receives.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    throw new IOException("Failed to close InputStream.", ex);
                }
            }
        }

        return result;
    }
}
