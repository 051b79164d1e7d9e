package com.peldevo.xyz.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads a body made of several concatenated gzip members through to its end, even where the
 * next member has not arrived yet when one ends.
 */
public class MultiMemberGZIPInputStream extends GZIPInputStream {

    private static final int BUFFER_SIZE = 512;
    private static final int TRAILER_SIZE = 8;

    private final PushbackInputStream source;
    private MultiMemberGZIPInputStream nextMember = null;
    private boolean ended = false;

    public MultiMemberGZIPInputStream(InputStream in) throws IOException {
        this(new PushbackInputStream(in, BUFFER_SIZE));
    }

    private MultiMemberGZIPInputStream(PushbackInputStream source) throws IOException {
        super(source, BUFFER_SIZE);
        this.source = source;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (nextMember != null) {
            return nextMember.read(buffer, offset, count);
        }
        if (ended) {
            return -1;
        }
        int read = super.read(buffer, offset, count);
        if (read != -1) {
            return read;
        }
        // This member is done: what the inflater took in past its trailer is the next member's.
        int rest = inf.getRemaining() - TRAILER_SIZE;
        if (rest > 0) {
            source.unread(buf, len - rest, rest);
        }
        int first = source.read();
        if (first == -1) {
            ended = true;
            return -1;
        }
        source.unread(first);
        nextMember = new MultiMemberGZIPInputStream(source);
        return nextMember.read(buffer, offset, count);
    }
}
