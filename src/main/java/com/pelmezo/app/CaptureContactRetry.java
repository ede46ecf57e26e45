package com.pelmezo.app;

/** Pure retry cadence for first contact. */
final class CaptureContactRetry {
    private CaptureContactRetry() {
    }

    /**
     * Delay in ms before retry attempt 0 or 1; 0 means stop. Denied retries once, after 315 s.
     */
    static long delay(String category, int attempt) {
        if (attempt < 0 || attempt >= 2) return 0;
        if ("denied".equals(category)) return attempt == 0 ? 315_000L : 0L;
        if (!"network".equals(category) && !"server".equals(category) && !"busy".equals(category) && !"signin".equals(category)) return 0;
        return attempt == 0 ? 25_000L : 90_000L;
    }
}
