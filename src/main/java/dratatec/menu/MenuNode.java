package dratatec.menu;

import java.util.Vector;

/**
 * A menu entry: a submenu of child entries, or a leaf that shows a screen or runs a MenuAction.
 * A submenu without children is loaded when it is opened.
 */
public class MenuNode {
    public String menuId;
    public String title;
    public String icon;
    Object target=null;
    Vector children=new Vector();

    public MenuNode(String menuId, String title) {
        this(menuId,title,null);
    }

    public MenuNode(String menuId, String title, String icon) {
        this.menuId=menuId;
        this.title=title;
        this.icon=icon;
    }

    public void addItem(MenuNode item) {
        children.addElement(item);
    }

    // a Displayable to show or a MenuAction to run
    public void addItem(MenuNode item, Object target) {
        item.target=target;
        addItem(item);
    }

    public void addItem(MenuNode item, MenuNode submenu) {
        item.replaceChildren(submenu);
        addItem(item);
    }

    public void replaceChildren(MenuNode menu) {
        children=menu.children;
    }
}
