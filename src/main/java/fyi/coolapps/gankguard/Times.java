package fyi.coolapps.gankguard;

/** Durations written the way players read them. */
final class Times {

    private Times() { }

    /** 7h 12m, 45m, 3d 1h, 12s: the two largest units that fit, seconds rounded up. */
    static String format(long millis) {
        // Rounds up: 1 ms gives "1s" and 59,001 ms gives "1m". Negative values give "0s".
        long s = Math.max(0, (millis + 999) / 1000);
        if (s < 60) {
            return s + "s";
        }
        long m = s / 60;
        s %= 60;
        if (m < 60) {
            return s == 0 ? m + "m" : m + "m " + s + "s";
        }
        long h = m / 60;
        m %= 60;
        if (h < 24) {
            return m == 0 ? h + "h" : h + "h " + m + "m";
        }
        long d = h / 24;
        h %= 24;
        // 90,000,000 ms is 25 h, which gives "1d 1h".
        return h == 0 ? d + "d" : d + "d " + h + "h";
    }
}
