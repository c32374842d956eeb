package au.com.welvetro.mccsync

/** The outcome of parsing what the operator pasted. */
sealed class PairingParse {
    data class Ok(val pairing: Pairing) : PairingParse()
    data class Bad(val message: String) : PairingParse() // operator-facing copy
}
