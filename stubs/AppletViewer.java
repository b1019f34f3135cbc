/*
 * Stand-in for the browser or appletviewer that hosts an applet; no registry serves a host that
 * runs applets here. It reads an HTML page's <applet> tag (code, width, height) and its <param>s,
 * gives the applet its stub and context, shows it in a Frame and calls init and start. No browser
 * runs here, so showStatus and showDocument print what they are given on standard output.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {

    static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    static final Pattern ATTRIBUTE = Pattern.compile(
            "(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    URL page;

    Hashtable appletTag = new Hashtable();
    Hashtable params = new Hashtable();

    Applet instance;

    Frame frame;

    public AppletViewer(String path) throws Exception {

        File file = new File(path).getAbsoluteFile();
        page = file.toURI().toURL();

        Matcher tag = TAG.matcher(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
        while (tag.find()) {
            Hashtable attributes = tag.group(1).equalsIgnoreCase("applet") ? appletTag : new Hashtable();
            Matcher attribute = ATTRIBUTE.matcher(tag.group(2));
            while (attribute.find()) {
                String value = attribute.group(2) != null ? attribute.group(2)
                        : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
                attributes.put(attribute.group(1).toLowerCase(), value);
            }
            if (attributes.get("name") != null && attributes.get("value") != null)
                params.put(((String) attributes.get("name")).toLowerCase(), attributes.get("value"));
        }// wend (while (tag.find()))

    }// end AppletViewer(String path)


    public static void main(String[] args) throws Exception {
        new AppletViewer(args[0]).open();
    }// end main(String[] args)


    // Creates the page's applet, shows it at the page's size, then calls init and start.
    public final Applet open() throws Exception {

        String code = ((String) appletTag.get("code")).replaceAll("\\.class$", "");
        instance = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        instance.setStub(this);
        instance.setPreferredSize(new Dimension(Integer.parseInt((String) appletTag.get("width")),
                                                Integer.parseInt((String) appletTag.get("height"))));

        frame = new Frame(code) {
            public boolean handleEvent(Event event) {
                if (event.id == Event.WINDOW_DESTROY) {
                    close();
                    System.exit(0);
                }
                return super.handleEvent(event);
            }
        };
        frame.add(instance);
        frame.pack();
        frame.setVisible(true);

        instance.init();
        instance.start();

        return instance;

    }// end open()


    public final void close() {
        instance.stop();
        instance.destroy();
        frame.dispose();
    }// end close()


    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        return page;
    }

    public String getParameter(String name) {
        return (String) params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        instance.setPreferredSize(new Dimension(width, height));
        frame.pack();
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration getApplets() {
        return null;
    }

    public void showDocument(URL url) {
        System.out.println("document: " + url);
    }

    public void showDocument(URL url, String target) {
        System.out.println("document: " + url + " " + target);
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator getStreamKeys() {
        return null;
    }

}
