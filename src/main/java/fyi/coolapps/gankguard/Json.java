/*
 * A recursive-descent JSON reader that walks one string with the cursor i. parse makes an
 * instance, reads one value, skips trailing whitespace and fails if any text remains. value looks
 * at the first character and hands off to objects, arrays, strings, the three literals or numbers;
 * each helper moves i past what it read, and nested values recurse through value. Failures are
 * IllegalArgumentException with the cursor position.
 */
package fyi.coolapps.gankguard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A small JSON reader: objects become maps, arrays lists, numbers Long or Double. */
final class Json {

    private final String s;
    /**
     * The next unread character; every helper reads and advances it.
     */
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** The value the text holds; a RuntimeException when the text is not JSON. */
    static Object parse(String text) {
        Json j = new Json(text);
        Object v = j.value();
        j.space();
        if (j.i != text.length()) {
            throw j.error("text after the value");
        }
        return v;
    }

    private Object value() {
        space();
        if (i >= s.length()) {
            throw error("no value");
        }
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> o = new LinkedHashMap<>();
            i++;
            space();
            // An empty object returns at once; otherwise each pair needs a quoted key, a colon and
            // a value.
            if (take('}')) return o;
            do {
                space();
                String key = string();
                space();
                expect(':');
                // A repeated key replaces the earlier value, while LinkedHashMap keeps the keys in
                // the order first seen.
                o.put(key, value());
                space();
            } while (take(','));
            expect('}');
            return o;
        }
        if (c == '[') {
            List<Object> a = new ArrayList<>();
            i++;
            space();
            if (take(']')) return a;
            do {
                a.add(value());
                space();
            } while (take(','));
            expect(']');
            return a;
        }
        if (c == '"') return string();
        // Literals are matched as prefixes, so in "truex" the extra text is caught afterwards by
        // expect or by the check in parse.
        if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
        if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
        if (s.startsWith("null", i)) { i += 4; return null; }
        // Any other character goes to number, which fails with "unexpected character" when no
        // digit follows.
        return number();
    }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder();
        while (true) {
            if (i >= s.length()) throw error("unterminated string");
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            // Raw characters below 0x20 must be escaped.
            if (c < 0x20) throw error("control character in a string");
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (i >= s.length()) throw error("unterminated string");
            char e = s.charAt(i++);
            switch (e) {
                case '"', '\\', '/' -> b.append(e);
                case 'b' -> b.append('\b');
                case 'f' -> b.append('\f');
                case 'n' -> b.append('\n');
                case 'r' -> b.append('\r');
                case 't' -> b.append('\t');
                case 'u' -> {
                    if (i + 4 > s.length()) throw error("short \\u escape");
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                }
                default -> throw error("bad escape");
            }
        }
    }

    private Number number() {
        int start = i;
        // The grammar's shape: an optional minus, digits, an optional fraction and exponent.
        take('-');
        int digits = i;
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        // No digit after the optional minus means this was not a number.
        if (i == digits) throw error("unexpected character");
        boolean whole = true;
        if (take('.')) {
            whole = false;
            while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        }
        if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            whole = false;
            i++;
            if (!take('+')) take('-');
            while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        }
        String n = s.substring(start, i);
        // A whole number too large for a long is read as a double.
        try {
            // "42" gives Long 42, "4.2" or "1e3" a Double, and "9223372036854775808" overflows
            // parseLong and comes back as a Double.
            return whole ? (Number) Long.parseLong(n) : (Number) Double.parseDouble(n);
        } catch (NumberFormatException e) {
            return Double.parseDouble(n);
        }
    }

    /**
     * Only space, tab, carriage return and newline count as whitespace.
     */
    private void space() {
        while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
    }

    private boolean take(char c) {
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!take(c)) throw error("expected '" + c + "'");
    }

    /**
     * Returned rather than thrown, so callers write "throw error(...)".
     */
    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("Not JSON: " + what + " at " + i);
    }
}
