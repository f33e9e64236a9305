// Stand-in for the Nokia UI API (com.nokia.mid.ui), a device API no registry serves: draws through lcdui Graphics where that is a one-liner.
package com.nokia.mid.ui;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;
    int TYPE_INT_8888_ARGB = 8888;

    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);
}
