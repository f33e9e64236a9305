// Stand-in for the Nokia UI API (com.nokia.mid.ui), a device API no registry serves: draws through lcdui Graphics where that is a one-liner.
package com.nokia.mid.ui;

public interface DirectGraphics
{
    int TYPE_INT_8888_ARGB = 8888;

    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);
}
