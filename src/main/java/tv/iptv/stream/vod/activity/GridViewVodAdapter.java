/*
 * Feeds a GridView with one tile per VodItem. It inflates movie_item only when no recycled view is
 * offered and rebinds the poster, title and rating on every call. Positions index straight into
 * the list given at construction, so the grid shows that list as it stands.
 */
package tv.iptv.stream.vod.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import tv.iptv.stream.R;
import tv.iptv.stream.vod.model.VodItem;
import tv.iptv.stream.vod.model.VodType;

/**
 * Adapter of the VOD GridView: one tile (poster, title, rating) per item, in the list's order.
 */
public class GridViewVodAdapter extends BaseAdapter {

    private Context context;
    private List<VodItem> items;

    public GridViewVodAdapter(Context context, List<VodItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.movie_item, parent, false);
        }

        VodItem item = items.get(position);

        SimpleDraweeView poster = view.findViewById(R.id.item_poster);
        String posterUrl = item.getPosterUrl();
        // A null or empty poster URL is replaced by a fixed placeholder string, so setImageURI
        // always receives a URL.
        if (posterUrl == null || posterUrl.isEmpty()) posterUrl = "http://bogus";
        poster.setImageURI(posterUrl);

        // Movies show their title, and every other type shows its name.
        TextView title = view.findViewById(R.id.item_title);
        title.setText(item.getType().equals(VodType.movie) ? item.getTitle() : item.getName());

        RatingBar ratingBar = view.findViewById(R.id.item_rating);
        // The cast requires the RatingBar's progress drawable to be a LayerDrawable and throws
        // ClassCastException otherwise. The tint is applied again on every bind.
        LayerDrawable ratingStars = (LayerDrawable) ratingBar.getProgressDrawable();
        DrawableCompat.setTint(ratingStars, Color.YELLOW);
        // Maps the ten-point rating onto five stars: 7.4 becomes 7.4 / 10 × 5 = 3.7 stars, and an
        // absent rating (0) shows no stars.
        ratingBar.setRating((item.getRating() / 10.0f) * 5);

        return view;
    }
}
