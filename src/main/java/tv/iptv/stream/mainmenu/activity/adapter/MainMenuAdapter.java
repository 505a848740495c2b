/*
 * Adapts the shared list of MenuItem objects to a RecyclerView of icon tiles. RecyclerView calls
 * onCreateViewHolder and onBindViewHolder, which forward to inflateHolder and bindMenuItem.
 * Binding sets the tile's icon and a click listener that starts the item's target activity with
 * the stored context, or shows a toast when the item has no target.
 */
package tv.iptv.stream.mainmenu.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import tv.iptv.stream.R;
import tv.iptv.stream.mainmenu.activity.model.MenuItem;

public class MainMenuAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list object itself, so getItemCount always reports its current size.
     */
    private ArrayList<MenuItem> menuItems;
    /**
     * Used for both resources and startActivity; it needs no new-task flag when, as in
     * MainMenuActivity, it is an Activity.
     */
    private Context context;

    public MainMenuAdapter(Context context, ArrayList<MenuItem> menuItems) {
        this.context = context;
        this.menuItems = menuItems;
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    /**
     * Inflates with the parent so the tile gets its layout params, but with attachToRoot false
     * because RecyclerView attaches the view itself. viewType is ignored, since every tile uses
     * the same layout.
     */
    public ViewHolder inflateHolder(ViewGroup viewGroup, int viewType) {

        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.main_menu_item, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMenuItem((ViewHolder) holder, position);
    }

    /**
     * A new listener is set on every bind, so a recycled tile always opens the item now at its
     * position rather than the one it showed before.
     */
    public void bindMenuItem(ViewHolder holder, int position) {
        final MenuItem item = menuItems.get(position);

        ImageView imageView = holder.icon;
        // Only below Lollipop is the tile background set here in code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            imageView.setBackgroundResource(R.drawable.menu_tile_background);
        }
        imageView.setImageDrawable(context.getResources().getDrawable(item.getIconRes()));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null target shows a toast instead of starting anything; every item
                // MainMenuActivity adds has a target.
                if (item.getTargetActivity() != null) {
                    Intent targetActivityIntent = new Intent(context, item.getTargetActivity());
                    context.startActivity(targetActivityIntent);
                } else {
                    Toast.makeText(context,
                            "This feature is not available yet.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        imageView.setOnClickListener(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup, i);
    }


    /**
     * Looks up the icon view once per holder, so binding does not search the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;

        public ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.menu_tile_icon);
        }

    }


}
