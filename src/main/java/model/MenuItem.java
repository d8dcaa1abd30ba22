/*
 * Immutable menu entry: an id, the display name, and a drawable resource id that MenuPanel loads
 * as the row icon.
 */
package model;

/**
 * 云挂机菜单项
 */
public class MenuItem {
    private final int id;
    private final String name;
    private final int icon;

    public MenuItem(int id, String name, int icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
