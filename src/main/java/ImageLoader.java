/*
 * Loads an image resource by path and runs the garbage collector after each load. Any failure is
 * logged with the path and yields null, which callers must handle.
 */
import javax.microedition.lcdui.Image;

public final class ImageLoader {
    public static Image loadImage(String path) {

        try {
            Image image = Image.createImage(path);
            System.gc();
            return image;
        } catch (Throwable err) {
            System.out.println(new StringBuffer("== - === loadImage Error: ").append(path).toString());
            err.printStackTrace();
            return null;
        }

    }

    public static Image load(String path) {
        return loadImage(path);
    }
}
