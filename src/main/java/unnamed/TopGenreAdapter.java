/*
 * Shows genre tiles in a RecyclerView, each with an asset image whose extracted colour tints a
 * bottom bar. The item whose id is "-3" becomes an action tile with an add or edit icon instead of
 * an image. onCreateViewHolder delegates to createGenreViewHolder, which inflates the tile and can
 * force a fixed width. onBindViewHolder delegates to bindGenre, which fills the tile and sets its
 * click handler. The genre limit from MusicLibrary is read once in the constructor and compared
 * with the list size at each bind to pick the add or edit form.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import music.free.utubemp3music.player.DBFragmentActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.model.GenreObject;
import music.free.utubemp3music.player.view.MaterialDesignIconView;

public class TopGenreAdapter extends RecyclerView.Adapter implements AppConstants {

    public static final String TAG = TopGenreAdapter.class.getSimpleName();

    private DBFragmentActivity activity;
    private Typeface typeface;
    /**
     * Held by reference, and each element is cast to GenreObject at bind, so every element must be
     * one.
     */
    private ArrayList<? extends Object> items;
    private DisplayImageOptions imageOptions;
    /**
     * Tile width in pixels; zero or less keeps the sizes from the item layout.
     */
    private final int itemWidth;
    /**
     * Default bar colour. It is used when palette extraction starts, when the image fails to load,
     * and on the action tile.
     */
    private final int bottomColor;
    private OnGenreClickListener listener;
    /**
     * Captured at construction, so later changes to MusicLibrary's genre count do not reach this
     * adapter.
     */
    private final int limit;

    /*******************************************************************************
     * Interface
     */

    public interface OnGenreClickListener {

        void onGenreClick(GenreObject genre);
    }

    /*******************************************************************************
     * Constructors
     */

    public TopGenreAdapter(DBFragmentActivity activity, ArrayList<? extends Object> items,
                           Typeface typeface,
                           int itemWidth, DisplayImageOptions imageOptions) {
        this.activity = activity;
        this.typeface = typeface;
        this.items = items;
        this.imageOptions = imageOptions;
        this.itemWidth = itemWidth;
        this.bottomColor = activity.getResources().getColor(R.color.black_bottom_track);
        limit = MusicLibrary.getInstance().getGenreCount();
    }

    /*******************************************************************************
     * Methods
     */


    @Override
    public int getItemCount() {
        // A null list shows no tiles instead of failing.
        return items != null ? items.size() : 0;
    }

    /**
     * Bind genre at position
     */
    public void bindGenre(final GenreViewHolder viewHolder, final int position) {
        final GenreObject genre = (GenreObject) items.get(position);
        // getId() must not be null here. Every id other than "-3" gets a normal tile; ignoring
        // case changes nothing for "-3".
        if (!genre.getId().equalsIgnoreCase(String.valueOf(-3))) {

            // Normal tiles hide the add icon and show the title again, because a recycled holder
            // may last have been the action tile.
            viewHolder.addIcon.setVisibility(View.GONE);
            viewHolder.kindText.setText(R.string.title_top_50);
            viewHolder.titleText.setVisibility(View.VISIBLE);
            viewHolder.titleText.setText(genre.getName());
            String path = String.format("assets://images/%1$s.jpg", String.valueOf(genre.getId()));
            ImageViewAware imageAware = new ImageViewAware(viewHolder.genreImage, false);
            ImageLoader.getInstance().displayImage(path, imageAware, imageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // The loaded bitmap goes to PaletteExtractor. The bar takes the default colour
                    // when extraction starts and the swatch's RGB when it finishes.
                    PaletteExtractor.extract(loadedImage, new PaletteListener() {
                        @Override
                        public void onPaletteStarted() {
                            viewHolder.bottomLayout.setBackgroundColor(bottomColor);
                        }

                        @Override
                        public void onPaletteGenerated(Palette.Swatch swatch) {
                            // A tile bound to another item meanwhile keeps its own colour.
                            if (viewHolder.getAdapterPosition() == position) {
                                viewHolder.bottomLayout.setBackgroundColor(swatch.getRgb());
                            }
                        }
                    });
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    // A missing or undecodable asset leaves the bar in the default colour.
                    viewHolder.bottomLayout.setBackgroundColor(bottomColor);
                }
            });

        } else {

            // The action tile never loads an image, so its bar always keeps the default colour.
            viewHolder.bottomLayout.setBackgroundColor(bottomColor);
            // Clears any artwork left over from a recycled genre tile, and its load still running.
            ImageLoader.getInstance().cancelDisplayTask(viewHolder.genreImage);
            viewHolder.genreImage.setImageBitmap(null);

            int size = items != null ? items.size() : 0;
            // The add form shows while the list holds no more items than the limit, the edit form
            // beyond it. With a limit of 20, 15 items show the add icon and the genre's own name,
            // while 25 show the edit icon and title_edit. The size counts the action tile itself.
            boolean add = size <= limit;

            viewHolder.addIcon.setVisibility(View.VISIBLE);
            // The string resource is passed through Html.fromHtml, so any HTML entities in it are
            // converted before display.
            viewHolder.addIcon.setText(Html.fromHtml(activity.getString(add ? R.string.icon_add : R.string.icon_edit_outline)));
            // INVISIBLE rather than GONE, so the title still takes up its space in the tile.
            viewHolder.titleText.setVisibility(View.INVISIBLE);
            viewHolder.kindText.setText(add ? genre.getName() : activity.getString(R.string.title_edit));

        }
        // Set on every bind so a recycled tile reports the genre it now shows; taps do nothing
        // while no listener is set.
        viewHolder.rippleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onGenreClick(genre);
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates GenreViewHolder.
        bindGenre((GenreViewHolder) holder,position);
    }

    public void setListener(OnGenreClickListener listener) {
        this.listener = listener;
    }

    public GenreViewHolder createGenreViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.item_top_recycle_genre, parent, false);
        GenreViewHolder viewHolder = new GenreViewHolder(view);

        // A positive width sets the root to that width and the genre area to a square of it; 300
        // gives a 300-wide tile over a 300x300 area. The casts require the root to sit in a
        // RelativeLayout and the genre area in a LinearLayout.
        if (itemWidth > 0) {

            RelativeLayout.LayoutParams rootLayoutParams = (RelativeLayout.LayoutParams) viewHolder.rootLayout.getLayoutParams();
            rootLayoutParams.width = itemWidth;
            viewHolder.rootLayout.setLayoutParams(rootLayoutParams);

            LinearLayout.LayoutParams genreLayoutParams = (LinearLayout.LayoutParams) viewHolder.genreLayout.getLayoutParams();
            genreLayoutParams.height = itemWidth;
            genreLayoutParams.width = itemWidth;
            viewHolder.genreLayout.setLayoutParams(genreLayoutParams);
        }

        // Typeface is applied once per holder, not on every bind.
        viewHolder.kindText.setTypeface(typeface);
        viewHolder.titleText.setTypeface(typeface);
        return viewHolder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is passed along but never used; all tiles share one layout.
        return createGenreViewHolder(parent,viewType);
    }

    /*******************************************************************************
     * class GenreViewHolder
     */

    public static class GenreViewHolder extends RecyclerView.ViewHolder {

        public TextView kindText;
        public TextView titleText;
        public ImageView genreImage;
        public LinearLayout rootLayout;
        public LinearLayout bottomLayout;
        public RelativeLayout rippleLayout;
        public RelativeLayout genreLayout;
        public MaterialDesignIconView addIcon;

        public GenreViewHolder(View view) {
            super(view);
            kindText = view.findViewById(R.id.tv_kind_genre);
            titleText = view.findViewById(R.id.tv_title);
            // Selected state lets a marquee ellipsize, if the layout sets one, scroll long names
            // without needing focus.
            titleText.setSelected(true);
            genreImage = view.findViewById(R.id.img_genre);
            rootLayout = view.findViewById(R.id.layout_root);
            bottomLayout = view.findViewById(R.id.layout_bottom);
            rippleLayout = view.findViewById(R.id.layout_root_ripple);
            addIcon = view.findViewById(R.id.icon_add);
            genreLayout = view.findViewById(R.id.layout_genre);
        }
    }
}
