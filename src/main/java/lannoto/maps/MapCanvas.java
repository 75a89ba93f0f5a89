package lannoto.maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Map view built from 128-pixel tile images. centerX and centerY are in full-size map pixels, and
 * at zoom z each tile is drawn 128/z pixels wide.
 */
public class MapCanvas extends MenuCanvas {
static String[] suffixes = {".png", ".jpg"};
static String extension;
/** Head of the tile list; its <code>next</code> is the first tile. */
Tile tiles = new Tile();
static int stepSize;
static int centerX;
static int centerY;
final static int baseTileSize = 128;
static int tileSize = baseTileSize;
static Maps app;
static int zoom = 1;  // 1, 2, 4 or 8
/**
 * Holds one full source tile. tileBuffer is sized for the largest scaled tile (128×128 at zoom 1),
 * so both buffers fit every zoom from 1 to 8.
 */
static int[] pixelBuffer = new int[baseTileSize*baseTileSize];
static int[] tileBuffer = new int[tileSize*tileSize];
static RecordStore store = null;

/** Used to stop the loader task. */
volatile static boolean cancelled = false;
static Runnable loaderTask;
static Thread loaderThread;

/**
 * Constructs a map canvas.
 */
public MapCanvas(Maps app) {
    this.app = app;

    // Open record store
    try {
        // The store is created if missing. If opening fails, store stays null, and save and load
        // only print an error.
        store = RecordStore.openRecordStore("MapsJTN", true);
    }
    catch (Exception e) {
        System.out.println("Error: " + e);
    }

    items = new String[5];
    items[0] = "Map";
    items[1] = "Zoom in (3)";
    items[2] = "Zoom out (1)";
    items[3] = "Reset";
    items[4] = "Exit";

    title = new String[5];
    title[0] = "Maps";
    title[1] = "Created by Sample Studio";
    title[2] = "Copyright(c) 2005";
    title[3] = "All Rights Reserved.";
    title[4] = "Free Software to You!";

    // Initialize values
    stepSize = Math.min(this.getWidth(), this.getHeight())/3;
    centerX = this.getWidth()/2;
    centerY = this.getHeight()/2;

    // The task must exist before detectImageFormat, which starts the loader thread.
    this.createLoaderTask();
    this.detectImageFormat();
}

/** Picks the tile image extension, then reloads the tiles. */
void detectImageFormat() {
    // Probes tile (0, 0) as PNG. Any failure selects ".jpg" without checking that a JPEG exists.
    int i = 0;
    try {
        Image.createImage("/10001000.png");
    }
    catch (Exception e) {
        i = 1;
    }
    extension = suffixes[i];

    // Emptying the list makes the loader fetch every tile again with the chosen extension.
    tiles = new Tile();
    this.restartLoader();
    this.repaint();
}

/**
 * Respond to a menu selection.
 */
void onSelect(int selected) {
    if (selected == 4) {
        this.saveState();
        app.quit();
    }
    // Restores the saved position, then reloads all tiles.
    if (selected == 0) {
        this.loadState();
        this.detectImageFormat();
    }
    if (selected == 1) {
        // Zoom in (keep center chosen)
        this.changeZoom(false);
        this.restartLoader();
        this.repaint();
    }
    if (selected == 2) {
        // Zoom out (keep center chosen)
        this.changeZoom(true);
        this.restartLoader();
        this.repaint();
    }
    if (selected == 3) {
        // Reset back to zoom 1 and center
        zoom = 1;
        centerX = this.getWidth()/2;
        centerY = this.getHeight()/2;
        tileSize = baseTileSize/zoom;
        this.detectImageFormat();
    }
}

/**
 * Draws model state.
 */
public void paint(Graphics g) {
    if (menuVisible) {
        super.paint(g);
    }
    else {
        // Clear background
        g.setColor(222, 230, 239);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        // Draw tiles
        Tile t = tiles.next;
        while (t != null) {
            if (t.image != null) {
                g.drawImage(t.image, t.screenX, t.screenY,
                    Graphics.TOP | Graphics.LEFT);
            }
            t = t.next;
        }

        // Draw center region
        g.setColor(0, 255, 0);
        g.drawRect(
            this.getWidth()/4, this.getHeight()/4,
            this.getWidth()/2, this.getHeight()/2);
    }
}

/**
 * Treats repeated keys like key presses.
 */
protected void keyRepeated(int keyCode) {
    this.keyPressed(keyCode);
}

protected void keyPressed(int keyCode) {
    if (menuVisible) {
        super.keyPressed(keyCode);
    }
    else {
        // Handle standard keys
        if (keyCode == selectKey) {
            menuVisible = true;
        }
        else if (keyCode == leftKey) {
            // A pan moves stepSize screen pixels, a third of the shorter side, at any zoom. Map
            // coordinates are zoom times larger, so a 240×320 screen at zoom 4 moves 80×4 = 320
            // map pixels.
            centerX -= stepSize*zoom;
        }
        else if (keyCode == rightKey) {
            centerX += stepSize*zoom;
        }
        else if (keyCode == upKey) {
            centerY -= stepSize*zoom;
        }
        else if (keyCode == downKey) {
            centerY += stepSize*zoom;
        }
        else if (keyCode == KEY_NUM1) {
            this.changeZoom(true);
        }
        else if (keyCode == KEY_NUM3) {
            this.changeZoom(false);
        }
        // Every key, even one not handled above, restarts the loader. restartLoader blocks until
        // the previous loader stops.
        this.restartLoader();
        this.repaint();
    }
}

/**
 * Saves current position, in record #1.
 */
void saveState() {
    // Three four-byte ints: x, y and zoom.
    int size = 12;
    ByteArrayOutputStream byteStream =
        new ByteArrayOutputStream(size);
    DataOutputStream output = new DataOutputStream(byteStream);
    try {
        output.writeInt(this.getWidth()/2);
        output.writeInt(this.getHeight()/2);
        output.writeInt(1);
        output.flush();
        byte[] data = byteStream.toByteArray();

        // Insert initial record
        if (store.getNumRecords() < 1) {
            store.addRecord(data, 0, size);
        }
        output.close();

        // Write current position
        ByteArrayOutputStream bs =
            new ByteArrayOutputStream(size);
        DataOutputStream o = new DataOutputStream(bs);
        o.writeInt(centerX);
        o.writeInt(centerY);
        o.writeInt(zoom);
        o.flush();
        byte[] d = bs.toByteArray();
        store.setRecord(1, d, 0, size);
        o.close();
    }
    catch (Exception e) {
        System.out.println("Error: " + e);
    }
}

/**
 * Loads position from record #1.
 */
void loadState() {
    try {
        // Load data
        byte[] data = store.getRecord(1);
        ByteArrayInputStream byteStream =
            new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(byteStream);
        // Load appropriate variables
        centerX = input.readInt();
        centerY = input.readInt();
        zoom = input.readInt();
        tileSize = baseTileSize/zoom;
        // Discard tiles
        tiles = new Tile();

        input.close();
    }
    catch (Exception e) {
        System.out.println("Error: " + e);
    }
}

/**
 * Changes the zoom scale, keeping the center in the same place.
*/
void changeZoom(boolean increase) {
    if (increase) {
        // A larger zoom value shows more of the map, with zoom × zoom source pixels per screen
        // pixel. zoom stays 1, 2, 4 or 8, so tileSize is 128, 64, 32 or 16.
        zoom *= 2;
        if (zoom > 8) {
            zoom = 8;
        }
        tileSize = baseTileSize/zoom;
        // Discard tiles
        tiles = new Tile();
    }
    else {
        zoom /= 2;
        if (zoom < 1) {
            zoom = 1;
        }
        tileSize = baseTileSize/zoom;
        // Discard tiles
        tiles = new Tile();
    }
}

void loadTile(Tile t) {
    try {
        // Tile (3, 12) is named "/10031012" plus the extension. A missing image throws and is
        // ignored, leaving image null so paint skips the tile.
        String name = "/" + (1000 + t.tileX) + (1000 + t.tileY) + extension;
        t.image = Image.createImage(name);
        if (zoom > 1) {
            if (t.image != null) {
                this.scaleTile(t);
            }
        }
    }
    catch (Exception e) {
    }
}

/**
 * Rescales a given tile. The tile must have an image.
 */
void scaleTile(Tile t) {
    try {
        // The flag is checked at every pixel so restartLoader need not wait for a whole tile.
        if (!cancelled) {
            t.image.getRGB(pixelBuffer, 0, baseTileSize,
                0, 0, baseTileSize, baseTileSize);
        }
        for (int y = 0; y < tileSize; y++) {
            for (int x = 0; x < tileSize; x++) {
                tileBuffer[y*tileSize + x] = this.minPixel(pixelBuffer, x, y);
                if (cancelled) break;
            }
            if (cancelled) break;
        }
        if (!cancelled) {
            t.image = Image.createRGBImage(
                tileBuffer, tileSize, tileSize, false);
        }
    }
    catch (Exception e) {
        System.out.println("Error: " + e);
        t.image = null;
    }
    // With its coordinates changed, a later findTile at the real position misses this empty tile,
    // so the next run loads it again.
    if (cancelled) {
        // Remove this image
        t.image = null;
        t.tileX = -1;
        t.tileY = -1;
    }
}

/**
 * Finds the minimum of each color channel in a zoom x zoom region
 * of the source image, for the scaled pixel (x, y).
 */
int minPixel(int[] pix, int x, int y) {
    // Each start value is that channel's maximum at its own bit position, so channels are compared
    // unshifted. Taking the minimum keeps thin dark lines from fading when shrunk. Alpha is
    // dropped. Example: zoom 2, scaled pixel (3, 5) reads source columns 6–7 and rows 10–11.
    int minBlue = 0x000000ff;
    int minGreen = 0x0000ff00;
    int minRed = 0x00ff0000;
    for (int j = 0; j < zoom; j++) {
        for (int i = 0; i < zoom; i++) {
            int src = pix[(y*zoom + j)*baseTileSize + (x*zoom + i)];
            int blue = src & 0x000000ff;
            if (blue < minBlue) {
                minBlue = blue;
            }
            int green = src & 0x0000ff00;
            if (green < minGreen) {
                minGreen = green;
            }
            int red = src & 0x00ff0000;
            if (red < minRed) {
                minRed = red;
            }
        }
    }
    return minBlue | minGreen | minRed;
}

/**
 * Finds a tile with the given coordinates.
 * @return <code>null</code> if the tile can't be found.
 */
Tile findTile(int x, int y) {
    // Linear scan that returns the first match.
    Tile result = null;
    Tile t = tiles.next;
    while (t != null) {
        if (t.tileX == x) {
            if (t.tileY == y) {
                result = t;
                break;
            }
        }
        t = t.next;
    }
    return result;
}

/**
 * Creates the task that loads tiles.
 */
void createLoaderTask() {
    loaderTask = new Runnable() {
    public void run() {
        // Keep to the list this task started with
        Tile head = tiles;

        // Compute screen offset
        int screenOffX =
            centerX/zoom - getWidth()/2;
        int screenOffY =
            centerY/zoom - getHeight()/2;
    
        // Compute starting tile
        int startTX =
            ((centerX/zoom - getWidth()/2)/tileSize);
        int startTY =
            ((centerY/zoom - getHeight()/2)/tileSize);
    
        // Compute ending tile
        int endTX =
            ((centerX/zoom + getWidth()/2)/tileSize + 1);
        int endTY =
            ((centerY/zoom + getHeight()/2)/tileSize + 1);

// Mark all tiles as invisible
Tile t = head.next;
while (t != null) {
    t.visible = false;
    t = t.next;
}

        // See if tiles are loaded
        for (int j = startTY; j < endTY; j++) {
            for (int i = startTX; i < endTX; i++) {
                // Find if tile is currently created
                Tile tile = findTile(i, j);
                if (tile == null) {
                    // Create tile
                    tile = new Tile();
                    tile.tileX = i;
                    tile.tileY = j;
                    loadTile(tile);
                    // Position tile on screen
                    tile.screenX = i*tileSize - screenOffX;
                    tile.screenY = j*tileSize - screenOffY;
                    // Add to beginning of list, so that
                    // the tile can be checked right away,
                    // if further in the loop
                    tile.next = head.next;
                    head.next = tile;
                    // Repaint with this tile
                    MapCanvas.this.repaint();
                }
                else {
                    tile.screenX = i*tileSize - screenOffX;
                    tile.screenY = j*tileSize - screenOffY;
tile.visible = true;
                }
                // A cancelled run skips the freeing pass, so old tiles stay until a run completes.
                if (cancelled) break;
            }
            if (cancelled) break;
        }
if (!cancelled) {
    // Free tiles that are invisible
    t = head.next;
    Tile last = head;
    while (t != null) {
        if (t.visible == false) {
            // Free tile
            t.image = null;
            last.next = t.next;
        }
        else {
            last = t;
        }
        t = t.next;
    }
    MapCanvas.this.repaint();
}
    }
    };
}

/**
 * Cancels the current loader thread, then starts a new one.
 */
void restartLoader() {
    // Waits for the running loader to see the flag and end, so only one thread uses the shared
    // buffers and tile list. An interrupted sleep ends the wait early.
    while ((loaderThread != null) && loaderThread.isAlive()) {
        cancelled = true;
        try {
            Thread.sleep(50);  // 1/20 of a second
        }
        catch (Exception e) {
            break;
        }
    }
    cancelled = false;
    loaderThread = new Thread(loaderTask);
    // Lowest priority keeps key handling and painting responsive while tiles load.
    loaderThread.setPriority(Thread.MIN_PRIORITY);
    loaderThread.start();
}

/**
 * Singly linked list node. A new tile starts visible, so the freeing pass keeps it.
 */
class Tile {
    int tileX;
    int tileY;
    int screenX;
    int screenY;
    Image image;
    boolean visible = true;
    Tile next;
}
}
