/*
 * Заглушка ZBar (net.sourceforge.zbar): сборка ZBar для Android работает только через JNI,
 * здесь её заменяет этот пакет, который передаёт распознавание кадра com.google.zxing:core.
 * Из API есть только то, что вызывает BarCodeActivity.
 */
package net.sourceforge.zbar;

/** Параметры сканера */
public class Config {
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
