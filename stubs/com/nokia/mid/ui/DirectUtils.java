package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A plain stand-in for the Nokia UI device API (com.nokia.mid.ui.DirectUtils), with only the
 * method the game calls. MIDP 2.0 mutable images are opaque, so the image is filled with the
 * colour and its alpha is lost.
 */
public class DirectUtils {
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // setColor ignores the alpha byte.
        g.setColor(argb);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
