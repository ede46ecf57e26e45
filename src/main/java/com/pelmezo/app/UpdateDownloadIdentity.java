/*
 * Decides whether a stored download's version code and SHA-256 equal the verified pair.
 */
package com.pelmezo.app;

final class UpdateDownloadIdentity {
    private UpdateDownloadIdentity() {
    }

    static boolean matches(int storedCode, String storedSha, int verifiedCode, String verifiedSha) {
        // The stored code must be positive and its hash 64 hex digits; hashes compare ignoring
        // case.
        return storedCode > 0 &&
                storedCode == verifiedCode &&
                storedSha != null &&
                verifiedSha != null &&
                storedSha.matches("[0-9a-fA-F]{64}") &&
                storedSha.equalsIgnoreCase(verifiedSha);
    }
}
