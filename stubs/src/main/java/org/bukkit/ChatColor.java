// Stand-in for the Bukkit API (org.bukkit.ChatColor): the colours the plugin names.
package org.bukkit;

public enum ChatColor {
    RED('c'), GREEN('a'), WHITE('f'), GOLD('6'), YELLOW('e');

    private static final String CODES = "0123456789abcdefklmnor";
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + this.code;
    }

    /** Turns the alternate char into the section sign only before a colour or format code. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            char code = Character.toLowerCase(chars[i + 1]);
            if (chars[i] == altColorChar && CODES.indexOf(code) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = code;
            }
        }
        return new String(chars);
    }
}
