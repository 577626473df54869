/*
 * Заглушка ZBar (net.sourceforge.zbar): один найденный код, см. Config.java.
 */
package net.sourceforge.zbar;

public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
