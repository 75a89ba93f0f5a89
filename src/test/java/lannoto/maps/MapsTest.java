/*
 * Boots the Maps MIDlet through MicroEmulator's headless host and drives it by calling key
 * handlers directly, then checks the static view state of MapCanvas and MenuCanvas and the colours
 * the canvas paints. Each key press waits on the shared tile loader thread so that assertions see
 * finished tiles. The tests share static fields across runs in one VM, so start resets them before
 * each test. The exit test also restarts the MIDlet mid-test to show that the saved view outlives
 * that reset.
 */
package lannoto.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Drives the Maps MIDlet as MicroEmulator's headless host starts it.
 */
public class MapsTest {

    Maps app;
    MapCanvas canvas;

    /**
     * Starts the MIDlet afresh, with the static state a new VM has.
     */
    @Before
    public void start() throws Exception {
        // A load still running from the previous test finishes here, before the static fields
        // below are reset.
        if (MapCanvas.loaderThread != null) {
            MapCanvas.loaderThread.join();
        }
        // Static fields outlive a MIDlet in the same VM, so they are put back to startup values:
        // menu shown on the first item, zoom 1, full tile size.
        MenuCanvas.menuVisible = true;
        MenuCanvas.selectedIndex = 0;
        MapCanvas.zoom = 1;
        MapCanvas.tileSize = MapCanvas.baseTileSize;
        MapCanvas.extension = null;
        // The system class loader makes the MIDlet use the same classes whose static fields were
        // just reset.
        org.microemu.app.Headless.main(
            new String[] {"--usesystemclassloader", "lannoto.maps.Maps"});
        app = Maps.instance;
        canvas = app.mapCanvas;
        // The host shows the canvas through its event queue
        for (int i = 0; i < 200 && !canvas.isShown(); i++) {
            // Waits at most 200 × 10 ms, about two seconds; if the canvas is still hidden, the
            // tests go on and their assertions fail.
            Thread.sleep(10);
        }
    }

    /** Presses a key, then waits for the tiles it asks for. */
    void press(int keyCode) throws InterruptedException {
        // The handler runs on the test thread; joining afterwards means any tile load the key
        // started is complete, and a null thread means none was ever started.
        canvas.keyPressed(keyCode);
        if (MapCanvas.loaderThread != null) {
            MapCanvas.loaderThread.join();
        }
    }

    /** Paints the canvas and returns the colour at (x, y). */
    int paintedPixel(int x, int y) {
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // A scan length of 1 reads the single pixel, and the mask drops alpha so results compare
        // as 0xRRGGBB.
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void startShowsMenuWithMapSelected() {
        assertSame(canvas, app.display.getCurrent());
        assertTrue(MenuCanvas.menuVisible);
        assertArrayEquals(new String[] {"Map", "Zoom in (3)", "Zoom out (1)",
            "Reset", "Exit"}, MenuCanvas.items);
        assertEquals(0, MenuCanvas.selectedIndex);
        assertEquals(0xffffff, this.paintedPixel(0, 0));
    }

    @Test
    public void menuWrapsUpAndDownAndIgnoresLeftRight() throws Exception {
        this.press(canvas.upKey);
        // Up from index 0 wraps to index 4, the last of the five items.
        assertEquals(4, MenuCanvas.selectedIndex);
        this.press(canvas.downKey);
        assertEquals(0, MenuCanvas.selectedIndex);
        this.press(canvas.leftKey);
        this.press(canvas.rightKey);
        assertEquals(0, MenuCanvas.selectedIndex);
        assertTrue(MenuCanvas.menuVisible);
    }

    @Test
    public void mapShowsTilesFromJarAndFireReturnsToMenu() throws Exception {
        this.press(canvas.selectKey);
        assertFalse(MenuCanvas.menuVisible);
        // No saved record: the default center stays
        assertEquals(canvas.getWidth()/2, MapCanvas.centerX);
        assertEquals(canvas.getHeight()/2, MapCanvas.centerY);
        // With the center at the screen middle, tile (0, 0) lies at the screen origin at full
        // 128-pixel size.
        MapCanvas.Tile t = canvas.findTile(0, 0);
        assertEquals(128, t.image.getWidth());
        assertEquals(128, t.image.getHeight());
        assertEquals(0, t.screenX);
        assertEquals(0, t.screenY);
        assertEquals(0x404040, this.paintedPixel(0, 0));
        assertEquals(0xffe6e6, this.paintedPixel(1, 1));
        this.press(canvas.selectKey);
        assertTrue(MenuCanvas.menuVisible);
    }

    @Test
    public void arrowsPanByOneStepTimesZoom() throws Exception {
        this.press(canvas.selectKey);
        int x = MapCanvas.centerX;
        int y = MapCanvas.centerY;
        this.press(canvas.rightKey);
        assertEquals(x + MapCanvas.stepSize, MapCanvas.centerX);
        // Panning right by stepSize shifts tile (0, 0) left by the same amount.
        assertEquals(-MapCanvas.stepSize, canvas.findTile(0, 0).screenX);
        this.press(canvas.downKey);
        assertEquals(y + MapCanvas.stepSize, MapCanvas.centerY);
        assertEquals(-MapCanvas.stepSize, canvas.findTile(0, 0).screenY);
        // Key '1' raises zoom to 2, so left and up each move 2 × stepSize: x + s − 2s = x − s.
        this.press('1');
        this.press(canvas.leftKey);
        this.press(canvas.upKey);
        assertEquals(x - MapCanvas.stepSize, MapCanvas.centerX);
        assertEquals(y - MapCanvas.stepSize, MapCanvas.centerY);
    }

    @Test
    public void zoomStepsBetweenOneAndEight() throws Exception {
        // Zoom out chosen before Map shows the zoomed tiles
        this.press(canvas.downKey);
        this.press(canvas.downKey);
        this.press(canvas.selectKey);
        assertEquals(2, MapCanvas.zoom);
        assertEquals(64, canvas.findTile(0, 0).image.getWidth());
        assertEquals(64, canvas.findTile(0, 0).image.getHeight());
        // '1' doubles zoom and stops at 8; '3' halves it and stops at 1, with tile size 128/zoom:
        // 32, 16, 16, 32, 64, 128, 128.
        int[] keys = {'1', '1', '1', '3', '3', '3', '3'};
        int[] zooms = {4, 8, 8, 4, 2, 1, 1};
        for (int i = 0; i < keys.length; i++) {
            this.press(keys[i]);
            assertEquals(zooms[i], MapCanvas.zoom);
            assertEquals(128/zooms[i], MapCanvas.tileSize);
        }
        // Fire opens the menu, still on Zoom out; then Zoom in
        this.press(canvas.selectKey);
        this.press(canvas.selectKey);
        assertEquals(2, MapCanvas.zoom);
        // Choosing Zoom out showed the map again, so this fire reopens the menu before up moves to
        // Zoom in.
        this.press(canvas.selectKey);
        this.press(canvas.upKey);
        this.press(canvas.selectKey);
        assertEquals(1, MapCanvas.zoom);
    }

    @Test
    public void zoomedTileKeepsEachChannelsMinimum() throws Exception {
        this.press(canvas.selectKey);
        this.press('1');
        Image image = canvas.findTile(0, 0).image;
        assertEquals(64, image.getWidth());
        int[] pixels = new int[4];
        image.getRGB(pixels, 0, 2, 0, 0, 2, 2);
        // The zoomed pixels at (0, 0) and (1, 1) equal the full-size ones painted at those points.
        assertEquals(0x404040, pixels[0] & 0xffffff);
        assertEquals(0xffe6e6, pixels[3] & 0xffffff);

        int[] source = new int[128*128];
        source[0] = 0x20ff80;
        source[1] = 0xff10ff;
        source[128] = 0xffff30;
        source[129] = 0xffffff;
        // Per channel over indices 0, 1, 128 and 129: red min(20, ff, ff, ff) = 20, green min(ff,
        // 10, ff, ff) = 10, blue min(80, ff, 30, ff) = 30.
        assertEquals(0x201030, canvas.minPixel(source, 0, 0));
    }

    @Test
    public void resetReturnsToZoomOneAndScreenCenter() throws Exception {
        this.press(canvas.selectKey);
        this.press(canvas.rightKey);
        this.press('1');
        // Fire reopens the menu at index 0, so three downs reach Reset.
        this.press(canvas.selectKey);
        this.press(canvas.downKey);
        this.press(canvas.downKey);
        this.press(canvas.downKey);
        this.press(canvas.selectKey);
        assertFalse(MenuCanvas.menuVisible);
        assertEquals(1, MapCanvas.zoom);
        assertEquals(128, MapCanvas.tileSize);
        assertEquals(canvas.getWidth()/2, MapCanvas.centerX);
        assertEquals(canvas.getHeight()/2, MapCanvas.centerY);
    }

    @Test
    public void exitSavesPositionAndZoomThatMapRestores() throws Exception {
        // Exit from the menu
        this.press(canvas.selectKey);
        this.press(canvas.rightKey);
        this.press('1');
        this.press(canvas.selectKey);
        // Up from index 0 wraps to Exit.
        this.press(canvas.upKey);
        this.press(canvas.selectKey);
        this.assertRestored(canvas.getWidth()/2 + MapCanvas.stepSize,
            canvas.getHeight()/2, 2);

        // Exit command
        this.start();
        this.press(canvas.selectKey);
        this.press(canvas.downKey);
        this.press('1');
        this.press('1');
        // The Exit command saves the view just like the menu item does.
        app.commandAction(app.exitCommand, canvas);
        this.assertRestored(canvas.getWidth()/2,
            canvas.getHeight()/2 + MapCanvas.stepSize, 4);
    }

    /** Resets the view, then checks that Map brings the saved one back. */
    void assertRestored(int x, int y, int zoom) {
        // Index 3 is Reset and index 0 is Map, so the saved values must replace the reset ones.
        canvas.onSelect(3);
        canvas.onSelect(0);
        assertEquals(x, MapCanvas.centerX);
        assertEquals(y, MapCanvas.centerY);
        assertEquals(zoom, MapCanvas.zoom);
        assertEquals(128/zoom, MapCanvas.tileSize);
    }
}
