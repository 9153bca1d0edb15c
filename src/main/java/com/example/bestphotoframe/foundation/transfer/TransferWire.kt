/*
 * Holds the protocol version and message type tags, plus newline-framed UTF-8 line I/O and
 * URL-safe, unpadded, unwrapped base64 helpers. Lines go out through writeLine and are read back
 * one byte at a time by readLine, which limits their length.
 */
package com.example.bestphotoframe.foundation.transfer

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object TransferWire {
    const val VERSION = 1
    const val TYPE_OFFER = "OFFER"
    const val TYPE_READY = "READY"
    const val TYPE_DATA = "DATA"
    const val TYPE_ACK = "ACK"
    const val TYPE_ERROR = "ERROR"

    @Throws(IOException::class)
    fun writeLine(output: OutputStream, line: String) {
        output.write(line.toByteArray(Charsets.UTF_8))
        output.write('\n'.code)
        output.flush()
    }

    @Throws(IOException::class)
    fun readLine(input: InputStream, maxBytes: Int = 32 * 1024): String {
        val buffer = ByteArrayOutputStream()
        while (true) {
            val value = input.read()
            // End of stream with nothing buffered throws EOFException; after partial data, the
            // unterminated text is returned as the final line.
            if (value < 0) {
                if (buffer.size() == 0) throw EOFException("connection_closed")
                break
            }
            when (value) {
                '\n'.code -> break
                '\r'.code -> Unit
                else -> buffer.write(value)
            }
            // The check runs after each byte, so with the default limit of 32768 a 32769-byte line
            // throws IllegalArgumentException rather than IOException.
            require(buffer.size() <= maxBytes) { "wire_line_too_long" }
        }
        return String(buffer.toByteArray(), Charsets.UTF_8)
    }

    fun b64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    fun unb64(value: String): ByteArray =
        Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    fun b64Text(value: String): String = b64(value.toByteArray(Charsets.UTF_8))

    fun unb64Text(value: String): String = String(unb64(value), Charsets.UTF_8)
}
