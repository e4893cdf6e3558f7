/*
 * Stand-in for the page-curl library's page (not served): holds a page's colour and front and
 * back textures for CurlView, the stand-in that draws them with a Canvas.
 */
package com.gt3.gtphotoalbums3d;

import android.graphics.Bitmap;

public class CurlPage {

    public static final int SIDE_FRONT = 1;
    public static final int SIDE_BACK = 2;

    int colorFront = 0xFFFFFFFF;
    int colorBack = 0xFFFFFFFF;
    Bitmap textureFront;
    Bitmap textureBack;

    public void setColor(int color, int side) {
        if (side == SIDE_FRONT) colorFront = color;
        else colorBack = color;
    }

    public void setTexture(Bitmap texture, int side) {
        if (side == SIDE_FRONT) textureFront = texture;
        else textureBack = texture;
    }
}
