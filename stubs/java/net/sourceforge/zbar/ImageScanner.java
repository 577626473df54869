/*
 * Заглушка ZBar (net.sourceforge.zbar): сканер кадра, распознавание передано
 * com.google.zxing:core, см. Config.java.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

public class ImageScanner {
    private SymbolSet results = new SymbolSet();

    /** zxing сам выбирает строки сканирования, поэтому плотность (X_DENSITY, Y_DENSITY) не применяется */
    public void setConfig(int symbology, int config, int value) {
    }

    /** Ищет штрихкод в кадре формата Y800, возвращает число найденных кодов */
    public int scanImage(Image image) {
        results = new SymbolSet();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            // At most one code is found per frame; ZBar can report several.
            results.add(new Symbol(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
        } catch (ReaderException e) {
            // код не найден
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
