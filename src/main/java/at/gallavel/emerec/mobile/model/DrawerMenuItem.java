/*
 * Holds the data of one drawer menu row: its kind, a tag and title, an optional icon resource or
 * drawable, and the selectable and checked flags. All of these can be changed through setters.
 */
package at.gallavel.emerec.mobile.model;

import android.graphics.drawable.Drawable;

/**
 * A menu row, either a caption or an entry. New items start selectable and checked; icon stays 0
 * and drawable stays null unless they are set.
 */
public class DrawerMenuItem {

    public enum ItemType {
        CAPTION,
        ENTRY
    }

    private ItemType type;

    private boolean selectable = true;

    public boolean isChecked() {
        return checked;
    }

    private boolean checked = true;

    /**
     * Kept apart from icon; this class lets both be set and favours neither.
     */
    private Drawable drawable;

    /**
     * Any string the caller chooses; duplicates and null are not rejected.
     */
    private String tag;

    private String title;

    /**
     * A resource id; Android never assigns 0 to a resource, so 0 can only mean unset.
     */
    private int icon;

    public Drawable getDrawable() {
        return drawable;
    }

    public int getIcon() {
        return icon;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public ItemType getType() {
        return type;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    /**
     * Type, tag and title may be null; nothing here checks them.
     */
    public DrawerMenuItem(ItemType type, String tag, String title) {
        this.type = type;
        this.tag = tag;
        this.title = title;
    }

    /**
     * Same as the three-argument constructor, but also sets the icon.
     */
    public DrawerMenuItem(ItemType type, String tag, String title, int icon) {
        this.type = type;
        this.tag = tag;
        this.title = title;
        this.icon = icon;
    }
}
