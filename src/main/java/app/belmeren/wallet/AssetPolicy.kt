package app.belmeren.wallet

object AssetPolicy {
    /** Rejects missing paths, Capacitor's reserved path prefix and any ".." segment. */
    fun allowedPath(path: String?): Boolean {
        val value = path ?: return false
        if (value.startsWith("/_capacitor_")) return false
        // Splits on both slash kinds, so "a\..\b" is rejected too.
        return value.split('/', '\\').none { it == ".." }
    }
}
