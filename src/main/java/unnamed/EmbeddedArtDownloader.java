/*
 * Extends the image loader's downloader so that a content URI is first opened with
 * MediaMetadataRetriever and its embedded picture is served as an in-memory stream. When the URI
 * is empty, the retriever throws, or no picture is embedded, the request drops through to the base
 * class's normal content loading.
 */
package unnamed;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Loads embedded album art from content URIs, falling back to the default loader
 */
public class EmbeddedArtDownloader extends BaseImageDownloader {

    public static final String TAG = EmbeddedArtDownloader.class.getSimpleName();

    public EmbeddedArtDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromContent(String uri, Object extra) throws FileNotFoundException {
        // An empty URI skips the retriever entirely and goes straight to the base loader below.
        if (!StringUtils.isEmpty(uri)) {
            Uri localUri = Uri.parse(uri);
            if (localUri != null) {
                MediaMetadataRetriever mediaMetadataRetriever = null;
                try {
                    mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(context, localUri);
                    // read the embedded art
                    byte[] mp3art = mediaMetadataRetriever.getEmbeddedPicture();
                    // A null or zero-length picture is treated as no art, so control leaves the
                    // try block and reaches the fallback.
                    if (mp3art != null && mp3art.length > 0) {
                        InputStream iStream = new ByteArrayInputStream(mp3art);
                        // The stream reads from the returned byte array, which does not depend on
                        // the retriever, so the retriever can be released before the stream is
                        // handed back.
                        mediaMetadataRetriever.release();
                        return iStream;
                    }
                } catch (Exception ex) {
                    // Any failure, such as an unreadable URI, is only logged, so the method still
                    // returns the base loader's stream.
                    ex.printStackTrace();
                } finally {
                    if (mediaMetadataRetriever != null) {
                        try {
                            mediaMetadataRetriever.release();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        // Reached for an empty URI, a failure, or a file without embedded art.
        return super.getStreamFromContent(uri, extra);
    }
}
