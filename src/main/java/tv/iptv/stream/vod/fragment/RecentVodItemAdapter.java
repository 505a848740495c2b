/*
 * Two classes cooperate to show recent VOD titles: RecentVodItemAdapter fills a RecyclerView with
 * poster, title and star-rating cards from a caller-supplied list of VodItem. Clicking a card
 * swaps the movies_container fragment for a VodDetailFragment whose arguments carry the clicked
 * item under the "vodItem" key. The inner ViewHolder caches the three child views so binding does
 * not repeat the view lookups.
 */
package tv.iptv.stream.vod.fragment;

import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.LinkedList;
import java.util.List;

import tv.iptv.stream.R;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.vod.model.VodItem;
import tv.iptv.stream.vod.model.VodType;

public class RecentVodItemAdapter extends RecyclerView.Adapter {

    private List<VodItem> items = new LinkedList<>();
    private VaderActivity activity;

    /**
     * The list is kept by reference rather than copied, so the caller's list backs getItemCount
     * and bindItem directly.
     */
    public RecentVodItemAdapter(VaderActivity activity, List<VodItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.movie_item, parent, false);
        // Focus and touch-mode focus are enabled so the card can be selected with a D-pad as well
        // as by touch, and the selector background shows that state.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setClickable(true);
        view.setBackgroundResource(R.drawable.genre_items_selector);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);

    }

    public void bindItem(ViewHolder holder, int position)
    {
        final VodItem item = items.get(position);
        String posterUrl = item.getPosterUrl();
        // A missing or empty poster URL is replaced with a fixed non-empty string so setImageURI
        // always receives a value.
        if (posterUrl == null || posterUrl.isEmpty()) posterUrl = "http://bogus";
        holder.poster.setImageURI(posterUrl);
        // Movies display getTitle while every other VodType displays getName.
        String title = item.getType().equals(VodType.movie)?item.getTitle():item.getName();
        holder.title.setText(title);
        LayerDrawable ratingStars = (LayerDrawable) holder.ratingBar.getProgressDrawable();
        DrawableCompat.setTint(ratingStars, Color.YELLOW);
        // Converts the item's rating onto the five-star bar by dividing by 10 and multiplying by
        // 5; a rating of 7 becomes 3.5 stars. The 10.0f literal forces float division.
        float starRating = (item.getRating()/10.0f) * 5;
        holder.ratingBar.setRating(starRating);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The key "vodItem" must match the key VodDetailFragment reads in onViewCreated.
                args.putSerializable("vodItem", item);
                Fragment fragment = new VodDetailFragment();
                fragment.setArguments(args);
                // addToBackStack lets the Back button return from the detail view to this list.
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.movies_container, fragment).addToBackStack(null).commit();
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView poster;
        public TextView title;
        public RatingBar ratingBar;

        public ViewHolder(View itemView)
        {
            super(itemView);
            poster = itemView.findViewById(R.id.item_poster);
            title = itemView.findViewById(R.id.item_title);
            ratingBar = itemView.findViewById(R.id.item_rating);

        }

    }
}
