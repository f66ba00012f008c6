/*
 * Builds a list of genres the user can mark as selected. Each row shows the genre name on two text
 * views, an asset image named after the genre id, and a title background tinted from that image's
 * palette. Selected genres hide the text layout and show a select icon instead. One-time setup
 * happens when a row is inflated and per-item state is set on every call, with views reused
 * through SelectGenreViewHolder. Taps report the genre to OnSelectGenreListener.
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
import music.free.utubemp3music.player.view.MaterialDesignIconView;

/**
 * Adapter used for ListView to display genre list allowed user choose their
 * like genre.
 */
public class SelectGenreAdapter extends BaseListAdapter implements AppConstants {
    public static final String TAG = SelectGenreAdapter.class.getSimpleName();

    private Typeface typeface;
    private Typeface titleTypeface;
    private DisplayImageOptions options;
    /**
     * Height in pixels forced on the image area. Zero or a negative value keeps the layout's
     * height.
     */
    private final int imageHeight;
    private LayoutInflater inflater;
    private OnSelectGenreListener listener;

    /**
     * Interface method used for handle click event for SelectGenreAdapter
     */
    public interface OnSelectGenreListener {
        /**
         * Handle event when click on a {@link GenreObject} object
         *
         * @param genre {@link GenreObject} object want to select
         */
        void onSelectGenreClick(GenreObject genre);
    }

    public SelectGenreAdapter(DBFragmentActivity context, ArrayList<GenreObject> listGenres, Typeface typeface,
                              Typeface titleTypeface, DisplayImageOptions options, int imageHeight) {
        super(context, listGenres);
        this.typeface = typeface;
        this.titleTypeface = titleTypeface;
        this.options = options;
        this.imageHeight = imageHeight;
        // Fetched once and reused for every inflation in getSelectGenreView.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownItemView(int position, View convertView,
                                    ViewGroup parent) {
        return null;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // All list rows come from getSelectGenreView.
        return getSelectGenreView(position, convertView, parent);
    }

    /**
     * Return a view represents as item for {@link GenreObject} defined at position
     *
     * @param position    position of {@link GenreObject} in list want to display
     * @param convertView reused view
     * @param parent      parent view include all created views
     * @return a view to show information for {@link GenreObject} object want to display
     */
    public View getSelectGenreView(int position, View convertView,
                                   ViewGroup parent) {
        SelectGenreViewHolder holder;
        if (convertView == null) {
            holder = new SelectGenreViewHolder();
            convertView = inflater.inflate(R.layout.item_select_genre, null);
            convertView.setTag(holder);
            holder.genreImage = convertView.findViewById(R.id.img_genre);
            holder.textLayout = convertView.findViewById(R.id.layout_text);
            holder.titleBg = convertView.findViewById(R.id.tv_title_bg);
            holder.title = convertView.findViewById(R.id.tv_title);
            holder.selectIcon = convertView.findViewById(R.id.icon_select);
            holder.rootLayout = convertView.findViewById(R.id.layout_root);
            holder.imageLayout = convertView.findViewById(R.id.layout_img);

            if (imageHeight > 0) {
                // The cast requires layout_img's parent in item_select_genre to be a LinearLayout.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.imageLayout.getLayoutParams();
                params.height = imageHeight;
                holder.imageLayout.setLayoutParams(params);
            }
            holder.titleBg.setTypeface(typeface);
            holder.title.setTypeface(titleTypeface);
            // Selected state lets a marquee-ellipsized title scroll. It has no effect unless the
            // layout uses marquee.
            holder.title.setSelected(true);
        } else {
            holder = (SelectGenreViewHolder) convertView.getTag();
        }
        final GenreObject genre = (GenreObject) items.get(position);
        holder.titleBg.setText(genre.getName());
        holder.title.setText(genre.getName());

        // Both branches set both views, so a recycled row never keeps the previous genre's
        // selection state.
        if (genre.isSelected()) {
            holder.textLayout.setVisibility(View.GONE);
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.textLayout.setVisibility(View.VISIBLE);
            holder.selectIcon.setVisibility(View.GONE);
        }


        final String imageUrl = String.format("assets://images/%1$s.jpg", String.valueOf(genre.getId()));
        final SelectGenreViewHolder finalHolder = holder;
        // Posted to the image view's queue so loading starts after this call returns, using the
        // same final holder.
        holder.genreImage.post(new Runnable() {
            @Override
            public void run() {
                ImageViewAware imageViewAware = new ImageViewAware(finalHolder.genreImage, false);
                ImageLoader.getInstance().displayImage(imageUrl, imageViewAware,
                        options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          final Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                // Only the title is tinted, first black when extraction starts and
                                // then the swatch color. Recycled rows are therefore reset before
                                // their new tint arrives.
                                PaletteExtractor.extractSwatch(loadedImage, new PaletteListener() {
                                    @Override
                                    public void onPaletteStarted() {
                                        finalHolder.title.setBackgroundColor(Color.BLACK);
                                    }

                                    @Override
                                    public void onPaletteGenerated(Palette.Swatch swatch) {
                                        finalHolder.title.setBackgroundColor(swatch.getRgb());
                                    }
                                });
                            }
                        });
            }
        });
        // A fresh listener per call captures the genre at this position.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelectGenreClick(genre);
                }
            }
        });

        return convertView;
    }

    /**
     * Set listener to handle click event for
     *
     * @param listener OnSelectGenreListener object want to set
     */
    public void setListener(OnSelectGenreListener listener) {
        this.listener = listener;
    }

    /**
     * Caches one row's child views so rebinding a recycled row skips the view lookups.
     */
    private static class SelectGenreViewHolder {
        public ImageView genreImage;
        public TextView titleBg;
        public TextView title;
        public MaterialDesignIconView selectIcon;
        public LinearLayout rootLayout;
        public RelativeLayout textLayout;
        public RelativeLayout imageLayout;
    }
}
