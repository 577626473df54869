/*
 * Заглушка ZBar (net.sourceforge.zbar): найденные в кадре коды, см. Config.java.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
