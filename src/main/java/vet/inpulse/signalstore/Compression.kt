/*
 * Chooses how a blob's bytes are written and read. None passes the Buffer through unchanged.
 * Deflate zlib-deflates on flush and inflates on read. The enum is @Serializable, so renaming a
 * constant changes its serialized name.
 */
package vet.inpulse.signalstore

import kotlinx.serialization.Serializable
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.DeflaterSink
import okio.InflaterSource
import okio.Sink
import okio.Timeout
import okio.buffer
import java.util.zip.Deflater
import java.util.zip.Inflater

@Serializable
enum class Compression {
    None,
    Deflate;

    /**
     * With Deflate, nothing reaches sink until the returned sink is flushed; close alone writes
     * nothing.
     */
    fun wrapSink(sink: Buffer): BufferedSink = when (this) {
        None -> sink
        Deflate -> DeflateOnFlushSink(sink).buffer()
    }

    fun wrapSource(source: Buffer): BufferedSource = when (this) {
        None -> source
        Deflate -> InflaterSource(source, Inflater()).buffer()
    }
}

/**
 * Collects written bytes and, on flush, writes them to [target] as one complete deflate stream.
 */
private class DeflateOnFlushSink(private val target: Buffer) : Sink {
    private val pending = Buffer()

    override fun write(source: Buffer, byteCount: Long) {
        pending.write(source, byteCount)
    }

    override fun flush() {
        // A fresh Deflater for each flush writes one complete stream and drains pending.
        DeflaterSink(target, Deflater()).use { it.write(pending, pending.size) }
    }

    override fun timeout(): Timeout = Timeout.NONE

    override fun close() {}
}
