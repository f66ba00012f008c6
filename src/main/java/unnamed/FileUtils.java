/*
 * Static helpers that read a file or an asset fully into a UTF-8 string, write a string over a
 * file, and check for Lollipop or later. Both read paths go through readStream, which closes the
 * stream it is given. I/O errors are printed and turned into null or false instead of being
 * thrown.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Whole file as UTF-8 text; null when it is missing or unreadable.
     */
    public static String readString(String dirPath, String fileName) {
        File file = new File(dirPath, fileName);
        // A missing path or a directory returns null before any stream is opened.
        if (!file.isFile()) {
            return null;
        }
        try {
            return readStream(new FileInputStream(file));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Overwrites the file with the text.
     */
    public static boolean writeString(String dirPath, String fileName, String content) {
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing file. If the parent directory does not exist,
            // the exception is printed and false is returned.
            out = new FileOutputStream(new File(dirPath, fileName));
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return false;
    }

    public static String readAssetString(Context context, String assetPath) {
        try {
            return readStream(context.getAssets().open(assetPath));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * This takes ownership of the stream and closes it in finally, even when reading throws.
     */
    private static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding only after all bytes are buffered keeps multi-byte characters intact when
            // they are split across 8 KB reads.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
