package com.quabera.onvu360;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric's extractor as a device's: unselecting a track that is not selected does nothing
 * (Robolectric's own shadow throws, which VideoTester's unselect-all step would hit), and the MP4
 * at the path or resource Uri that the app opens is read from there, sample by sample, with its
 * times and sync frames, and can be sought. Registered for all tests in robolectric.properties
 * (shadows=...).
 */
@Implements(MediaExtractor.class)
public class DeviceMediaExtractor extends ShadowMediaExtractor {

    /** A registered MP4's video samples (time in microseconds, sync flag, bytes) and its openings. */
    static final class Clip {
        final DataSource source;
        final List<Long> times = new ArrayList<>();
        final List<Boolean> syncs = new ArrayList<>();
        final List<byte[]> samples = new ArrayList<>();
        final AtomicInteger opens = new AtomicInteger();

        Clip(DataSource source) {
            this.source = source;
        }
    }

    // Keyed by the registered track format, which Robolectric's own reset forgets between tests.
    private static final Map<MediaFormat, Clip> CLIPS = new IdentityHashMap<>();

    private Clip clip;
    private int sample;

    /** The clip that the app opened at path, or null before its first opening. */
    static synchronized Clip opened(String path) {
        DataSource source = DataSource.toDataSource(path);
        return CLIPS.values().stream().filter(clip -> clip.source.equals(source)).findFirst().orElse(null);
    }

    /** Registers the video track of an MP4 (one track, H.264) at source, read from its sample table. */
    private static Clip addMp4(DataSource source, byte[] mp4) {
        ByteBuffer file = ByteBuffer.wrap(mp4);
        ByteBuffer mdhd = box(file, "moov", "trak", "mdia", "mdhd");
        ByteBuffer stbl = box(file, "moov", "trak", "mdia", "minf", "stbl");
        boolean v1 = mdhd.get(0) == 1;
        long timescale = mdhd.getInt(v1 ? 20 : 12);
        long duration = v1 ? mdhd.getLong(24) : mdhd.getInt(16) & 0xffffffffL;
        ByteBuffer avc1 = box(box(stbl, "stsd").position(8), "avc1");
        ByteBuffer stts = box(stbl, "stts");
        ByteBuffer stsz = box(stbl, "stsz");
        ByteBuffer stsc = box(stbl, "stsc");
        ByteBuffer stco = box(stbl, "stco");
        ByteBuffer stss = box(stbl, "stss");

        Clip clip = new Clip(source);
        int count = stsz.getInt(8);
        long time = 0;
        for (int entry = 0; entry < stts.getInt(4); entry++) {
            for (int i = 0; i < stts.getInt(8 + entry * 8); i++, time += stts.getInt(12 + entry * 8))
                clip.times.add(time * 1_000_000 / timescale);
        }
        for (int i = 0; i < count; i++)
            clip.syncs.add(stss == null);
        for (int entry = 0; stss != null && entry < stss.getInt(4); entry++)
            clip.syncs.set(stss.getInt(8 + entry * 4) - 1, true);
        // Chunks hold runs of consecutive samples; stsc gives the run length from each first chunk on.
        int chunks = stco.getInt(4);
        for (int chunk = 0, entry = 0; chunk < chunks; chunk++) {
            if (entry + 1 < stsc.getInt(4) && stsc.getInt(8 + (entry + 1) * 12) == chunk + 1)
                entry++;
            int offset = stco.getInt(8 + chunk * 4);
            for (int i = 0; i < stsc.getInt(12 + entry * 12); i++) {
                int n = clip.samples.size();
                int size = stsz.getInt(4) != 0 ? stsz.getInt(4) : stsz.getInt(12 + n * 4);
                clip.samples.add(Arrays.copyOfRange(mp4, offset, offset + size));
                offset += size;
            }
        }

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", avc1.getShort(24), avc1.getShort(26));
        format.setLong(MediaFormat.KEY_DURATION, duration * 1_000_000 / timescale);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) (count * timescale / duration));
        addTrack(source, format, new byte[0]);
        CLIPS.values().removeIf(old -> old.source.equals(source));
        CLIPS.put(format, clip);
        return clip;
    }

    /** The content of the first box of each type along the path, or null when missing. */
    private static ByteBuffer box(ByteBuffer parent, String... path) {
        ByteBuffer in = parent.slice();
        for (String type : path) {
            while (true) {
                if (in.remaining() < 8)
                    return null;
                int size = in.getInt();
                byte[] name = new byte[4];
                in.get(name);
                if (new String(name, StandardCharsets.US_ASCII).equals(type)) {
                    in = in.slice(in.position(), size - 8);
                    break;
                }
                in.position(in.position() + size - 8);
            }
        }
        return in;
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        File file = new File(path);
        open(DataSource.toDataSource(path), file.isFile() ? () -> Files.readAllBytes(file.toPath()) : null,
                () -> super.setDataSource(path));
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        open(DataSource.toDataSource(context, uri, headers), () -> {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return in.readAllBytes();
            }
        }, () -> super.setDataSource(context, uri, headers));
    }

    /** Reads the MP4 at source on its first opening (a path with no file has no tracks). */
    private void open(DataSource source, Callable<byte[]> content, Runnable setSource) {
        synchronized (DeviceMediaExtractor.class) {
            setSource.run();
            if (getTrackCount() == 0 && content != null) {
                try {
                    addMp4(source, content.call());
                } catch (Exception e) {
                    throw new IllegalStateException("not a readable MP4: " + source, e);
                }
                setSource.run();
            }
            clip = getTrackCount() > 0 ? CLIPS.get(getTrackFormat(0)) : null;
        }
        if (clip != null)
            clip.opens.incrementAndGet();
    }

    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (clip == null)
            return super.readSampleData(buffer, offset);
        if (sample >= clip.samples.size())
            return -1;
        byte[] data = clip.samples.get(sample);
        buffer.clear().position(offset);
        buffer.put(data).flip().position(offset);
        return data.length;
    }

    @Implementation
    @Override
    protected boolean advance() {
        if (clip == null)
            return super.advance();
        sample = Math.min(sample + 1, clip.samples.size());
        return sample < clip.samples.size();
    }

    @Implementation
    protected long getSampleTime() {
        return clip == null ? 0 : sample < clip.samples.size() ? clip.times.get(sample) : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return clip != null && sample < clip.samples.size() && clip.syncs.get(sample) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    /** Only SEEK_TO_PREVIOUS_SYNC, the mode the app uses: the last sync sample at or before timeUs. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (clip == null)
            return;
        sample = 0;
        for (int i = 0; i < clip.samples.size() && clip.times.get(i) <= timeUs; i++) {
            if (clip.syncs.get(i))
                sample = i;
        }
    }

    @Implementation
    @Override
    protected void unselectTrack(int index) {
        try {
            super.unselectTrack(index);
        } catch (IllegalStateException notSelected) {
            // not selected: nothing to do
        }
    }
}
