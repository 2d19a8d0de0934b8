import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's canvas: static screen metrics and drawing helpers. The GameScreen constructor sets
 * the screen size and the layout offsets.
 */
public abstract class ScreenCanvas extends Canvas {
    public static int screenWidth, screenHeight, pauseAreaHeight, layoutX, layoutY;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // ItemGrid measures with menuFont the text that paint() draws with smallFont, so both are
    // the same font.
    public static Font menuFont = smallFont;
    // Transforms for drawSprite: transMirror mirrors left to right, transFlip flips upside down and
    // transRot180 turns the image by 180 degrees.
    public static int transFlip = Sprite.TRANS_MIRROR_ROT180, transMirror = Sprite.TRANS_MIRROR, transRot180 = Sprite.TRANS_ROT180;

    /**
     * Full screen mode gives the game the whole display and sends the soft keys to keyPressed as
     * -6 and -7.
     */
    public ScreenCanvas() {
        setFullScreenMode(true);
    }

    public static void drawImage(Graphics g, Image img, int x, int y) {
        if (img != null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawSprite(Graphics g, Image img, int x, int y, int transform) {
        if (img != null) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills the rectangle with a translucent ARGB colour, in strips of as many rows as
     * GameScreen.screenBuffer holds. Each strip is drawn as an image rather than with drawRGB,
     * because MicroEmulator's drawRGB ignores alpha, clip and translation. The boolean is not used.
     */
    public static void fillTranslucent(Graphics g, int argb, int x, int y, int w, int h, boolean flag) {
        int[] buffer = GameScreen.screenBuffer;
        int rows = Math.min(buffer.length / w, h);
        for (int i = w * rows - 1; i >= 0; --i) {
            buffer[i] = argb;
        }
        for (int row = 0; row < h; row += rows) {
            drawImage(g, Image.createRGBImage(buffer, w, Math.min(rows, h - row), true), x, y + row);
        }
    }

    /**
     * Cuts a sheet into frames of frameW by frameH, row by row from the top left. A null sheet
     * gives null.
     */
    public static Image[] splitImage(Image img, int transform, int frameW, int frameH) {
        if (img == null) {
            return null;
        }
        int cols = img.getWidth() / frameW;
        Image[] frames = new Image[cols * (img.getHeight() / frameH)];
        for (int i = 0; i < frames.length; ++i) {
            frames[i] = Image.createImage(img, i % cols * frameW, i / cols * frameH, frameW, frameH, transform);
        }
        return frames;
    }

    /**
     * Draws text from a strip of glyphs glyphW wide in the order 0123456789/, with gap pixels
     * between them.
     */
    public static void drawDigits(Graphics g, Image strip, String text, int x, int y, int glyphW, int gap) {
        for (int i = 0; i < text.length(); ++i) {
            g.drawRegion(strip, "0123456789/".indexOf(text.charAt(i)) * glyphW, 0, glyphW, strip.getHeight(),
                    Sprite.TRANS_NONE, x + i * (glyphW + gap), y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
