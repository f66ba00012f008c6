/*
 * Builds genre rows for a list. Each row shows the genre name as a big title and a caption
 * formatted from either the top-50 or the new-and-hot string, depending on whether sortType is
 * "top". It also loads an asset image named after the genre id and tints the row background from a
 * palette swatch of that image. Settings that depend only on constructor arguments (caption
 * heading, image height, typefaces) are applied once when a row is inflated, while text, image and
 * click handler are set on every call. Taps report the genre together with sortType to
 * OnGenreClickListener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.graphics.Palette;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import music.free.utubemp3music.player.DBFragmentActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.model.GenreObject;

/**
 * Adapter class represents as adapter for ListView displays Genre information
 */
public class GenreAdapter extends BaseListAdapter implements AppConstants {
    public static final String TAG = GenreAdapter.class.getSimpleName();

    private Typeface typeface;
    private Typeface titleTypeface;
    /**
     * Height in pixels forced on the image area. Zero or a negative value keeps the height set in
     * the layout.
     */
    private final int imageHeight;
    private LayoutInflater inflater;
    private OnGenreClickListener listener;
    private DisplayImageOptions options;
    /**
     * Compared case-insensitively with "top", and any other value selects the new-and-hot strings.
     * It must not be null because createGenreView calls equalsIgnoreCase on it.
     */
    private String sortType;

    /**
     * Interface method used for handle click event for GenreAdapter
     */
    public interface OnGenreClickListener {
        /**
         * Handle click Event
         *
         * @param genre    {@link GenreObject} object want to choose
         * @param sortType Sorting type of list {@link GenreObject}
         */
        void onGenreClick(GenreObject genre, String sortType);
    }

    /**
     * Class constructor
     *
     * @param context     the calling activity
     * @param listGenres  List genre {@link GenreObject} want to set
     * @param typeface    {@link Typeface} object need to set for element
     * @param options     {@link DisplayImageOptions} object setting for ImageLoader
     * @param imageHeight image height
     * @param sortType    sorting type of list {@link GenreObject}
     */
    public GenreAdapter(DBFragmentActivity context,
                        ArrayList<GenreObject> listGenres, Typeface typeface,
                        Typeface titleTypeface, DisplayImageOptions options, int imageHeight,
                        String sortType) {
        super(context, listGenres);
        this.typeface = typeface;
        this.titleTypeface = titleTypeface;
        this.options = options;
        this.imageHeight = imageHeight;
        this.sortType = sortType;
        // Looked up once here and reused for every inflation in createGenreView.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getDropDownItemView(int position, View convertView,
                                    ViewGroup parent) {
        return null;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // All list rows are produced by createGenreView.
        return createGenreView(position, convertView, parent);
    }

    public View createGenreView(int position, View convertView, ViewGroup parent) {
        GenreViewHolder holder;
        if (convertView == null) {
            holder = new GenreViewHolder();
            convertView = inflater.inflate(R.layout.item_genre, null);
            convertView.setTag(holder);
            holder.genreImage = convertView.findViewById(R.id.img_genre);
            holder.bigTitle = convertView.findViewById(R.id.tv_genre_big);
            holder.nameText = convertView.findViewById(R.id.tv_genre_name);
            holder.kindText = convertView.findViewById(R.id.tv_kind_genre);
            // The heading is set only when a view is inflated. A recycled view keeps the heading
            // it received then, which matches as long as sortType stays the same.
            if (sortType.equalsIgnoreCase("top")) {
                holder.kindText.setText(R.string.title_top_50);
            } else {
                holder.kindText.setText(R.string.title_new_hot);
            }
            holder.rootLayout = convertView.findViewById(R.id.layout_root);
            holder.imageLayout = convertView.findViewById(R.id.layout_img);
            if (imageHeight > 0) {
                // The cast requires layout_img to sit directly inside a LinearLayout in
                // item_genre. Otherwise a ClassCastException is thrown.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.imageLayout.getLayoutParams();
                params.height = imageHeight;
                holder.imageLayout.setLayoutParams(params);
            }

            holder.kindText.setTypeface(typeface);
            holder.bigTitle.setTypeface(typeface);
            holder.nameText.setTypeface(titleTypeface);
            // Selected state is what allows a TextView with marquee ellipsizing to scroll long
            // names. It has no visible effect if the layout does not use marquee.
            holder.nameText.setSelected(true);
        } else {
            holder = (GenreViewHolder) convertView.getTag();
        }
        final GenreObject genre = (GenreObject) items.get(position);
        holder.bigTitle.setText(genre.getName());

        if (sortType.equalsIgnoreCase("top")) {
            // For example, with sortType "TOP" and a genre named "Rock", format_top_50 is filled
            // with "Rock" as its only argument.
            holder.nameText.setText(String.format(context.getString(R.string.format_top_50),
                    genre.getName()));
        } else {
            holder.nameText.setText(String.format(context.getString(R.string.format_new_hot),
                    genre.getName()));
        }
        final String imageUrl = String.format("assets://images/%1$s.jpg",String.valueOf(genre.getId()));
        final GenreViewHolder finalHolder = holder;
        // The load is posted to the image view's message queue, so it starts after the current
        // getItemView call returns rather than inside it.
        holder.genreImage.post(new Runnable() {
            @Override
            public void run() {
                // finalHolder is the same holder under a final name, so the anonymous classes can
                // capture it.
                ImageViewAware imageViewAware = new ImageViewAware(finalHolder.genreImage, false);
                ImageLoader.getInstance().displayImage(imageUrl, imageViewAware,
                        options, new SimpleImageLoadingListener(){
                            @Override
                            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                // The row is first painted black when extraction starts and is
                                // then recolored with the swatch. A recycled row therefore never
                                // keeps the previous genre's tint once a new image has loaded.
                                PaletteExtractor.extractSwatch(loadedImage, new PaletteListener() {
                                    @Override
                                    public void onPaletteStarted() {
                                        finalHolder.rootLayout.setBackgroundColor(Color.BLACK);
                                    }

                                    @Override
                                    public void onPaletteGenerated(Palette.Swatch swatch) {
                                        finalHolder.rootLayout.setBackgroundColor(swatch.getRgb());
                                    }
                                });
                            }
                        });
            }
        });

        // A new listener on each call captures this position's genre, so recycled rows report the
        // genre they currently show.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGenreClick(genre, sortType);
                }
            }
        });

        return convertView;
    }

    /**
     * Set listener to handle click event for
     *
     * @param listener OnGenreClickListener object want to set
     */
    public void setListener(OnGenreClickListener listener) {
        this.listener = listener;
    }

    private static class GenreViewHolder {
        public ImageView genreImage;
        public TextView bigTitle;
        public TextView nameText;
        public TextView kindText;
        public LinearLayout rootLayout;
        public RelativeLayout imageLayout;
    }
}
