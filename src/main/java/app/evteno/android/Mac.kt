package app.evteno.android

/** A paired device: the name it was scanned with and its qr. */
data class Mac(val mac: String, val qr: String?)
