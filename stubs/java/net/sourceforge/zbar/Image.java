/*
 * Заглушка ZBar (net.sourceforge.zbar): кадр для сканера, см. Config.java.
 */
package net.sourceforge.zbar;

/** Кадр камеры; формат "Y800" - один байт яркости на точку, строка за строкой */
public class Image {
    final int width;
    final int height;
    byte[] data;

    /**
     * The format argument is ignored here, unlike ZBar, which stores it.
     */
    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
