package com.pelmezo.app;

/** Pure routing decision for immediate-arrival notices. */
final class CaptureArrival {
    private CaptureArrival() {
    }

    /**
     * Only a successful, non-duplicate submission whose status is pending review or reviewed,
     * and whose kind matches its direction (receive/in or send/out), qualifies for a notice.
     */
    static boolean qualifies(int httpCode, String status, boolean duplicate,
                             String kind, String direction) {
        // Only exactly 200 qualifies; other 2xx codes do not. A mismatched pair such as receive
        // with out is rejected even when the status fits.
        return httpCode == 200 && !duplicate
            && ("Pending Review".equals(status) || "Reviewed".equals(status))
            && (("receive".equals(kind) && "in".equals(direction))
            || ("send".equals(kind) && "out".equals(direction)));
    }
}
