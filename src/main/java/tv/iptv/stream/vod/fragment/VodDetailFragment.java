/*
 * Detail screen for a single VodItem, which arrives in the fragment arguments under "vodItem".
 * onViewCreated attaches a horizontal VodButtonAdapter row for the actions, loads the poster, and
 * fills in the title, description, comma-separated genre names and a five-star rating. Tapping the
 * poster opens FullScreenVideoActivity directly with the item's video URL.
 */
package tv.iptv.stream.vod.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.iptv.stream.R;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.player.activity.FullScreenVideoActivity;
import tv.iptv.stream.vod.activity.VodActivity;
import tv.iptv.stream.vod.model.VodItem;
import tv.iptv.stream.vod.model.VodType;

public class VodDetailFragment extends Fragment {

    VodItem vodItem;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.movie_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() must be set before the view is created; RecentVodItemAdapter provides it
        // when it opens this fragment.
        vodItem = (VodItem) getArguments().get("vodItem");

        RecyclerView buttons = view.findViewById(R.id.button_list);
        buttons.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Nested scrolling is turned off so the short horizontal button row does not take scroll
        // gestures from the surrounding layout.
        buttons.setNestedScrollingEnabled(false);
        // This cast requires getActivity() to return a VaderActivity.
        buttons.setAdapter(new VodButtonAdapter((VaderActivity) getActivity(), vodItem));

        SimpleDraweeView poster = view.findViewById(R.id.movie_poster);
        String posterUrl = vodItem.getPosterUrl();
        // An empty or null poster URL is replaced with a fixed non-empty string so setImageURI
        // always gets a value.
        if (posterUrl == null || posterUrl.isEmpty()) posterUrl = "http://bogus";
        poster.setImageURI(posterUrl);
        poster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This click path passes only "isLive" and "videoUrl", leaving out the "vodId"
                // extra the button adapter sends.
                Intent fullScreenIntent = new Intent(getActivity(), FullScreenVideoActivity.class);
                fullScreenIntent.putExtra("isLive", false);
                fullScreenIntent.putExtra("videoUrl", vodItem.getVideoUrl(getActivity().getApplicationContext()));
                startActivity(fullScreenIntent);
            }
        });


       TextView title =  view.findViewById(R.id.movie_name);
       title.setText(vodItem.getType().equals(VodType.movie)?vodItem.getTitle():vodItem.getName());

       TextView description = view.findViewById(R.id.movie_description);
       description.setText(vodItem.getDescription());
       // ScrollingMovementMethod lets a long description scroll inside its TextView rather than
       // being cut off.
       description.setMovementMethod(new ScrollingMovementMethod());

        TextView genres = view.findViewById(R.id.moive_genres);
        StringBuilder genreStr = new StringBuilder();
        // i is a 1-based position used to spot the last genre, so a comma goes between names but
        // not after the last; ids for three genres give "A, B, C", and an empty list leaves an
        // empty string.
        int i = 1;
        for(Integer genreId: vodItem.getGenreIds())
        {
            genreStr.append(VodActivity.getGenreName(genreId));

            if (i != vodItem.getGenreIds().size())
            {
                genreStr.append(", ");
            }
            i++;
        }
       genres.setText(genreStr.toString());

        RatingBar ratingBar = view.findViewById(R.id.movie_rating);
        LayerDrawable ratingStars = (LayerDrawable) ratingBar.getProgressDrawable();
        DrawableCompat.setTint(ratingStars, Color.YELLOW);
        ratingBar.setNumStars(5);
        // Matches the five stars set just above: the rating is scaled from 10 to 5, so 8 becomes
        // 4.0 stars.
        float starRating = (vodItem.getRating()/10.0f) * 5;
        ratingBar.setRating(starRating);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
