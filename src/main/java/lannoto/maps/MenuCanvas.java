/*
 * Draws a full-screen menu: a centred title block, then a list of items that scrolls to keep the
 * selection in view, moved by the up and down keys with wrap-around at both ends. Fire hides the
 * menu and passes the selected index to onSelect, which a subclass implements. Items, title,
 * selection and visibility are static, so every instance shares them, and paint needs items to be
 * set before it runs.
 */
package lannoto.maps;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Provides a menu.
 */
public abstract class MenuCanvas extends Canvas {

    /** Key codes for standard keys. */
    protected int selectKey = this.getKeyCode(Canvas.FIRE);
    /**
     * Resolved once from the game actions, so the key handlers compare raw key codes against this
     * device's mapping.
     */
    protected int leftKey = this.getKeyCode(Canvas.LEFT);
    protected int rightKey = this.getKeyCode(Canvas.RIGHT);
    protected int upKey = this.getKeyCode(Canvas.UP);
    protected int downKey = this.getKeyCode(Canvas.DOWN);

    /** Menu items. */
    static String[] items;

    /** Is the menu visible? */
    static boolean menuVisible = true;

    /** Currently-selected menu item. */
    static int selectedIndex = 0;

    static final int lineHeight = 15;
    static Font selectedFont;
    static Font normalFont;

    static String title[];

    public MenuCanvas() {
        this.setFullScreenMode(true);
        selectedFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_LARGE);
        normalFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    /**
     * Draws model state.
     */
    public void paint(Graphics g) {
        // Clear background
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        int x = this.getWidth()/2;
        int y = 2;

        // Draw title
        g.setColor(0, 150, 0);
        if (title != null) {
            for (int i = 0; i < title.length; i++) {
                g.drawString(title[i], x, y, Graphics.TOP | Graphics.HCENTER);
                y += lineHeight;
            }
        }
        // Center the menu, but keep it below the title
        int menuY = this.getHeight()/2 - lineHeight*items.length/2;
        // Leaves one blank line below the title. Example: height 320, five items and a five-line
        // title ending at y=77; the centred menuY is 160-37=123, which is not above 92, so it is
        // kept.
        if (menuY < (y+lineHeight)) {
            menuY = y + lineHeight;
        }
        y = menuY;

        int firstItem = 0;
        int lastItem = items.length;

        // Counts the full lines that fit from menuY down; when that is fewer than the items, a
        // window around the selection is drawn instead of the whole list.
        int visibleItems = (this.getHeight()-y)/lineHeight;
        if (visibleItems < items.length) {
            firstItem = selectedIndex - visibleItems/2; 
            lastItem = selectedIndex + visibleItems/2; 
            // Near the top the window is pinned to the first items. Example: three visible items
            // and selection 0 give first=-1, so the window becomes items 0 to 2.
            if (firstItem < 0) {
                firstItem = 0;
                lastItem = visibleItems;
            }
            if (lastItem > items.length) {
                firstItem = items.length - visibleItems;
                lastItem = items.length;
            }
        }

        // Draw menu items
        g.setFont(normalFont);
        g.setColor(0, 0, 150);
        for (int i = firstItem; i < lastItem; i++) {
            // The selected item is drawn bold and red, then the normal font and colour are
            // restored for the remaining items.
            if (i == selectedIndex) {
                // Draw selected item
                g.setFont(selectedFont);
                g.setColor(150, 0, 0);
                g.drawString(items[i], x, y,
                    Graphics.TOP | Graphics.HCENTER);
                g.setFont(normalFont);
                g.setColor(0, 0, 150);
            }
            else {
                // Draw non-selected item
                g.drawString(items[i], x, y,
                    Graphics.TOP | Graphics.HCENTER);
            }
            y += lineHeight;
        }
    }

    /**
     * Handles key events.
     */
    protected void keyPressed(int keyCode) {
        // Handle standard keys
        if (keyCode == selectKey) {
            // Hidden before onSelect runs, so the repaint at the end draws the subclass's own view
            // rather than the menu.
            menuVisible = false;
            this.onSelect(selectedIndex);
        }
        else if (keyCode == leftKey) {
            // Ignored in the menu
        }
        else if (keyCode == rightKey) {
            // Ignored in the menu
        }
        else if (keyCode == upKey) {
            // Up from the first item wraps to the last; down from the last wraps to the first.
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = items.length - 1;
            }
        }
        else if (keyCode == downKey) {
            selectedIndex++;
            if (selectedIndex > items.length - 1) {
                selectedIndex = 0;
            }
        }
        this.repaint();
    }

    /**
     * Respond to a menu selection. A repaint follows after the
     * <code>onSelect</code> method returns.
     */
    abstract void onSelect(int selected);
}
