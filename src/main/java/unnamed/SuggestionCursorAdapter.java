package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import music.free.utubemp3music.player.R;

/**
 * Adapter used to display suggestion values.
 */
public class SuggestionCursorAdapter extends CursorAdapter implements AppConstants {
    public static final String TAG = SuggestionCursorAdapter.class.getSimpleName();
    private ArrayList<String> options;

    /**
     * Class constructor
     *
     * @param context Context calling activity
     * @param cursor  Cursor specifies a result set returned by a query
     * @param options suggestion texts, indexed by cursor position
     */
    public SuggestionCursorAdapter(Context context, Cursor cursor,
                                   ArrayList<String> options) {
        // false turns off auto-requery; the cursor and options list must stay the same length and
        // order.
        super(context, cursor, false);
        this.options = options;
    }

    // bind the row data with the item_suggestion layout
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // update the row contents in the TextView
        ((TextView) view.findViewById(R.id.tv_name_options))
                .setText(options.get(cursor.getPosition()));
    }

    // This is where a new View is created when needed
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Positions outside the options list produce no view instead of an index error.
        if ((cursor.getPosition() >= 0) && (cursor.getPosition() < options.size())) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.item_suggestion, parent, false);

            ((TextView) view.findViewById(R.id.tv_name_options)).setText(options
                    .get(cursor.getPosition()));

            return view;
        } else {
            return null;
        }
    }
}
