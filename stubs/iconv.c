/*
 * Заглушка libiconv из сборки ZBar для Android: BarCodeActivity загружает её
 * (System.loadLibrary("iconv")) ради JNI-части ZBar. Здесь ZBar заменён
 * Java-заглушкой (stubs/java/net/sourceforge/zbar), которой iconv не нужен,
 * поэтому библиотека только загружается и ничего не делает.
 */
int iconv_stub_loaded = 1;
