package de.evrinia.physiksammlung.backgroundTasks;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Copies a URL's content into a file stream.
 */
public class UrlDownloader {
    /**
     * Downloads the file at the given URL and writes it to the given stream, which is closed afterwards.
     *
     * @param url        the URL of the file to be downloaded
     * @param downloadTo output stream
     * @return whether the whole file arrived; on false the stream may hold a part of it or nothing
     */
    public static boolean downloadToStream(String url, FileOutputStream downloadTo) {
        // Failures are printed and answered with false; both streams are closed either way.
        try (BufferedOutputStream outWriter = new BufferedOutputStream(downloadTo);
             InputStream in = new URL(url).openConnection().getInputStream()) {
            BufferedInputStream inReader = new BufferedInputStream(in);
            final byte[] buffer = new byte[1024];
            int count;

            // Writes only count bytes, because the last read may fill less of the buffer; for
            // example, 2500 bytes arrive as 1024, 1024 and 452.
            while ((count = inReader.read(buffer)) != -1)
                outWriter.write(buffer, 0, count);

            // Closing outWriter also closes downloadTo.
            outWriter.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
