// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit;

public enum ChatColor {
    /**
     * Only these four constants exist, while Bukkit's ChatColor names every colour and style.
     */
    GRAY('7'), RED('c'), YELLOW('e'), ITALIC('o');

    public static final char COLOR_CHAR = '\u00A7';
    /** Every formatting code a client knows, named here or not: the colours, then the styles. */
    private static final String FORMAT_CODES = "0123456789abcdefklmnor";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return COLOR_CHAR + String.valueOf(code);
    }

    private static boolean isFormatCode(char c) {
        // Bukkit also treats x, the hex colour prefix, as a code; this check does not.
        return FORMAT_CODES.indexOf(Character.toLowerCase(c)) >= 0;
    }

    public static String stripColor(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder plain = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == COLOR_CHAR && i + 1 < input.length() && isFormatCode(input.charAt(i + 1))) {
                i++;
            } else {
                plain.append(input.charAt(i));
            }
        }
        return plain.toString();
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        StringBuilder result = new StringBuilder(textToTranslate);
        for (int i = 0; i + 1 < result.length(); i++) {
            if (result.charAt(i) == altColorChar && isFormatCode(result.charAt(i + 1))) {
                result.setCharAt(i, COLOR_CHAR);
                result.setCharAt(i + 1, Character.toLowerCase(result.charAt(i + 1)));
            }
        }
        return result.toString();
    }
}
