package au.com.welvetro.mccsync

/** The NTRIP form's own rules. */
object NtripRules {

    /**
     * Each dot-separated label starts with a letter or digit and has at most 63 characters. The
     * 253-character limit for the whole name is checked separately.
     */
    private val HOST = Regex("^[A-Za-z0-9]([A-Za-z0-9-]{0,62})(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,62}))*$")
    private val MOUNT = Regex("^[A-Za-z0-9_.-]{1,100}$")

    // Host, port, mount point, user name, password, checked in that order.
    // The pair is the login if every field passes, or the words for the first
    // field that doesn't.
    fun check(host: String, port: String, mount: String, user: String, password: String): Pair<NtripLogin?, String?> {
        // The host is stored lowercase, so "Caster.Example.COM" and "caster.example.com" save the
        // same login.
        val h = host.trim().lowercase()
        // Only a bare host name: no scheme, path or port.
        if ("://" in h || "/" in h || ":" in h || h.length > 253 || !HOST.matches(h))
            return null to "Type the caster's address only, like caster.example.com."
        // Text that isn't a whole number, such as "2101.5", gives null and fails here.
        val p = port.trim().toIntOrNull()
        if (p == null || p !in 1..65535) return null to "The port is a number from 1 to 65535."
        val m = mount.trim()
        if (!MOUNT.matches(m)) return null to "Type the mount point your caster gave you."
        val u = user.trim()
        if (u.isEmpty() || u.length > 100 || u.any { it.isISOControl() }) return null to "Type the caster's user name."
        // Secrets are taken verbatim - trimming would silently change one.
        if (password.isEmpty() || password.length > 200 || password.any { it.isISOControl() })
            return null to "Type the caster's password."
        return NtripLogin(h, p, m, u, password) to null
    }
}
