// Stand-in for the Nokia UI API (com.nokia.mid.ui), a device API no registry serves: draws through lcdui Graphics where that is a one-liner.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new GraphicsWrapper(g);
    }

    private static class GraphicsWrapper implements DirectGraphics
    {
        private final Graphics g;

        GraphicsWrapper(Graphics g)
        {
            this.g = g;
        }

        // Only unmanipulated 8888 ARGB pixels are drawn; flipped, rotated or other formats are skipped.
        public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                int width, int height, int manipulation, int format)
        {
            if (manipulation == 0 && format == TYPE_INT_8888_ARGB)
                g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
        }
    }
}
