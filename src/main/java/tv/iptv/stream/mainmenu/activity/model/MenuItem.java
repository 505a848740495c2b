/*
 * Holds one main-menu tile's title, drawable resource id and the activity class to open; only the
 * icon and target are read back.
 */
package tv.iptv.stream.mainmenu.activity.model;

public class MenuItem {
    private String title;
    private int iconRes;
    private Class targetActivity;

    public MenuItem(String title, int iconRes, Class targetActivity) {
        this.title = title;
        this.iconRes = iconRes;
        this.targetActivity = targetActivity;
    }

    public int getIconRes() {
        return iconRes;
    }

    public Class getTargetActivity() {
        return targetActivity;
    }
}
