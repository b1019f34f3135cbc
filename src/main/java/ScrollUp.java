/*
 * Reads a tagged text file from the page's server, turns its tags into a flat list of encoded
 * segments, and scrolls the laid-out text upward through an offscreen buffer. init reads every
 * applet parameter and calls loadData. start launches a thread whose run loads the background,
 * frame and inline images once, then repeatedly paints, sleeps and lowers scrollOffset. Each
 * frame, paint walks segments while tracking pen position, font, color, effect and link state, and
 * records the rectangles of visible link words, which mouseMove and mouseDown use to highlight and
 * open links. The text is reloaded on a timed refresh or, with a negative refresh, each time it
 * scrolls fully out of the top.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

public class ScrollUp extends Applet implements Runnable {

    /**
     * The animation thread. run keeps looping only while the current thread is this one, so stop
     * ends the loop by setting it to null.
     */
    Thread thread = null;

    /**
     * Buffer the size of the applet, created at the end of init; paint draws each frame here and
     * copies it to the screen in one call.
     */
    Image
        offscreenImage;

    Image bgImage = null;
    Image frameImage = null;

    /**
     * Created in run before any image loads. IDs 0 and 1 are used for the background and frame
     * images, and loadImages reuses IDs from 0 for inline images.
     */
    MediaTracker tracker;

    Graphics
        offscreenGraphics;

    /**
     * The fg components are the default text color, which paint starts from and which a closing
     * color tag restores.
     */
    int
        width = 0,
        height = 0,
        bgRed,
        bgGreen,
        bgBlue,
        fgRed,
        fgGreen,
        fgBlue;

    /**
     * highColor draws the link word that is under the pointer.
     */
    Color
        bgColor,
        highColor;

    /**
     * A name starting with NONE, in any case, turns that image off.
     */
    String
        bgImageName = "",
        frameImageName = "";

    /**
     * Set once run has loaded all images; paint draws nothing before then.
     */
    boolean loaded = false;

    /**
     * delay is the time in milliseconds that run sleeps between frames.
     */
    int
        delay = 100,
        bgImageWidth,
        bgImageHeight;

    int borderWidth = 0;

    Color borderColor;

    boolean borderRaised = true;

    /**
     * Set by mouseMove and cleared by mouseExit; run does not scroll while it is true.
     */
    boolean hovering = false;

    String dataFile;

    /**
     * Scratch buffer that loadData reuses for each line.
     */
    String spacedLine = null;

    /**
     * Collects the encoded segments across all lines of one read; loadData empties it after
     * splitting.
     */
    String encodedText = "";

    /**
     * The words and encoded tags that paint lays out; it stays empty until the first read
     * succeeds.
     */
    String segments[] = new String[0];

    boolean openTag = false;

    /**
     * Each encoded tag segment has one of these as its second character, after the '^', and paint
     * dispatches on it.
     */
    char
        linkCode = '1',
        colorCode = '2',
        fontCode = '3',
        alignCode = '4',
        breakCode = '5',
        pauseCode = '6',
        imageCode = '7',
        effectCode = '8';

    /**
     * Added to every y coordinate when drawing. It starts at bottomMargin so the text enters from
     * the bottom, and run lowers it by scrollStep each frame.
     */
    int scrollOffset = 0;

    /**
     * imageNames holds inline image names in tag order, and imageVector the loaded images at the
     * same indexes. linkUrls and linkTargets run in parallel, indexed by the number in a link tag.
     * hitLinks and hitRects also run in parallel and are rebuilt on each paint.
     */
    Vector
        imageNames,
        imageVector,
        linkUrls,
        linkTargets,
        hitLinks,
        hitRects;

    Image imageArray[];

    /**
     * currentLink is the link that paint is laying out, or -1. activeLink is the link under the
     * pointer or the one just clicked, or -1.
     */
    int
        currentLink = -1,
        activeLink = -1;
    int scrollStep = 1;

    String fontFace = "Helvetica";
    int
        fontSize = 11,
        fontStyle = Font.PLAIN;

    /**
     * With mode 1, a "Loading" message is drawn while each image loads.
     */
    int loadingMode = 1;

    /**
     * lastLoadTime is set at the end of each loadData and compared with currentTime in run.
     */
    long
        lastLoadTime,
        currentTime;
    /**
     * In milliseconds. A positive value reloads from run after that much time has passed, a
     * negative one reloads when the text leaves the top, and zero never reloads.
     */
    int refreshInterval = 30000;

    /**
     * Recomputed from the font size in paint.
     */
    int wordSpacing = 3;

    /**
     * init replaces negative margin parameters with defaults.
     */
    int leftMargin = 0;
    int rightMargin = 0;
    int topMargin = 0;
    int bottomMargin = 0;

    /**
     * True while paint sleeps for a pause tag, so that run does not scroll during the pause.
     */
    boolean pausing = false;

    /**
     * When positive, paint shows the registration screen in place of the text, and a click opens
     * the registration page.
     */
    int remainingSeconds = 0;

    /**
     * registered is set by checkRegistration. registerClicked is set by a click during the
     * countdown and stops run from opening the page by itself.
     */
    boolean registered = false;
    boolean registerClicked = false;

    /**
     * Every numeric parameter passes through Integer.parseInt, so a missing or non-numeric value
     * throws NumberFormatException and init fails.
     */
    public final void init() {

        super.init();

        width = this.size().width;
        height = this.size().height;

        // registered is decided here, before the thread starts, so run and paint already see its
        // final value.
        checkRegistration();

        loadingMode = Integer.parseInt(getParameter("loading"));

        leftMargin = Integer.parseInt(getParameter("leftmargin"));
        // A negative margin selects a default: left 5, right width - 6, top 0, bottom height - 1.
        // For a width of 200, a negative rightmargin becomes 194.
        if (leftMargin < 0)
            leftMargin = 5;

        rightMargin = Integer.parseInt(getParameter("rightmargin"));
        if (rightMargin < 0)
            rightMargin = width - 6;

        topMargin = Integer.parseInt(getParameter("topmargin"));
        if (topMargin < 0)
            topMargin = 0;

        bottomMargin = Integer.parseInt(getParameter("bottommargin"));
        if (bottomMargin < 0)
            bottomMargin = height - 1;

        fontFace = getParameter("fontface");

        // The parameter uses 1 for bold, 2 for italic and 3 for both; any other number gives
        // plain.
        fontStyle = Integer.parseInt(getParameter("fontstyle"));

        if (fontStyle == 1) {
            fontStyle = Font.BOLD;
        } else if (fontStyle == 2) {
            fontStyle = Font.ITALIC;
        } else if (fontStyle == 3) {
            fontStyle = Font.BOLD + Font.ITALIC;
        } else {
            fontStyle = Font.PLAIN;
        }

        fontSize = Integer.parseInt(getParameter("fontsize"));

        int[] values;

        // Color parameters are three space-separated integers "r g b"; with fewer than three, the
        // indexing throws ArrayIndexOutOfBoundsException.
        values = parseIntList(getParameter("bgcolor"));
        bgRed = values[0];
        bgGreen = values[1];
        bgBlue = values[2];

        values = parseIntList(getParameter("fgcolor"));
        fgRed = values[0];
        fgGreen = values[1];
        fgBlue = values[2];

        bgColor = new Color(bgRed, bgGreen, bgBlue);

        values = parseIntList(getParameter("highcolor"));
        highColor = new Color(values[0], values[1], values[2]);

        bgImageName = getParameter("bgimage");
        frameImageName = getParameter("frameimage");

        delay = Integer.parseInt(getParameter("delay"));

        scrollStep = Integer.parseInt(getParameter("step"));

        String[] borderFields;

        // The border parameter has three '|' fields: width, color as "r g b", and style. For
        // example, "2|0 0 0|out" gives two raised rectangles; a style not beginning with OUT draws
        // them sunken.
        borderFields = split(
                getParameter("border"), "|");

        values = parseIntList(borderFields[0]);
        borderWidth = values[0];

        values = parseIntList(borderFields[1]);
        borderColor = new Color(values[0], values[1], values[2]);

        if (borderFields[2].trim().toUpperCase().startsWith("OUT"))
            borderRaised = true;
        else
            borderRaised = false;

        refreshInterval = Integer.parseInt(getParameter("refresh"));

        dataFile = getParameter("file");

        imageNames = new Vector();
        imageVector = new Vector();
        linkUrls = new Vector();
        linkTargets = new Vector();
        hitLinks = new Vector();
        hitRects = new Vector();

        // The vectors must exist before this call, because loadData clears and fills them.
        loadData(dataFile);

        // Starts the text just below the visible area.
        scrollOffset = bottomMargin;

        resize(width, height);

        // Created after resize so the buffer matches the final size; paint relies on both fields.
        offscreenImage = createImage(width, height);
        offscreenGraphics = offscreenImage.getGraphics();

    }// end init (public final void init() )


    // Reads the data file and encodes its tags into space-separated segments
    // of the form "^<code>_<args>" (opening tag) or "^<code>^" (closing tag).
    final void loadData(String dataFile) {

        // Clears the lists that the new text's tag indexes point into. imageVector is left for
        // loadImages, which first takes the old images out of the tracker.
        imageNames.removeAllElements();
        linkUrls.removeAllElements();
        linkTargets.removeAllElements();
        hitLinks.removeAllElements();
        hitRects.removeAllElements();

        java.io.DataInputStream dis = null;

        showStatus("Reading ScrollUp data file " + dataFile + "...");

        try {

            // The file name is resolved relative to the page that holds the applet.
            java.net.URL url = new java.net.URL(getDocumentBase(), dataFile);

            dis = new java.io.DataInputStream(url.openStream());

        } catch (Exception e) {

            // If the file cannot be opened, stop ends any running animation thread; segments and
            // lastLoadTime keep their old values.
            showStatus("[Error]: Exception: " + e);

            stop();

            return;

        }

        try {

            String line;
            // Reads one line at a time until readLine returns null at end of stream.
            line = dis.readLine();

            while (line != null) {

                int copyStart = 0;
                int escapeStart;

                // replace "<u_NNN>" escapes with the character of code NNN
                if ((escapeStart = line.indexOf("<u_", copyStart)) > -1) {

                    String newline = "";
                    String digits = "";

                    // Each pass copies the text before an escape, skips "<u_", collects the
                    // digits, appends the character with that code, and skips the one character
                    // after the digits. For example, "a<u_65>b" gives "a", then the character with
                    // code 65, then "b".
                    while (true) {

                        if (escapeStart == -1 || escapeStart >= line.length()) {
                            break;
                        }

                        // An escape at position 0 has nothing in front of it to copy.
                        if (escapeStart > 0) {
                            newline += line.substring(copyStart, escapeStart);
                        }

                        escapeStart += 3;

                        // Digits are collected until the first non-digit, which is expected to be
                        // the closing '>'.
                        while (true) {
                            if (line.charAt(escapeStart) < '0' || line.charAt(escapeStart) > '9') {
                                break;
                            }

                            digits += line.charAt(escapeStart);
                            escapeStart++;
                        }

                        int charCode = Integer.parseInt(digits);

                        newline += (char) charCode;
                        // Skips the terminator, so copying resumes right after the escape.
                        escapeStart++;
                        copyStart = escapeStart;
                        digits = "";
                        escapeStart = line.indexOf("<u_", copyStart);
                    }

                    // The loop also stops if escapeStart runs past the line end; only in the -1
                    // case is the rest of the line appended.
                    if (escapeStart == -1) {
                        newline += line.substring(copyStart);
                    }

                    line = newline;

                }

                line.trim();

                // Puts spaces around every tag, so that splitting on spaces gives each tag its own
                // token. For example, "Hi<break>there" becomes "Hi <break> there".
                spacedLine = "";

                for (int n = 0; n < line.length(); n++) {

                    if (line.charAt(n) == '<') {
                        spacedLine += " <";
                    } else if (line.charAt(n) == '>') {
                        spacedLine += "> ";
                    } else {
                        spacedLine += line.charAt(n);
                    }

                }// next (for (int n = 0; n < line.length(); n++))

                spacedLine.trim();

                // split drops empty tokens, so runs of spaces add nothing and a blank line gives
                // no tokens.
                String toks[] = split(spacedLine, " ");

                for (int n = 0; n < toks.length; n++) {

                    // An opening tag loses "<" and ">", and a closing tag loses "</" and ">". For
                    // example, "<color_255_0_0>" becomes "color_255_0_0". The keyword is matched
                    // with indexOf on the upper-cased first word, so it may appear anywhere inside
                    // that word.
                    if (toks[n].charAt(0) == '<') {

                        if (toks[n].charAt(1) != '/') {
                            openTag = true;
                            toks[n] = toks[n].substring(1, 1 + toks[n].length() - 2);
                        } else {
                            openTag = false;
                            toks[n] = toks[n].substring(2, 2 + toks[n].length() - 3);
                        }

                        toks[n] = toks[n].trim();

                        String tagTokens[] = split(toks[n], "_");
                        tagTokens[0] = tagTokens[0].toUpperCase();

                        if (tagTokens[0].indexOf("LINK") >= 0) {

                            if (!openTag) {
                                encodedText += "^" + linkCode + "^";
                            } else {

                                // The words between the first and the last are joined back with
                                // "_", so URLs that contain underscores survive. The last word is
                                // the target. For example, "<link_a_b.html_self>" gives the URL
                                // "a_b.html" and the target "self".
                                String link = tagTokens[1];

                                for (int k = 2; k < tagTokens.length - 1; k++) {
                                    link += "_" + tagTokens[k];
                                }
                                linkUrls.addElement(link);
                                linkTargets.addElement(tagTokens[tagTokens.length - 1]);

                                // The encoded tag carries this link's index into linkUrls and
                                // linkTargets, not the URL itself.
                                encodedText += "^" + linkCode + "_" + (linkUrls.size() - 1);

                            }// endif (!openTag)

                        }// if (tagTokens[0].indexOf("LINK") >= 0)

                        else if (tagTokens[0].indexOf("COLOR") >= 0) {

                            if (!openTag) {
                                encodedText += "^" + colorCode + "^";
                            } else {
                                // The three components are passed through unchanged; paint parses
                                // them as integers.
                                encodedText += "^" + colorCode + "_" + tagTokens[1] + "_"
                                        + tagTokens[2] + "_" + tagTokens[3];
                            }

                        }// else if (tagTokens[0].indexOf("COLOR") >= 0)

                        else if (tagTokens[0].indexOf("FONT") >= 0) {

                            if (!openTag) {
                                encodedText += "^" + fontCode + "^";
                            } else {
                                // Style words map to Font constants. The encoded form is
                                // "^3_<face>_<style>_<size>".
                                tagTokens[2] = tagTokens[2].toUpperCase();
                                encodedText += "^" + fontCode + "_" + tagTokens[1] + "_";
                                if (tagTokens[2].equals("PLAIN")) {
                                    encodedText += String.valueOf(Font.PLAIN);
                                } else if (tagTokens[2].equals("BOLD")) {
                                    encodedText += String.valueOf(Font.BOLD);
                                } else if (tagTokens[2].equals("ITALIC")) {
                                    encodedText += String.valueOf(Font.ITALIC);
                                } else if (tagTokens[2].equals("BOLDITALIC")) {
                                    encodedText += String.valueOf(Font.BOLD + Font.ITALIC);
                                }
                                encodedText += "_" + tagTokens[3];
                            }

                        }// else if (tagTokens[0].indexOf("FONT") >= 0)

                        else if (tagTokens[0].indexOf("ALIGN") >= 0) {

                            if (!openTag) {
                                encodedText += "^" + alignCode + "^";
                            } else {
                                // Alignment words map to 0 for left, 1 for right and 2 for center.
                                // Any other word adds no segment, because only the trailing space
                                // is appended.
                                tagTokens[1] = tagTokens[1].toUpperCase();
                                if (tagTokens[1].equals("LEFT")) {
                                    encodedText += "^" + alignCode + "_0";
                                } else if (tagTokens[1].equals("RIGHT")) {
                                    encodedText += "^" + alignCode + "_1";
                                } else if (tagTokens[1].equals("CENTER")) {
                                    encodedText += "^" + alignCode + "_2";
                                }
                            }

                        }// else if (tagTokens[0].indexOf("ALIGN") >= 0)

                        else if (tagTokens[0].indexOf("BREAK") >= 0) {
                            // Break, pause and image have no closing form; their tags are encoded
                            // the same way whether written as opening or closing.
                            encodedText += "^" + breakCode;
                        }// else if (tagTokens[0].indexOf("BREAK") >= 0)

                        else if (tagTokens[0].indexOf("PAUSE") >= 0) {
                            // paint uses this argument as a sleep time in milliseconds.
                            encodedText += "^" + pauseCode + "_" + tagTokens[1];
                        }// else if (tagTokens[0].indexOf("PAUSE") >= 0)

                        else if (tagTokens[0].indexOf("IMAGE") >= 0) {
                            // The encoded tag carries the image's index, which loadImages keeps as
                            // the same position in imageVector.
                            imageNames.addElement(tagTokens[1]);
                            encodedText += "^" + imageCode + "_" + (imageNames.size() - 1);
                        }// else if (tagTokens[0].indexOf("IMAGE") >= 0)

                        else if (tagTokens[0].indexOf("EFFECT") >= 0) {

                            if (!openTag) {
                                encodedText += "^" + effectCode + "^";
                            } else {
                                // Shadow becomes 1 and outline becomes 2, followed by the effect
                                // color's three components.
                                tagTokens[1] = tagTokens[1].toUpperCase();
                                if (tagTokens[1].equals("SHADOW")) {
                                    encodedText += "^" + effectCode + "_1";
                                } else if (tagTokens[1].equals("OUTLINE")) {
                                    encodedText += "^" + effectCode + "_2";
                                }

                                encodedText += "_" + tagTokens[2] + "_" + tagTokens[3]
                                        + "_" + tagTokens[4];

                            }// endif (!openTag)

                        }// else if (tagTokens[0].indexOf("EFFECT") >= 0)

                        // Keeps this tag's segment apart from the next one.
                        encodedText += " ";

                    }// if (toks[n].charAt(0) == '<')
                    else {
                        encodedText += toks[n] + " ";
                    }

                }// next (for (int n = 0; n < toks.length; n++))

                line = dis.readLine();

            }// wend (while (line != null))

            encodedText.trim();

            // Splitting happens only after every line has been read, so paint keeps drawing the
            // old segments until this single assignment replaces them.
            segments = split(encodedText, " ");

            // Emptied so that the next reload starts from nothing.
            encodedText = "";

        } catch (EOFException eofex) {

            showStatus("[Error]: Exception: " + eofex);

        } catch (IOException ioex) {

            showStatus("[Error]: Exception: " + ioex);

        } finally {

            // The stream is closed even when reading throws.
            try {
                dis.close();
            } catch (IOException e) {
            }

        }



        showStatus("'" + dataFile + "'" + "  file reading done");

        // This is set even when reading failed after the file opened, so a timed refresh waits a
        // full interval before retrying. On a failed read, segments keeps its previous contents.
        lastLoadTime = System.currentTimeMillis();

    }// end loadData(String dataFile)


    /**
     * Loads each inline image named in the data file, in order, and blocks on each through the
     * tracker. It returns early when no image was named, leaving imageVector as it was. It needs
     * the tracker that run creates, and it runs after loadData has filled imageNames.
     */
    final void loadImages() {

        if (imageNames.size() < 1) {
            return;
        }

        // The loading messages are drawn straight to the screen, not through the offscreen buffer.
        Graphics loadingGraphics = this.getGraphics();

        // The old images leave the tracker, so that reloads don't pile them up there.
        for (int n = 0; n < imageVector.size(); n++) {
            tracker.removeImage((Image) imageVector.elementAt(n));
        }

        imageVector.removeAllElements();

        imageArray = new Image[imageNames.size()];

        for (int n = 0; n < imageNames.size(); n++) {

            if (loadingMode == 1) {
                loadingGraphics.setColor(Color.white);
                loadingGraphics.fillRect(0, 0, width, height);
                loadingGraphics.setColor(Color.black);
                loadingGraphics.drawString("Loading \""
                        + imageNames.elementAt(n) + "\"...", 5, 30);
            }

            imageArray[n] = getImage(getDocumentBase(), (String) imageNames.elementAt(n));
            // These IDs overlap those of the background and frame images. Those are already
            // complete, so waiting on an ID still waits for this image.
            tracker.addImage(imageArray[n], n);
            waitForImage(n);
            imageVector.addElement(imageArray[n]);

        }// next (for (int n = 0; n < imageNames.size(); n++))

    }// end loadImages()


    /**
     * Any character in delim separates tokens, and empty tokens are dropped. For example, "a__b"
     * split on "_" gives two tokens, and an empty string gives an empty array.
     */
    final String[] split(String text, String delim) {

        java.util.StringTokenizer st = new java.util.StringTokenizer(text, delim);

        String str[] = new String[st.countTokens()];

        for (int n = 0; n < str.length; n++) {
            str[n] = st.nextToken();
        }

        return str;

    }// end split(String text, String delim)


    /**
     * Parses space-separated integers; a token that is not an integer throws
     * NumberFormatException.
     */
    final int[] parseIntList(String text) {

        java.util.StringTokenizer st = new java.util.StringTokenizer(text, " ");

        int values[] = new int[st.countTokens()];

        for (int n = 0; n < values.length; n++) {
            values[n] = Integer.parseInt(st.nextToken());
        }

        return values;

    }// end parseIntList(String text)


    /**
     * Creates a thread only if none exists, so a repeated start while the animation runs does
     * nothing.
     */
    public final void start() {

        if (thread == null) {

            thread = new Thread(this);

            thread.start();

        }

    }// end start()


    /**
     * The interrupt wakes the thread from its sleep. Clearing the field makes run's loop condition
     * fail, so the thread leaves after its current pass.
     */
    public final void stop() {

        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }

        thread = null;

    }// end stop()


    /**
     * Images load only on the first run. loaded stays true across stop and start, so a restart
     * goes straight to the animation.
     */
    public final void run() {

        if (!loaded) {

            tracker = new MediaTracker(this);

            Graphics loadingGraphics = this.getGraphics();

            // The background image loads under tracker ID 0 before the frame image.
            if (!bgImageName.trim().toUpperCase().startsWith("NONE")) {

                if (loadingMode == 1) {

                    loadingGraphics.setColor(Color.white);
                    loadingGraphics.fillRect(0, 0, width, height);
                    loadingGraphics.setColor(Color.black);
                    loadingGraphics.drawString("Loading \"" + bgImageName + "\"...", 5, 30);

                }

                bgImage = getImage(getDocumentBase(), bgImageName);
                tracker.addImage(bgImage, 0);
                waitForImage(0);
                // The sizes are read after waiting, so a loaded image reports real values here.
                bgImageWidth = bgImage.getWidth(this);
                bgImageHeight = bgImage.getHeight(this);
                // A background image that failed to load has no size, so none is tiled.
                if (bgImageWidth < 1 || bgImageHeight < 1) {
                    bgImage = null;
                }
            }

            if (!frameImageName.trim().toUpperCase().startsWith("NONE")) {

                if (loadingMode == 1) {

                    loadingGraphics.setColor(Color.white);
                    loadingGraphics.fillRect(0, 0, width, height);
                    loadingGraphics.setColor(Color.black);
                    loadingGraphics.drawString("Loading \"" + frameImageName + "\"...", 5, 30);

                }

                frameImage = getImage(getDocumentBase(), frameImageName);
                tracker.addImage(frameImage, 1);
                waitForImage(1);
                frameImage.getWidth(this);
                frameImage.getHeight(this);

            }

            // Inline images load last; only after this does loaded let paint draw.
            loadImages();

            loaded = true;

        }// endif (!loaded)

        System.gc();

        int loopCount = 0;

        // One screen Graphics is obtained and reused for every frame.
        Graphics graphics = this.getGraphics();

        while (Thread.currentThread() == thread) {

            // Asks for a collection about once every thousand frames.
            if (loopCount++ > 1000) {
                loopCount = 0;
                System.gc();
            }

            // Painting happens on this thread rather than through repaint, so a pause tag's sleep
            // inside paint holds up the loop.
            paint(graphics);

            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }

            // Scrolling stops while the pointer is over the applet or a pause is running.
            if (!hovering) {
                if (!pausing)
                    scrollOffset -= scrollStep;
            }

            // When unregistered, a countdown runs during the first 20 seconds of every tenth
            // minute. At second 15, for example, remainingSeconds is 5. Once it drops below 3 with
            // no click, the registration page is opened on each frame.
            if (!registered) {
                Date d = new Date();
                if (d.getMinutes() % 10 == 0 && d.getSeconds() <= 20) {
                    remainingSeconds = 20 - d.getSeconds();
                    if (remainingSeconds < 3 && !registerClicked) {
                        try {
                            URL u = new URL(getDocumentBase(), "http://www.vendor.example/cgi-bin/unregistered.cgi?p=ScrollUp");
                            getAppletContext().showDocument(u);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    remainingSeconds = 0;
                }
            }


            // Timed refresh: the file and images are reloaded once more than refreshInterval
            // milliseconds have passed since the last load.
            currentTime = System.currentTimeMillis();
            if (currentTime - lastLoadTime > refreshInterval) {
                if (refreshInterval > 0) {
                    loadData(dataFile);
                    loadImages();
                }
            }

        }// wend (while (Thread.currentThread() == thread))

    }// end run()


    /**
     * Skips the default background clear before painting. paint covers the whole area itself, so
     * the clear would only cause flicker.
     */
    public final void update(Graphics g) {

        paint(g);

    }// end update(Graphics g)


    // Reverses a base-36 shift of each character by the matching key character.
    private String keyedTransform(String sin, String key) {

        // For each input character, j is the value whose shift by the current key character's
        // base-36 value gives that character, and j is emitted as a base-36 digit. The key repeats
        // cyclically.
        int keyIndex = 0;
        int keyval = 0;
        int currentval = 0;
        String transformed = "";
        int len = key.length();
        char achar = 0;
        char schar = 0;
        char ch;

        int i = 0;

        sin = sin.toUpperCase();

        key = key.toUpperCase();

        while (i < sin.length()) {

            ch = key.charAt(keyIndex);

            if (ch >= '0' && ch <= '9')
                keyval = ch - '0';
            else if (ch >= 'A' && ch <= 'Z')
                keyval = ch - 'A' + 10;
            int j = 0;

            schar = sin.charAt(i);

            // Example: key character 'S' has value 28. For input '5', j = 13, because (13 + 28) %
            // 36 = 5, so 'D' is emitted.
            while (true) {

                currentval = (j + keyval) % 36;

                if (currentval < 10)
                    achar = (char) (currentval + '0');
                else
                    achar = (char) (currentval - 10 + 'A');

                if (schar == achar) {
                    break;
                }

                j++;

            }// wend (while (true))

            if (j < 10)
                transformed += "" + j;
            else
                transformed += (char) (j - 10 + 'A');

            // Moves to the next key character, wrapping at the key's length.
            keyIndex = (keyIndex + 1) % len;

            i++;

        }// wend (while (i < sin.length()))

        return transformed;

    }


    // Sums the base-36 values of the last cnt alphanumeric characters.
    private int checksum(String s, int cnt) {

        int total = 0;
        int index = 0;
        int count = 0;

        // Scans from the end and skips any character that is not an uppercase letter or a digit,
        // which is why callers pass upper-cased text. For example, "AB.C" with cnt 2 gives C (12)
        // + B (11) = 23.
        index = s.length() - 1;

        while (index >= 0) {

            if (s.charAt(index) >= 'A' && s.charAt(index) <= 'Z') {
                total += s.charAt(index) - 'A' + 10;
                count++;
            } else if (s.charAt(index) >= '0' && s.charAt(index) <= '9') {
                total += s.charAt(index) - '0';
                count++;
            }

            if (count >= cnt)
                return total;

            index--;

        }

        return total;

    }


    /**
     * Sets registered when one of three checks passes: an exact match against dummyregstr, a
     * checksum of the host's last 12 alphanumeric characters equal to a fixed value, or a
     * 20-character code that passes a check tied to the host.
     */
    private void checkRegistration() {

        boolean verified = false;

        String dummyregstr = "";

        String regstr = getParameter("regcode").trim();

        // Upper-cased because checksum counts only uppercase letters and digits.
        String thesite = getDocumentBase().getHost().toUpperCase();

        if (dummyregstr.length() > 5 &&
                0 == dummyregstr.compareTo(regstr)) {
            verified = true;
        } else if (230 == checksum(thesite, 12)) {
            verified = true;
        } else {

            if (regstr.length() == 20) {

                // After the transform, the code is read as decimal fields at fixed positions: two
                // digits for the count of host characters to sum, then fields of 3, 2, 3 and 6
                // digits, and a 4-digit check value.
                regstr = keyedTransform(regstr, "ScrollUp");

                int proglen = 0;
                int crc = 0;

                proglen = new Integer(regstr.substring(0, 2)).intValue();
                int val1 = new Integer(regstr.substring(2, 5)).intValue();
                int val2 = new Integer(regstr.substring(5, 7)).intValue();
                int val3 = new Integer(regstr.substring(7, 10)).intValue();
                int val4 = new Integer(regstr.substring(10, 16)).intValue();
                int crctest = new Integer(regstr.substring(16, 20)).intValue();

                if (thesite.length() > 0) {
                    crc = checksum(thesite, proglen);
                } else {
                    crctest = 4444;
                }

                // The third field must be 128, and the check field must equal (128 * crc + 4444) %
                // 10000. For example, crc 30 gives (3840 + 4444) % 10000 = 8284.
                if (128 == val3 &&
                        crctest == (val3 * crc + 4444) % 10000) {

                    verified = true;

                }

            }

        }

        if (verified) {
            registered = true;
        }

        // Prints the host and the transformed code to standard output.
        System.out.println("proginfo: " + thesite + " " + regstr);

    }


    /**
     * Builds each frame in the offscreen buffer, then copies it to the screen.
     */
    public final void paint(Graphics appletGraphics) {

        if (!loaded) {
            return;
        }

        // The countdown screen replaces the text entirely and returns early, which also skips the
        // end-of-text check below.
        if (remainingSeconds > 0) {

            offscreenGraphics.setColor(Color.black);
            offscreenGraphics.fillRect(0, 0, width, height);

            offscreenGraphics.setColor(Color.white);

            String regstr[] = {"\"ScrollUp\"", "by",
                               "www.vendor.example", "Click to register: " + remainingSeconds};
            // Lines start 30 pixels above the middle. The gap is 16 after the title, 20 after the
            // third line (which also switches the color to yellow), and 13 otherwise.
            int py = height / 2 - 30;

            for (int i = 0; i < regstr.length; i++) {

                if (i == 0)
                    offscreenGraphics.setFont(
                            new Font("Helvetica", Font.BOLD, 14));
                else
                    offscreenGraphics.setFont(
                            new Font("Helvetica", Font.BOLD, 11));

                // Centers each line: (width - text width) / 2.
                int rx = (width - offscreenGraphics.getFontMetrics().
                          stringWidth(regstr[i])) / 2;

                offscreenGraphics.drawString(regstr[i], rx, py);

                if (i == 0)
                    py += 16;
                else if (i == 2) {
                    offscreenGraphics.setColor(Color.yellow);
                    py += 20;
                } else
                    py += 13;
            }


            appletGraphics.drawImage(offscreenImage,
                                     0, 0, this);

            return;

        }// endif (remainingSeconds > 0)

        offscreenGraphics.setColor(bgColor);
        offscreenGraphics.fillRect(0, 0, width, height);

        if (bgImage != null) {

            // Tiles from the origin in steps of the image size; bgImage is non-null only with
            // positive sizes, so the steps are never zero.
            for (int y = 0; y < height - 1; y += bgImageHeight) {
                for (int x = 0; x < width - 1; x += bgImageWidth) {
                    offscreenGraphics.drawImage(bgImage, x, y, this);
                }
            }

        } else {
            offscreenGraphics.setColor(bgColor);
            offscreenGraphics.fillRect(0, 0, width, height);
        }

        // Two Font objects are made; originalFont is the one a closing font tag restores.
        Font currentFont = new Font(fontFace, fontStyle, fontSize);
        Font originalFont = new Font(fontFace, fontStyle, fontSize);

        offscreenGraphics.setFont(currentFont);

        // fontHeight - fontDescent is used throughout as the distance from one line's baseline to
        // the next.
        int fontHeight = offscreenGraphics.getFontMetrics().getHeight();
        int fontDescent = offscreenGraphics.getFontMetrics().getDescent();

        // py is the baseline in text coordinates; scrollOffset is added only when drawing.
        int py = topMargin;
        int px = leftMargin;

        int red = fgRed;
        int green = fgGreen;
        int blue = fgBlue;
        int ered = 0;
        int egreen = 0;
        int eblue = 0;

        int effectType = 0;

        boolean linkActive = false;

        // The hit lists are rebuilt every frame, so only links drawn in this frame are clickable.
        currentLink = -1;

        hitLinks.removeAllElements();
        hitRects.removeAllElements();

        int i = 0;

        // For example, size 11 gives a word spacing of 3, size 14 gives 6, and 10 or less gives 2.
        if (fontSize > 10)
            wordSpacing = fontSize - 8;
        else
            wordSpacing = 2;

        while (i < segments.length) {

            if (segments[i].charAt(0) == '^') {

                // A break starts a new line at the left margin.
                if (segments[i].charAt(1) == breakCode) {

                    py += (fontHeight - fontDescent);
                    px = leftMargin;

                } else if (segments[i].charAt(1) == this.fontCode) {

                    if (segments[i].charAt(segments[i].length() - 1) == '^') {

                        currentFont = originalFont;
                        if (fontSize > 10)
                            wordSpacing = fontSize - 8;
                        else
                            wordSpacing = 2;

                    } else {

                        String tokens[] = split(segments[i], "_");

                        // This local variable shadows the fontSize field, which keeps the default
                        // size.
                        int fontSize = Integer.parseInt(tokens[3]);

                        currentFont = new Font(tokens[1], Integer.parseInt(tokens[2]),
                                               fontSize);
                        offscreenGraphics.setFont(currentFont);
                        if (fontSize > 10)
                            wordSpacing = fontSize - 8;
                        else
                            wordSpacing = 2;
                        // Moves the baseline down by the difference in line step between the new
                        // and old fonts. For example, an old step of 11 and a new step of 15 add
                        // 4. fontHeight and fontDescent keep the old values until the next word
                        // updates them.
                        py += (offscreenGraphics.getFontMetrics().getHeight() -
                               offscreenGraphics.getFontMetrics().getDescent() -
                               (fontHeight - fontDescent));

                    }// endif (segments[i].charAt(segments[i].length() - 1) == '^')

                }// else if (segments[i].charAt(1) == this.fontCode)

                else if (segments[i].charAt(1) == this.colorCode) {

                    // A closing color tag goes back to the default foreground; an opening one sets
                    // the given components.
                    if (segments[i].charAt(segments[i].length() - 1) == '^') {

                        red = fgRed;
                        green = fgGreen;
                        blue = fgBlue;

                    } else {

                        String tokens[] = split(segments[i], "_");

                        red = Integer.parseInt(tokens[1]);
                        green = Integer.parseInt(tokens[2]);
                        blue = Integer.parseInt(tokens[3]);

                    }

                }// else if (segments[i].charAt(1) == this.colorCode)

                else if (segments[i].charAt(1) == this.alignCode) {

                    // Closing an alignment always starts a fresh line at the left margin.
                    if (segments[i].charAt(segments[i].length() - 1) == '^') {
                        px = leftMargin;
                        py += (fontHeight - fontDescent);
                    } else {

                        // Opening an alignment always starts a new line first.
                        py += (fontHeight - fontDescent);

                        String tokens[] = split(segments[i], "_");
                        int align = Integer.parseInt(tokens[1]);

                        if (align == 0) {
                            px = leftMargin;
                        } else {

                            // width of the segments up to the closing align tag
                            int alignedWidth = 0;
                            // The scan stops at the closing align tag or at the end of the
                            // segments.
                            String alignEnd = "^" + alignCode + "^", imageStart = "^" + imageCode;
                            for (int k = i + 1; k < segments.length && !segments[k].equals(alignEnd); k++) {
                                if (segments[k].startsWith(imageStart)) {
                                    tokens = split(segments[k], "_");
                                    alignedWidth += ((Image) imageVector.elementAt(Integer.parseInt(tokens[1]))).
                                            getWidth(this) + 3;
                                } else if (segments[k].charAt(0) != '^')
                                    alignedWidth += offscreenGraphics.getFontMetrics().stringWidth(segments[k]) + 3;
                            }

                            // Content too wide for the applet falls back to the left margin.
                            if (alignedWidth + borderWidth >= width) {
                                px = leftMargin;
                            } else {

                                if (align == 1) {
                                    // For example, rightMargin 194, alignedWidth 100 and
                                    // borderWidth 2 give px = 194 - 100 - 2 - 3 = 89.
                                    px = (rightMargin - alignedWidth - borderWidth) - 3;
                                } else if (align == 2) {
                                    // For example, leftMargin 5, rightMargin 194 and alignedWidth
                                    // 100 give px = (194 - 5 - 100) / 2 + 5 = 49.
                                    px = ((rightMargin - leftMargin - alignedWidth) / 2) + leftMargin;
                                }

                            }

                        }// endif (align == 0)

                    }// if (segments[i].charAt(segments[i].length() - 1) == '^')

                }// else if (segments[i].charAt(1) == this.alignCode)

                else if (segments[i].charAt(1) == this.effectCode) {

                    if (segments[i].charAt(segments[i].length() - 1) == '^') {
                        effectType = 0;
                    } else {

                        String tokens[] = split(segments[i], "_");
                        effectType = Integer.parseInt(tokens[1]);

                        ered = Integer.parseInt(tokens[2]);

                        egreen = Integer.parseInt(tokens[3]);

                        eblue = Integer.parseInt(tokens[4]);

                    }

                }

                else if (segments[i].charAt(1) == this.pauseCode) {

                    // Fires only on a frame where this line's screen baseline lies within
                    // scrollStep of one line step below the top. For example, with topMargin 0, a
                    // step of 11 and scrollStep 1, it fires when py + scrollOffset is 11.
                    if (py + scrollOffset <= topMargin + (fontHeight - fontDescent) &&
                        py + scrollOffset > topMargin + (fontHeight - fontDescent) - scrollStep) {

                        pausing = true;

                        String tokens[] = split(segments[i], "_");
                        int pausetime = Integer.parseInt(tokens[1]);
                        try {
                            Thread.sleep(pausetime);
                        } catch (InterruptedException e) {
                        }

                        pausing = false;

                    }

                }// else if (segments[i].charAt(1) == this.pauseCode)

                else if (segments[i].charAt(1) == this.imageCode) {

                    // The tag's number indexes imageVector.
                    String tokens[] = split(segments[i], "_");
                    int imageIndex = Integer.parseInt(tokens[1]);

                    int iw = -1, ih = -1;
                    // This polls until both sizes are known. It relies on loadImages having waited
                    // for every image through the tracker. An image that failed to load takes
                    // no room.
                    while (true) {

                        if (iw < 0 || ih < 0) {
                            iw = ((Image) imageVector.elementAt(imageIndex)).getWidth(this);
                            ih = ((Image) imageVector.elementAt(imageIndex)).getHeight(this);
                            if ((checkImage((Image) imageVector.elementAt(imageIndex), this)
                                    & (ERROR | ABORT)) != 0) {
                                iw = ih = 0;
                            }
                        } else {
                            break;
                        }

                    }// wend

                    // Drawn only when the image overlaps the visible band, or always when a frame
                    // image is set.
                    if (frameImage != null ||
                        (py - fontHeight + fontDescent * 2 + scrollOffset >= topMargin - ih &&
                         py - fontHeight + fontDescent * 2 + scrollOffset + ih <= bottomMargin + ih)) {

                        offscreenGraphics.drawImage((Image) imageVector.elementAt(imageIndex),
                                                    px, py - fontHeight + fontDescent * 2 + scrollOffset,
                                                    this);

                    }// endif (frameImage != null || ...

                    // Moves py by ih minus one line step, so the next break lands below the image.
                    // For example, ih 40 with a step of 11 adds 29, and the break then adds 11.
                    px += iw + wordSpacing;
                    py += ih - fontHeight + fontDescent;

                }// else if (segments[i].charAt(1) == this.imageCode)

                else if (segments[i].charAt(1) == this.linkCode) {

                    // currentLink is set only when the opening tag's line is within the margins;
                    // otherwise the link's words get no hit rectangles in this frame.
                    currentLink = -1;

                    if (segments[i].charAt(segments[i].length() - 1) == '^') {
                        linkActive = false;
                        currentLink = -1;
                    } else {

                        linkActive = true;

                        String tokens[] = split(segments[i], "_");

                        if (py + scrollOffset >= topMargin && py + scrollOffset < bottomMargin) {
                            currentLink = Integer.parseInt(tokens[1]);
                        }

                    }// endif (segments[i].charAt(segments[i].length() - 1) == '^')

                }// else if (segments[i].charAt(1) == this.linkCode)

            }// if (segments[i].charAt(0) == '^')

            else {

                // Wraps before a word that, with 5 pixels and the border added, would reach the
                // right margin.
                if (px + offscreenGraphics.getFontMetrics().stringWidth(segments[i]) + 5 + borderWidth >= rightMargin) {
                    px = leftMargin;
                    py += (fontHeight - fontDescent);
                }

                offscreenGraphics.setFont(currentFont);

                int sw = offscreenGraphics.getFontMetrics().stringWidth(segments[i]);

                // Picks up the current font's metrics, so later line steps use them.
                fontHeight = offscreenGraphics.getFontMetrics().getHeight();
                fontDescent = offscreenGraphics.getFontMetrics().getDescent();

                // Skips words outside the visible band, unless a frame image is set.
                if (frameImage != null ||
                    (py + scrollOffset >= topMargin - fontHeight &&
                     py + scrollOffset <= bottomMargin + fontHeight)) {

                    // Shadow draws the effect color offset by (1, 1). Outline draws it offset in
                    // four directions. The text itself is then drawn on top.
                    if (effectType == 1) {
                        offscreenGraphics.setColor(new Color(ered, egreen, eblue));
                        offscreenGraphics.drawString(segments[i], px + 1, py + 1 + scrollOffset);
                    } else if (effectType == 2) {
                        offscreenGraphics.setColor(new Color(ered, egreen, eblue));
                        offscreenGraphics.drawString(segments[i], px, py - 1 + scrollOffset);
                        offscreenGraphics.drawString(segments[i], px, py + 1 + scrollOffset);
                        offscreenGraphics.drawString(segments[i], px - 1, py + scrollOffset);
                        offscreenGraphics.drawString(segments[i], px + 1, py + scrollOffset);
                    }

                    offscreenGraphics.setColor(new Color(red, green, blue));

                    // Link words get a hit rectangle in screen coordinates and an underline, and
                    // are highlighted when they are the active link.
                    if (linkActive) {

                        if (currentLink > -1) {
                            hitLinks.addElement(new Integer(currentLink));
                            hitRects.addElement(new Rectangle(px - 1,
                                                              py + scrollOffset - fontHeight + fontDescent,
                                                              sw + 2, fontHeight));
                            if (currentLink == activeLink) {
                                offscreenGraphics.setColor(highColor);
                            }
                        }

                        // The underline extends half a word space past each side of the word.
                        offscreenGraphics.drawLine(px - wordSpacing / 2, py + scrollOffset + 1,
                                                   px + sw + wordSpacing / 2,
                                                   py + scrollOffset + 1);

                    }

                    offscreenGraphics.drawString(segments[i], px, py + scrollOffset);

                }

                px += sw + wordSpacing;

            }// endif (segments[i].charAt(0) == '^')

            i++;

        }// wend (while (i < segments.length))

        // Once the last baseline is a full line height above the top, the whole text has left, so
        // it restarts from the bottom. For example, with topMargin 0, fontHeight 14 and a final py
        // of 300, this happens at scrollOffset -314.
        if (py + scrollOffset <= topMargin - fontHeight) {

            scrollOffset = bottomMargin;

            // A negative refresh reloads at each wrap, on whichever thread is painting.
            if (refreshInterval < 0) {
                loadData(dataFile);
                loadImages();
            }

        }

        if (borderWidth != 0) {

            offscreenGraphics.setColor(borderColor);

            // Draws borderWidth nested 3D rectangles, each inset by one pixel.
            for (i = 0; i < borderWidth; i++)
                offscreenGraphics.draw3DRect(i, i, width - 1 - i * 2, height - 1 - i * 2, borderRaised);

        }

        // The frame image is drawn over the text and the border.
        if (frameImage != null)
            offscreenGraphics.drawImage(frameImage, 0, 0, this);

        // When unregistered and hovered, a notice appears at the bottom right, outlined in black
        // with a white center.
        if (!registered) {
            if (hovering) {
                offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
                String regstr = "ScrollUp (C) vendor.example 2006";
                int rx = width - offscreenGraphics.getFontMetrics().stringWidth(regstr) - 3 - borderWidth;
                int ry = height - borderWidth - 3;
                offscreenGraphics.setColor(Color.black);
                offscreenGraphics.drawString(regstr, rx, ry - 1);
                offscreenGraphics.drawString(regstr, rx, ry + 1);
                offscreenGraphics.drawString(regstr, rx - 1, ry);
                offscreenGraphics.drawString(regstr, rx + 1, ry);
                offscreenGraphics.setColor(Color.white);
                offscreenGraphics.drawString(regstr, rx, ry);
            }
        }

        appletGraphics.drawImage(offscreenImage, 0, 0, this);

    }// end paint(Graphics appletGraphics)


    /**
     * Clearing hovering lets scrolling resume; the repaint removes the hover notice.
     */
    public final boolean mouseExit(Event event, int x, int y) {
        if (!registered) {
            showStatus("ScrollUp (C) vendor.example 2006");
        } else {
            showStatus("");
        }
        hovering = false;
        repaint();
        return true;
    }


    /**
     * Setting hovering pauses scrolling. The first rectangle from the last paint that contains the
     * pointer becomes activeLink, and its URL shows in the status bar; the next paint highlights
     * it.
     */
    public final boolean mouseMove(Event event, int x, int y) {

        hovering = true;

        activeLink = -1;

        for (int i = 0; i < hitRects.size(); i++) {

            if (((Rectangle) hitRects.elementAt(i)).inside(x, y)) {
                activeLink = ((Integer) hitLinks.elementAt(i)).intValue();
                showStatus((String) linkUrls.elementAt(activeLink));
                break;
            }

        }// next (for (int i = 0; i < hitRects.size(); i++))

        if (activeLink < 0) {
            showStatus("");
        }

        return true;

    }// end mouseMove(Event event, int x, int y)


    public final boolean mouseDown(Event event, int x, int y) {

        // During the countdown, a click opens the registration page in a new window and stops run
        // from opening it by itself.
        if (remainingSeconds > 0) {
            try {
                URL u = new URL(getDocumentBase(), "http://www.vendor.example/cgi-bin/unregistered.cgi?p=ScrollUp");
                getAppletContext().showDocument(u, "_blank");
            } catch (Exception e) {
                e.printStackTrace();
            }
            registerClicked = true;
            return true;
        }

        activeLink = -1;

        // Uses the rectangles from the last paint, so only links visible in that frame respond.
        for (int i = 0; i < hitRects.size(); i++) {

            if (((Rectangle) hitRects.elementAt(i)).inside(x, y)) {
                activeLink = ((Integer) hitLinks.elementAt(i)).intValue();
                break;
            }

        }// next (for (int i = 0; i < hitRects.size(); i++))

        if (activeLink > -1) {

            try {

                showStatus("Connecting " + linkUrls.elementAt(activeLink) + "...");

                // The link is resolved against the page's address, so relative links work.
                URL url = new URL(getDocumentBase(), (String) linkUrls.elementAt(activeLink));

                String target = (String) linkTargets.elementAt(activeLink);

                // The names self, parent, top and blank, in any case, get a leading underscore, so
                // "blank" becomes "_blank". Other names are passed on as frame names.
                if (target.equalsIgnoreCase("self") ||
                        target.equalsIgnoreCase("parent") ||
                        target.equalsIgnoreCase("top") ||
                        target.equalsIgnoreCase("blank")) {

                    target = "_" + target;

                }

                getAppletContext().showDocument(url, target);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }// endif (activeLink > -1)

        else {
            showStatus("");
        }

        return true;

    }// end mouseDown(Event event, int x, int y)


    /**
     * Polls every 20 milliseconds until every image under this ID has finished, successfully or
     * not. Passing true to checkID also starts loading images that have not begun.
     */
    private void waitForImage(int id) {
        while (true) {

            if (tracker.checkID(id, true)) {
                break;
            }

            try {
                Thread.sleep(20);
            } catch (Exception e) {
            }

        }// wend (while (true))
    }// end waitForImage(int id)


}
