/*
 * Reads a multipart MJPEG stream frame by frame and decodes each JPEG into a Bitmap. The wrapped
 * BufferedInputStream gets a FRAME_MAX_LENGTH buffer, so readMjpegFrame can mark, scan ahead for
 * the JPEG start or end marker, and reset to re-read the same bytes. Each part's header is the
 * bytes before the start marker. Its Content-Length gives how many bytes to read into a growing
 * frameData, and when that length can't be parsed the end marker is searched instead. setSkip
 * makes only every skip-th frame decode.
 */
package com.quabera.onvu360.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;

public class MJPEGClient extends DataInputStream{
    private static final String TAG = "MJPEGClient";
    private final String CONTENT_LENGTH = "Content-Length";

    private static final int HEADER_MAX_LENGTH = 100;
    private static final int FRAME_MAX_LENGTH = 200000;

    private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
    private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 };

    /**
     * Byte length of the current frame's JPEG data; -1 until the first frame.
     */
    private int mContentLength = -1;
    byte[] header = null;
    byte[] frameData = null;

    int headerLen = -1;
    /**
     * Header length of the previous frame; the header array is reused while the length stays the
     * same.
     */
    int headerLenPrev = -1;
    /**
     * Every frame read advances count, and a frame is decoded only when count % skip == 0; skip 1
     * decodes all frames, and skip 0 would throw ArithmeticException.
     */
    int skip = 1;
    int count = 0;

    public MJPEGClient(InputStream in) {
        super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
    }

    /**
     * The auth string is sent as-is in the Authorization header; any failure is logged and null
     * returned, so callers must check for null.
     */
    public static MJPEGClient connect(URL url, String auth){
        try{
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.addRequestProperty ("Authorization", auth);
            InputStream in = connection.getInputStream();
            return new MJPEGClient(in);
        }
        catch(Exception e){
            Log.e(TAG, e.getLocalizedMessage(), e);
            return null;
        }
    }

/**
     * Reads until a byte sequence is read back
     * @return if the sequence was found - then the position in the byte stream, otherwise -1
     * @throws IOException
     */

    private int getEndOfSequence(DataInputStream in, byte[] sequence) throws IOException {
        // Scans at most FRAME_MAX_LENGTH bytes and returns how many were consumed through the
        // marker's last byte. On a mismatch the match restarts at 1 if the byte equals the first
        // marker byte. Example: for FF D8 over 00 FF FF D8, the index reaches 1, stays 1 on the
        // second FF, then completes at i = 3 and returns 4. The end of the stream throws
        // EOFException.
        int seqIndex = 0;
        byte c;
        for(int i=0; i < FRAME_MAX_LENGTH; i++) {
            c = (byte) in.readUnsignedByte();
            if(c == sequence[seqIndex]) {
                seqIndex++;
                if(seqIndex == sequence.length) return i + 1;
            } else seqIndex = (c == sequence[0]) ? 1 : 0;
        }
        return -1;
    }

    /**
     * Gets the position of the start of a byte sequence
     * @return position of the sequence, or -1 if it was not found
     * @throws IOException
     */
    private int getStartOfSequence(DataInputStream in, byte[] sequence) throws IOException {
        int end = getEndOfSequence(in, sequence);
        // Example: end 4 minus length 2 gives 2, the number of bytes before the marker, which
        // readMjpegFrame uses as the header length.
        return (end < 0) ? (-1) : (end - sequence.length);
    }

    /**
     * Similar to getEndOfSequence, Under the assumption that the content-length value is correct, this method guesses where the EOF string should be. This is a stable method
     * rather than taking the whole frame.
     * @throws IOException
     */

    private int getEndOfSequenceSimplified(DataInputStream in, byte[] sequence) throws IOException {
        // Uses the previous frame's mContentLength to scan only from half to one and a half times
        // that length. Example: with 10000, it skips 5000 bytes past the header, then scans up to
        // 10000 bytes.
        int startPos =  mContentLength / 2;
        int stopPos = 3 * mContentLength / 2;

        skipBytes(headerLen + startPos); // skipping to approximate end of frame

        int seqIndex = 0;
        byte c;
        for(int i = 0; i < (stopPos - startPos); i++) {
            c = (byte) in.readUnsignedByte();
            if(c == sequence[seqIndex]) {
                seqIndex++;
                if(seqIndex == sequence.length) return headerLen + startPos + i + 1;
            } else seqIndex = (c == sequence[0]) ? 1 : 0;
        }

        return -1;
    }

    /**
     * The header is parsed as Properties, which accepts "Content-Length: 1234" because ':' is a
     * key separator. A missing key passes null to parseInt, which throws NumberFormatException.
     */
    private int parseContentLength(byte[] headerBytes)
            throws IOException, NumberFormatException, IllegalArgumentException {
        ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
        Properties props = new Properties();
        props.load(headerIn);
        int length = Integer.parseInt(props.getProperty(CONTENT_LENGTH));
        if (length < 0) {
            throw new IllegalArgumentException("Negative " + CONTENT_LENGTH);
        }
        return length;
    }

    /**
     * Reads exactly length bytes from offset 0. When the buffer fills, it grows to the smaller of
     * length + HEADER_MAX_LENGTH and twice its size. Example: a 200000-byte buffer with length
     * 250000 grows to 250100. A negative length (marker not found) throws IOException; an early
     * stream end throws EOFException.
     */
    private void readFrameData(int length) throws IOException {
        if (length < 0) {
            throw new IOException("End of frame not found");
        }
        int offset = 0;
        while (offset < length) {
            if (offset == frameData.length) {
                long grown = Math.min((long) length + HEADER_MAX_LENGTH, 2L * frameData.length);
                frameData = Arrays.copyOf(frameData, (int) Math.min(Integer.MAX_VALUE, grown));
            }
            int n = read(frameData, offset, Math.min(length, frameData.length) - offset);
            if (n < 0) {
                throw new EOFException();
            }
            offset += n;
        }
    }



    public Bitmap readMjpegFrame() throws IOException{

        // Each reset below returns here, which works only while no more than FRAME_MAX_LENGTH
        // bytes are read after the mark.
        mark(FRAME_MAX_LENGTH);
        int headerLen;

        try {
            headerLen = getStartOfSequence(this, SOI_MARKER);
        } catch(IOException e) {
            Log.d(TAG, "IOException in betting headerLen.");
            reset();
            // A read error ends the stream; null stays for frames that are skipped or not decoded.
            throw e;
        }

        // Rewound so the header is read from the part start; it spans every byte before the start
        // marker.
        reset();

        if(header == null || headerLen != headerLenPrev) {
            header = new byte[headerLen];
            Log.d(TAG, "header renewed " + headerLenPrev + " -> " + headerLen);
        }

        headerLenPrev = headerLen;

        readFully(header);

        // If the length can't be parsed, the end marker is searched, first in the estimated window
        // and then from the part start. An I/O error rewinds to the frame start and returns null.
        try {
            mContentLength = parseContentLength(header);
        } catch (NumberFormatException nfe) {
            mContentLength = getEndOfSequenceSimplified(this, EOF_MARKER);
            if(mContentLength < 0) {
                Log.d(TAG, "Worst case for finding EOF_MARKER");
                reset();
                mContentLength = getEndOfSequence(this, EOF_MARKER) - headerLen;
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "IllegalArgumentException in parseContentLength");
            mContentLength = getEndOfSequenceSimplified(this, EOF_MARKER);
            if(mContentLength < 0) {
                Log.d(TAG, "Worst case for finding EOF_MARKER");
                reset();
                mContentLength = getEndOfSequence(this, EOF_MARKER) - headerLen;
            }
        } catch(IOException e) {
            Log.d(TAG, "IOException in parseContentLength");
            reset();
            return null;
        }


        // Back to the part start, then past the header, so frameData begins at the start marker.
        reset();

        if(frameData == null) frameData = new byte[FRAME_MAX_LENGTH];

        skipBytes(headerLen);
        readFrameData(mContentLength);

        // The whole frame is read even when it isn't decoded, which keeps the stream aligned;
        // decodeStream may still return null for bad data.
        if(count++ % skip == 0) return BitmapFactory.decodeStream(new ByteArrayInputStream(frameData, 0, mContentLength));
        else return null;

    }

    public void setSkip(int skip) {
        this.skip = skip;
    }


}
