/*
 * Tests drive a ScrollUp applet from start to finish. open merges default parameters with each
 * test's overrides and writes them into an HTML page, writes the data file into a temporary
 * folder, hosts the page in an AppletViewer and waits for the applet's loaded flag. Tests then
 * read the applet's fields directly, sample its offscreenImage through pixel and bounds, send
 * mouse events on the AWT event thread, and match lines the viewer printed, which setUp captures
 * by redirecting System.out. pass watches motion over one cycle with timings, while freeze stops
 * the thread and paints one frame at a chosen offset. tearDown closes every viewer opened and
 * restores standard output.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test writes a page and its data file, opens them in the stand-in viewer as the program
 * does, and watches the applet's back buffer, its fields and the lines the viewer prints.
 */
public class ScrollUpTest {

    /**
     * Name and value pairs that open reads two at a time, so the array must have even length. A
     * test's override replaces the value but keeps the name's place in the LinkedHashMap.
     */
    static final String[] PARAMETERS = {
        "loading", "1", "leftmargin", "-1", "rightmargin", "-1", "topmargin", "-1",
        "bottommargin", "-1", "fontface", "Dialog", "fontstyle", "0", "fontsize", "12",
        "bgcolor", "255 255 240", "fgcolor", "0 0 0", "highcolor", "255 0 0", "bgimage", "none",
        "frameimage", "none", "delay", "10", "step", "1", "border", "0|0 0 0|OUT", "refresh", "0",
        "file", "data.txt", "regcode", "UNREGISTERED"};

    /**
     * Must equal the whole status line printed after hovering, since printed compares entire
     * lines.
     */
    static final String COPYRIGHT = "ScrollUp (C) vendor.example 2006";

    /**
     * Half-intensity green, unlike Color.green, so the pixels of pic.png differ from the 0 160 0
     * text colour.
     */
    static final Color GREEN = new Color(0, 128, 0);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every viewer opened in a test, so tearDown can close them all. Its size also numbers the
     * page files so a second open in one test does not overwrite the first page.
     */
    Vector viewers = new Vector();

    /**
     * Never cleared during a test, so a line printed by an earlier applet in the same test also
     * satisfies printed.
     */
    ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Saved when JUnit constructs the instance for a test, before setUp replaces System.out.
     */
    PrintStream console = System.out;

    @Before
    public void setUp() throws Exception {
        // Autoflush makes each println visible in output at once.
        System.setOut(new PrintStream(output, true));
        // Written before any applet opens, so image tags in the data can find it.
        write(image(20, 10, GREEN), "pic.png");
        // The countdown screen replaces the text in the first 20 s of every tenth minute.
        while (true) {
            Calendar now = Calendar.getInstance();
            int minute = now.get(Calendar.MINUTE) % 10;
            int second = now.get(Calendar.SECOND);
            // Sleeps while the minute digit is 9 from second 30 on, or the digit is 0 up to second
            // 21. For example, at 12:39:45 the loop waits until 12:40:22, and a test starting at
            // 12:39:29 still has 31 s before 12:40:00.
            if (!(minute == 9 && second >= 30 || minute == 0 && second <= 21))
                break;
            Thread.sleep(500);
        }
    }

    @After
    public void tearDown() {
        // close stops and destroys each applet and disposes its frame.
        for (int i = 0; i < viewers.size(); i++)
            ((AppletViewer) viewers.elementAt(i)).close();
        System.setOut(console);
    }

    ScrollUp open(String data, String... parameters) throws Exception {
        // The data file must exist before open, because init and start run inside viewer.open.
        data(data);
        Map values = new LinkedHashMap();
        for (int i = 0; i < PARAMETERS.length; i += 2)
            values.put(PARAMETERS[i], PARAMETERS[i + 1]);
        for (int i = 0; i < parameters.length; i += 2)
            values.put(parameters[i], parameters[i + 1]);
        // The 200 by 200 size is what pixel coordinates such as 196, 198 and the margin defaults
        // assume.
        String page = "<html><body>\n<applet code=\"ScrollUp.class\" width=\"200\" height=\"200\">\n";
        for (Object name : values.keySet())
            page += "<param name=\"" + name + "\" value=\"" + values.get(name) + "\">\n";
        // Only the page gets a numbered name; every applet in one test reads the same data.txt.
        File file = new File(folder.getRoot(), "page" + viewers.size() + ".html");
        // ISO-8859-1 matches the encoding the viewer uses to read the page back.
        Files.write(file.toPath(), (page + "</applet>\n</body></html>\n").getBytes("ISO-8859-1"));
        AppletViewer viewer = new AppletViewer(file.getPath());
        viewers.addElement(viewer);
        ScrollUp applet = (ScrollUp) viewer.open();
        // Images and data load asynchronously, so tests start only once the applet sets loaded.
        waitFor("the images", () -> applet.loaded);
        return applet;
    }

    void data(String text) throws Exception {
        // The fixed name matches the default file parameter. Overwriting it mid-test is how the
        // reload tests change the content.
        Files.write(new File(folder.getRoot(), "data.txt").toPath(), text.getBytes("ISO-8859-1"));
    }

    static BufferedImage image(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, color.getRGB());
        return image;
    }

    void write(BufferedImage image, String name) throws Exception {
        ImageIO.write(image, "png", new File(folder.getRoot(), name));
    }

    String document(String url, String target) throws Exception {
        return "document: " + new URL(folder.getRoot().toURI().toURL(), url) + " " + target;
    }

    boolean printed(String line) {
        // Matches whole lines only, so a status must equal the text exactly.
        return output.toString().lines().anyMatch(line::equals);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // A 20 s deadline polled every 2 ms. On failure the message names what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    // Watches the offset until the text has left the top and the next pass has begun. Returns each
    // offset seen with how long, in ms, it stayed.
    static Vector pass(ScrollUp applet) throws Exception {
        Vector seen = new Vector();
        long since = System.currentTimeMillis(), end = since + 20000;
        int last = applet.scrollOffset;
        boolean left = false;
        // Loops until the offset has gone below zero once and has then jumped back to at least
        // half the bottom margin. With bottomMargin 199, a restart at 199 ends the loop because
        // 199 >= 99.
        while (!left || last < applet.bottomMargin / 2) {
            assertTrue("timed out waiting for the next pass", System.currentTimeMillis() < end);
            Thread.sleep(1);
            int offset = applet.scrollOffset;
            if (offset != last) {
                // Records the previous offset with the time it was held. The first entry's time
                // also counts the wait from the call.
                seen.addElement(new long[] {last, System.currentTimeMillis() - since});
                since = System.currentTimeMillis();
                last = offset;
                left |= offset < 0;
            }
        }
        return seen;
    }

    // Ends the animation, then paints one frame at the given offset.
    static void freeze(ScrollUp applet, int offset) throws Exception {
        // Read before stop so that join waits on that same thread.
        Thread thread = applet.thread;
        applet.stop();
        thread.join(20000);
        // Set only after the thread has ended, so no animation step overwrites it before painting.
        applet.scrollOffset = offset;
        paint(applet);
    }

    // On the event thread, so that no repaint of the window runs at the same time.
    static void paint(ScrollUp applet) throws Exception {
        EventQueue.invokeAndWait(() -> applet.paint(applet.getGraphics()));
    }

    static void mouse(ScrollUp applet, int id, int x, int y) throws Exception {
        // clickCount is 1 for presses and 0 otherwise, with no modifiers.
        EventQueue.invokeAndWait(() -> applet.dispatchEvent(new MouseEvent(applet, id,
                System.currentTimeMillis(), 0, x, y, id == MouseEvent.MOUSE_PRESSED ? 1 : 0, false)));
    }

    static Color pixel(ScrollUp applet, int x, int y) {
        // new Color(int) drops alpha, so an ARGB pixel compares by RGB alone.
        return new Color(((BufferedImage) applet.offscreenImage).getRGB(x, y));
    }

    // The smallest rectangle holding every back-buffer pixel of the colour, or null.
    static Rectangle bounds(ScrollUp applet, Color color) {
        Rectangle found = null;
        // Scans the whole applet area, so the result is null when no pixel matches.
        for (int y = 0; y < applet.height; y++)
            for (int x = 0; x < applet.width; x++)
                if (pixel(applet, x, y).equals(color)) {
                    if (found == null)
                        found = new Rectangle(x, y, 1, 1);
                    else
                        found.add(new Rectangle(x, y, 1, 1));
                }
        return found;
    }

    @Test
    public void textRisesByStepFromTheBottomMarginAndStartsAgain() throws Exception {
        ScrollUp applet = open("one", "step", "3");
        assertArrayEquals(new String[] {"one"}, applet.segments);
        Vector seen = pass(applet);
        assertTrue(seen.size() > 20);
        for (int i = 0; i < seen.size(); i++)
            assertEquals(0, (applet.bottomMargin - ((long[]) seen.elementAt(i))[0]) % 3);
        // The missing file is reported through showStatus, yet the scroll still starts.
        ScrollUp missing = open("", "file", "missing.txt");
        assertTrue(output.toString().contains("status: [Error]: Exception: java.io.FileNotFoundException"));
        waitFor("the scroll", () -> missing.scrollOffset < missing.bottomMargin);
    }

    @Test
    public void tagsColourAlignEffectFontAndWrapTheText() throws Exception {
        ScrollUp applet = open("<align_center><color_255_0_0>mid</color></align>"
                + "<effect_shadow_0_0_255>shade</effect><break>"
                + "<font_Dialog_bold_24><color_0_160_0>big</color></font><break>"
                + "<color_0_0_160>" + "wrap ".repeat(12) + "</color>");
        // Offset 10 keeps every row inside the 200 pixel area.
        freeze(applet, 10);
        Rectangle mid = bounds(applet, Color.red);
        // Red text from align_center sits midway between the margins within 4 px; the default
        // margins 5 and 194 give 99.5.
        assertEquals((applet.leftMargin + applet.rightMargin) / 2.0, mid.getCenterX(), 4);
        assertNotNull(bounds(applet, Color.blue));
        // The 24 point bold row is more than twice as tall as the 12 point one.
        assertTrue(bounds(applet, new Color(0, 160, 0)).height > 2 * mid.height);
        Rectangle wrapped = bounds(applet, new Color(0, 0, 160));
        // Twelve repeats are too wide for one row, so the text wraps onto further rows and stays
        // left of the right margin.
        assertTrue(wrapped.height > 2 * mid.height);
        assertTrue(wrapped.getMaxX() < applet.rightMargin);
    }

    @Test
    public void inlineImageIsLoadedAndDrawnInTheFlow() throws Exception {
        ScrollUp applet = open("before<break><image_pic.png><image_missing.png><break>after");
        // The scroll starting shows that the missing image does not block loading.
        waitFor("the scroll", () -> applet.scrollOffset < applet.bottomMargin);
        freeze(applet, 20);
        assertEquals(20, ((Image) applet.imageVector.elementAt(0)).getWidth(null));
        Rectangle picture = bounds(applet, GREEN);
        assertEquals(new Dimension(20, 10), picture.getSize());
        // The picture is drawn at its natural 20 by 10 size from the left margin.
        assertEquals(applet.leftMargin, picture.x);
    }

    @Test
    public void backgroundTilesFrameImageAndBorder() throws Exception {
        BufferedImage tile = image(4, 4, Color.cyan);
        // A magenta pixel at the tile's origin makes the tiling phase visible. x 100 and 196 and y
        // 4 are multiples of 4, so they land on magenta, while 101 lands on cyan.
        tile.setRGB(0, 0, Color.magenta.getRGB());
        write(tile, "tile.png");
        BufferedImage frame = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        // A transparent frame with one orange pixel shows that the frame image is drawn over the
        // background.
        frame.setRGB(50, 50, Color.orange.getRGB());
        write(frame, "frame.png");
        ScrollUp applet = open("", "bgimage", "tile.png", "frameimage", "frame.png",
                               "border", "3|128 128 128|IN");
        freeze(applet, 0);
        assertEquals(Color.magenta, pixel(applet, 100, 100));
        assertEquals(Color.magenta, pixel(applet, 196, 4));
        assertEquals(Color.cyan, pixel(applet, 101, 100));
        assertEquals(Color.orange, pixel(applet, 50, 50));
        // With IN, the left edge is darker than the right.
        assertTrue(pixel(applet, 1, 100).getRed() < pixel(applet, 198, 100).getRed());
        ScrollUp missing = open("", "bgimage", "missing.png");
        waitFor("the scroll", () -> missing.scrollOffset < missing.bottomMargin);
        freeze(missing, 0);
        // A missing background image falls back to bgcolor 255 255 240.
        assertEquals(new Color(255, 255, 240), pixel(missing, 100, 100));
    }

    @Test
    public void pauseHoldsTheScrollOnceAPassWhenItsRowReachesTheTop() throws Exception {
        ScrollUp applet = open("one<break><pause_1500>two<break>three");
        Vector seen = pass(applet), held = new Vector();
        for (int i = 0; i < seen.size(); i++)
            if (((long[]) seen.elementAt(i))[1] > 1000)
                held.addElement(seen.elementAt(i));
        // Exactly one hold longer than 1 s occurs in a pass, and the offset held then was 0.
        assertEquals(1, held.size());
        assertEquals(0, ((long[]) held.elementAt(0))[0]);
    }

    @Test
    public void linkStopsTheScrollHighlightsAndOpensItsTarget() throws Exception {
        ScrollUp applet = open("<link_a_b.html_blank>click here</link>");
        // Waits until a link rectangle exists and the text is in the upper half.
        waitFor("the link", () -> applet.hitRects.size() > 0 && applet.scrollOffset < 100);
        mouse(applet, MouseEvent.MOUSE_MOVED, 190, 5);
        // A point outside every rectangle leaves activeLink at -1 and prints an empty status.
        assertEquals(-1, applet.activeLink);
        assertTrue(printed("status: "));
        int offset = applet.scrollOffset;
        Thread.sleep(300);
        // With the pointer over the applet, the offset stays put for 300 ms.
        assertEquals(offset, applet.scrollOffset);
        Rectangle rect = (Rectangle) applet.hitRects.elementAt(0);
        int x = (int) rect.getCenterX(), y = (int) rect.getCenterY();
        mouse(applet, MouseEvent.MOUSE_MOVED, x, y);
        assertTrue(printed("status: a_b.html"));
        // Hovering the link redraws it in highcolor, which is red by default.
        waitFor("the highlight", () -> bounds(applet, Color.red) != null);
        mouse(applet, MouseEvent.MOUSE_PRESSED, x, y);
        assertTrue(printed(document("a_b.html", "_blank")));
        mouse(applet, MouseEvent.MOUSE_EXITED, 300, 300);
        // Leaving the applet lets the scroll continue.
        waitFor("the scroll to go on", () -> applet.scrollOffset != offset);
    }

    @Test
    public void positiveRefreshReloadsTheDataFileOnATimer() throws Exception {
        // Step 0 keeps the offset fixed, so only the 200 refresh timer can bring in the new text.
        ScrollUp applet = open("old", "refresh", "200", "step", "0");
        data("new");
        waitFor("the reload", () -> Arrays.asList(applet.segments).contains("new"));
    }

    @Test
    public void unregisteredShowsCopyrightAndCountdownOpensRegisterPage() throws Exception {
        ScrollUp applet = open("text");
        assertFalse(applet.registered);
        // With regcode UNREGISTERED, hovering makes a white line appear near the bottom edge.
        mouse(applet, MouseEvent.MOUSE_MOVED, 10, 10);
        waitFor("the copyright line", () -> {
            Rectangle white = bounds(applet, Color.white);
            return white != null && white.y > 180;
        });
        mouse(applet, MouseEvent.MOUSE_EXITED, 300, 300);
        assertTrue(printed("status: " + COPYRIGHT));
        freeze(applet, 0);
        // A positive remainingSeconds makes paint draw a black screen with yellow content, and a
        // press there opens the registration page in a new window.
        applet.remainingSeconds = 15;
        paint(applet);
        assertEquals(Color.black, pixel(applet, 0, 0));
        assertNotNull(bounds(applet, Color.yellow));
        mouse(applet, MouseEvent.MOUSE_PRESSED, 100, 100);
        assertTrue(printed(document("http://www.vendor.example/cgi-bin/unregistered.cgi?p=ScrollUp", "_blank")));
    }

    @Test
    public void stopEndsTheThreadAndStartResumesWithoutLoadingAnew() throws Exception {
        ScrollUp applet = open("<image_pic.png> text");
        Object tracker = applet.tracker;
        Thread thread = applet.thread;
        applet.stop();
        thread.join(20000);
        assertFalse(thread.isAlive());
        int offset = applet.scrollOffset;
        applet.start();
        waitFor("the scroll to go on", () -> applet.scrollOffset != offset);
        // The same tracker after restart shows that start reuses the loaded media.
        assertSame(tracker, applet.tracker);
    }

    @Test
    public void tagsEncodeIntoSegments() throws Exception {
        ScrollUp applet = open("<link_http://host/a_b.html_main>x</link> <color_1_2_3>c</color>\n"
                + "<font_Serif_bolditalic_14>f</font><font_Serif_plain_9>p</font><align_left>l</align>"
                + "<align_right>r</align><align_center>m</align><break><pause_500><image_pic.png>\n"
                + "<effect_outline_4_5_6>e</effect><effect_shadow_7_8_9>s</effect><bogus_1>kept caf<u_233>!");
        // Each tag becomes a caret segment with numeric codes, followed by the text and a closing
        // caret segment. Links and images carry indexes into linkUrls and imageNames. Styles map
        // plain 0 and bolditalic 3, align left, right and center map 0, 1 and 2, and effect shadow
        // and outline map 1 and 2. Unknown tags are dropped, u_233 becomes é, and newlines split
        // words.
        assertEquals(Arrays.asList("^1_0", "x", "^1^", "^2_1_2_3", "c", "^2^", "^3_Serif_3_14", "f",
                "^3^", "^3_Serif_0_9", "p", "^3^", "^4_0", "l", "^4^", "^4_1", "r", "^4^", "^4_2", "m",
                "^4^", "^5", "^6_500", "^7_0", "^8_2_4_5_6", "e", "^8^", "^8_1_7_8_9", "s", "^8^",
                "kept", "caf\u00e9!"), Arrays.asList(applet.segments));
        // Only the last underscore separates the target, so the underscore inside the URL
        // survives.
        assertEquals("http://host/a_b.html", applet.linkUrls.elementAt(0));
        assertEquals("main", applet.linkTargets.elementAt(0));
        assertEquals("pic.png", applet.imageNames.elementAt(0));
    }

    @Test
    public void linkTargetsMapToStandardNamesOrFrames() throws Exception {
        ScrollUp applet = open("<link_p.html_self>s</link><break><link_p.html_parent>p</link><break>"
                + "<link_p.html_top>t</link><break><link_p.html_Blank>b</link><break><link_p.html_main>m</link>");
        // Offset 30 puts all five rows on screen so each hit rectangle can be clicked.
        freeze(applet, 30);
        for (int i = 0; i < applet.hitRects.size(); i++) {
            Rectangle rect = (Rectangle) applet.hitRects.elementAt(i);
            mouse(applet, MouseEvent.MOUSE_PRESSED, (int) rect.getCenterX(), (int) rect.getCenterY());
        }
        List documents = output.toString().lines().filter(line -> line.startsWith("document: "))
                .collect(Collectors.toList());
        // self, parent, top and Blank gain a leading underscore and keep their case. Any other
        // name, such as main, passes through as a frame name.
        assertEquals(Arrays.asList(document("p.html", "_self"), document("p.html", "_parent"),
                document("p.html", "_top"), document("p.html", "_Blank"), document("p.html", "main")),
                documents);
    }

    @Test
    public void fontstyleParameterMapsToFontStyles() throws Exception {
        String[] values = {"0", "1", "2", "3", "7"};
        // Values 0 to 3 map to the four styles. An out-of-range 7 gives plain.
        int[] styles = {Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD + Font.ITALIC, Font.PLAIN};
        for (int i = 0; i < values.length; i++)
            assertEquals(styles[i], open("x", "fontstyle", values[i]).fontStyle);
    }

    @Test
    public void negativeMarginsTakeDefaultsAndOthersStay() throws Exception {
        ScrollUp defaults = open("x");
        // For a 200 by 200 applet, -1 yields left 5, right 194, top 0 and bottom 199.
        assertArrayEquals(new int[] {5, 194, 0, 199}, new int[] {defaults.leftMargin,
                defaults.rightMargin, defaults.topMargin, defaults.bottomMargin});
        ScrollUp given = open("x", "leftmargin", "7", "rightmargin", "150", "topmargin", "12",
                              "bottommargin", "180");
        assertArrayEquals(new int[] {7, 150, 12, 180}, new int[] {given.leftMargin,
                given.rightMargin, given.topMargin, given.bottomMargin});
    }

    @Test
    public void borderParameterGivesWidthColourAndStyle() throws Exception {
        ScrollUp raised = open("", "border", "3|128 128 128|out");
        freeze(raised, 0);
        // Lowercase out is accepted and raises the border, making its left edge lighter than its
        // right. Background at x 3 shows a width of 3 px.
        assertTrue(pixel(raised, 1, 100).getRed() > pixel(raised, 198, 100).getRed());
        assertEquals(new Color(255, 255, 240), pixel(raised, 3, 100));
        ScrollUp sunken = open("", "border", "3|128 128 128|IN");
        freeze(sunken, 0);
        assertTrue(pixel(sunken, 2, 100).getRed() < pixel(sunken, 197, 100).getRed());
        ScrollUp none = open("", "border", "0|128 128 128|OUT");
        freeze(none, 0);
        // Width 0 draws no border, so the edge pixel shows bgcolor.
        assertEquals(new Color(255, 255, 240), pixel(none, 0, 100));
    }

    @Test
    public void refreshSignChoosesWhenTheDataReloads() throws Exception {
        ScrollUp never = open("old", "refresh", "0");
        ScrollUp perPass = open("old", "refresh", "-1");
        waitFor("mid pass", () -> perPass.scrollOffset < 100 && perPass.scrollOffset > 0);
        data("new");
        waitFor("the reload", () -> Arrays.asList(perPass.segments).contains("new"));
        // With -1 the reload waits for the next pass, so it appears only once the offset is back
        // near the bottom.
        assertTrue(perPass.scrollOffset > 150);
        pass(never);
        pass(never);
        // With refresh 0 the text stays old after two passes, even though the shared data.txt now
        // holds new.
        assertArrayEquals(new String[] {"old"}, never.segments);
    }

}
