package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the search-suggestion answer, XML of the form
 * {@code <toplevel><CompleteSuggestion><suggestion data="..."/></CompleteSuggestion>...</toplevel>}.
 */
public class SuggestionParser {

    /**
     * Returns the data attributes of the suggestion elements in document order, or null when the
     * answer cannot be parsed. The stream is always closed.
     */
    public static ArrayList<String> parse(InputStream inputStream) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration or the content.
            parser.setInput(inputStream, null);
            // Anything but a toplevel document (plain text, another root) is malformed.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "toplevel");
            ArrayList<String> suggestions = new ArrayList<>();
            // This is the toplevel start tag itself, so the loop sees it before any suggestion.
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "suggestion".equals(parser.getName())) {
                    String data = parser.getAttributeValue(null, "data");
                    // A suggestion without a data attribute is skipped rather than added as null.
                    if (data != null) {
                        suggestions.add(data);
                    }
                }
                event = parser.next();
            }
            // An answer cut short ends with elements still open.
            return parser.getDepth() == 0 ? suggestions : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
