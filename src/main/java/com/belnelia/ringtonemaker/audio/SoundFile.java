/*
 * Loads a whole MP3 or WAV file into a byte array, then walks it once to record the byte offset
 * where each audio frame starts, ending with the offset where the last frame ends. Everything
 * later works on those offsets. The sample rate and samples per frame found during the walk are
 * exposed through the getters. writeFile copies the bytes between two offsets into a new file and,
 * for WAV, puts a fresh 44-byte header in front. create is the only way in, and a constructed
 * SoundFile always holds at least one frame.
 */
package com.belnelia.ringtonemaker.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A sound file held in memory and cut by frames, for the two formats the app names: MP3, framed by
 * its frame headers, and PCM WAV, whose frames are WAV_SAMPLES_PER_FRAME samples each. Another
 * format, or a file in which no frame is found, ends in an IllegalArgumentException.
 */
public final class SoundFile {

    /**
     * Called after each block of up to 65536 bytes is read, with a value above 0 and at most 1.
     */
    public interface ProgressListener {
        /**
         * Gets the fraction of the file read so far; answering false stops the reading.
         */
        boolean accept(double progress);
    }

    /**
     * Each WAV frame covers this many sample frames, which is this many times blockAlign bytes:
     * 4096 bytes for 16-bit stereo.
     */
    private static final int WAV_SAMPLES_PER_FRAME = 1024;
    private static final int WAV_HEADER_SIZE = 44;
    /**
     * Layer III bitrates in kbit/s for MPEG 1, indexed by the header's bitrate field; index 0, the
     * free format, is rejected before the table is read.
     */
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * MPEG 1 rates by the header's rate field; MPEG 2 halves them and MPEG 2.5 quarters them.
     */
    private static final int[] MPEG1_SAMPLE_RATES = {44100, 48000, 32000};

    private final byte[] bytes;
    private final boolean wav;
    /**
     * Set by the first MP3 frame header or by the WAV fmt chunk, and zero until then.
     */
    private int sampleRate;
    private int samplesPerFrame;
    // Where each frame starts, followed by where the last one ends.
    private final List<Integer> frameOffsets = new ArrayList<>();
    // The WAV format fields that the written header repeats.
    private short channels;
    private short blockAlign;
    private short bitsPerSample;

    private SoundFile(byte[] bytes, boolean wav) {
        this.bytes = bytes;
        this.wav = wav;
        if (wav) {
            readWavFrames();
        } else {
            readMp3Frames();
        }
        // One offset alone is only the end marker, so fewer than two means no frame was found.
        if (frameOffsets.size() < 2) {
            throw new IllegalArgumentException("No audio frames found");
        }
    }

    /**
     * Reads the file at path, reporting progress to listener; answers null when listener stops it.
     */
    public static SoundFile create(String path, ProgressListener listener) throws FileNotFoundException {
        // Locale.ROOT keeps the lowercasing the same under every device locale, so FILE.MP3
        // matches .mp3.
        String name = path.toLowerCase(Locale.ROOT);
        if (!name.endsWith(".mp3") && !name.endsWith(".wav")) {
            throw new IllegalArgumentException("Not an MP3 or WAV file: " + path);
        }
        File file = new File(path);
        // The array is sized from the file's length before reading. An empty file gives a
        // zero-length array, the loop never runs and the constructor rejects the result.
        byte[] bytes = new byte[(int) file.length()];
        // Opened outside the try, so a missing file surfaces as the declared
        // FileNotFoundException; later read and close failures become UncheckedIOException.
        FileInputStream in = new FileInputStream(file);
        try (in) {
            int read = 0;
            while (read < bytes.length) {
                int count = in.read(bytes, read, Math.min(65536, bytes.length - read));
                if (count < 0) {
                    throw new IllegalArgumentException("File shorter than its length: " + path);
                }
                read += count;
                // Progress is reported after each block: a 150000-byte file reports about 0.44,
                // then 0.87, then 1.0. Returning null still closes the stream through the try.
                if (!listener.accept((double) read / bytes.length)) {
                    return null;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The extension, not the content, picks the parser.
        return new SoundFile(bytes, name.endsWith(".wav"));
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    /**
     * Writes numFrames frames from startFrame on, kept within the file's frames, as a file of the
     * same format.
     */
    public void writeFile(File out, int startFrame, int numFrames) throws FileNotFoundException {
        // The last index holds the end marker, so startFrame and the end index are both clamped to
        // 0..lastFrame. With 10 frames, startFrame 8 and numFrames 5 copy from offsets[8] to
        // offsets[10], the end of the last frame. A negative count leaves end at start, so no
        // audio is written.
        int lastFrame = frameOffsets.size() - 1;
        int start = frameOffsets.get(Math.max(0, Math.min(startFrame, lastFrame)));
        int end = Math.max(start, frameOffsets.get(Math.max(0, Math.min(startFrame + numFrames, lastFrame))));
        FileOutputStream stream = new FileOutputStream(out);
        try (stream) {
            if (wav) {
                // The header is rebuilt for the cut length, because the source header's sizes
                // describe the whole file.
                stream.write(wavHeader(end - start));
            }
            stream.write(bytes, start, end - start);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void readMp3Frames() {
        int offset = 0;
        // An ID3v2 tag: "ID3", version, flags, then its size as four 7-bit bytes, plus a footer
        // when flag 0x10 is set.
        if (bytes.length >= 10 && "ID3".equals(new String(bytes, 0, 3, StandardCharsets.ISO_8859_1))) {
            // Each size byte carries 7 bits: bytes 0, 0, 2, 1 give 2 * 128 + 1 = 257, so without a
            // footer the first frame is sought at 10 + 257 = 267.
            int size = (bytes[6] & 0x7F) << 21 | (bytes[7] & 0x7F) << 14 | (bytes[8] & 0x7F) << 7 | (bytes[9] & 0x7F);
            offset = 10 + size + ((bytes[5] & 0x10) != 0 ? 10 : 0);
        }
        // Frames follow one another until a header is missing, as at an ID3v1 tag or the end.
        while (offset + 4 <= bytes.length) {
            // The four header bytes are read big-endian, ByteBuffer's default order.
            int frameLength = mp3FrameLength(ByteBuffer.wrap(bytes, offset, 4).getInt());
            // A frame that would run past the end of the array is not recorded, and its offset
            // becomes the end marker.
            if (frameLength <= 0 || offset + frameLength > bytes.length) {
                break;
            }
            frameOffsets.add(offset);
            offset += frameLength;
        }
        // The end marker is added even when no frame was found, which leaves a single entry for
        // the constructor to reject.
        frameOffsets.add(offset);
    }

    /**
     * Answers the length of the MPEG Layer III frame that header begins, or 0 when it begins none
     * or one of another sample rate than the first frame's.
     */
    private int mp3FrameLength(int header) {
        int version = header >> 19 & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
        int layer = header >> 17 & 3; // 1: Layer III
        int bitrateIndex = header >> 12 & 15;
        int rateIndex = header >> 10 & 3;
        // Rejects headers without the 11 sync bits, the reserved version 1, any layer but III, the
        // free and invalid bitrates and the reserved rate.
        if ((header & 0xFFE00000) != 0xFFE00000 || version == 1 || layer != 1
                || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return 0;
        }
        // For rate field 0 the shift gives 44100 for MPEG 1, 22050 for MPEG 2 and 11025 for MPEG
        // 2.5.
        int rate = MPEG1_SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        int samples = version == 3 ? 1152 : 576;
        // The first frame fixes the stream's sample rate and samples per frame; a later frame that
        // differs ends the scan as if no header were there.
        if (frameOffsets.isEmpty()) {
            sampleRate = rate;
            samplesPerFrame = samples;
        } else if (rate != sampleRate || samples != samplesPerFrame) {
            return 0;
        }
        int bitrate = (version == 3 ? MPEG1_BITRATES : MPEG2_BITRATES)[bitrateIndex] * 1000;
        // Bytes per frame are samples / 8 times bits per second over samples per second, plus the
        // padding bit: MPEG 1 at 128 kbit/s and 44100 Hz gives 144 * 128000 / 44100 = 417, or 418
        // when padded.
        return samples / 8 * bitrate / rate + (header >> 9 & 1);
    }

    private void readWavFrames() {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 12 || !"RIFF".equals(chunkId(0)) || !"WAVE".equals(chunkId(8))) {
            throw new IllegalArgumentException("Not a RIFF WAVE file");
        }
        short format = 0;
        int offset = 12;
        while (offset + 8 <= bytes.length) {
            String id = chunkId(offset);
            // Sizes are read little-endian and signed, so a size of 2 GiB or more shows as
            // negative and ends the walk below.
            int size = buffer.getInt(offset + 4);
            // fmt has to come before data: a data chunk met while format is still 0 is passed
            // over.
            if (id.equals("fmt ") && size >= 16) {
                format = buffer.getShort(offset + 8);
                channels = buffer.getShort(offset + 10);
                sampleRate = buffer.getInt(offset + 12);
                blockAlign = buffer.getShort(offset + 20);
                bitsPerSample = buffer.getShort(offset + 22);
            } else if (id.equals("data") && format == 1 && blockAlign > 0) {
                // The data length is clamped to the bytes actually present and rounded down to
                // whole blocks: with blockAlign 4 and a size of 10002, 10000 bytes are kept.
                int dataEnd = offset + 8 + Math.min(size, bytes.length - offset - 8) / blockAlign * blockAlign;
                int frameSize = WAV_SAMPLES_PER_FRAME * blockAlign;
                // A frame starts every 1024 blocks, and the last one may be shorter: with
                // blockAlign 4 and 10000 data bytes starting at 44, frames begin at 44, 4140 and
                // 8236, and the end marker is 10044.
                for (int frame = offset + 8; frame < dataEnd; frame += frameSize) {
                    frameOffsets.add(frame);
                }
                frameOffsets.add(dataEnd);
                samplesPerFrame = WAV_SAMPLES_PER_FRAME;
                return;
            }
            if (size < 0) {
                break;
            }
            // Chunks are padded to an even length.
            offset += 8 + size + (size & 1);
        }
        // Reached when no usable data chunk turns up, which includes a format other than 1 and a
        // blockAlign of 0.
        throw new IllegalArgumentException("No PCM data in the WAVE file");
    }

    private String chunkId(int offset) {
        return new String(bytes, offset, 4, StandardCharsets.ISO_8859_1);
    }

    private byte[] wavHeader(int dataLength) {
        ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        header.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(WAV_HEADER_SIZE - 8 + dataLength);
        header.put("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1)).putInt(16);
        // Always writes format 1, PCM, with a byte rate of sample rate times block size, for
        // example 44100 * 4 = 176400 for 16-bit stereo.
        header.putShort((short) 1).putShort(channels).putInt(sampleRate).putInt(sampleRate * blockAlign);
        header.putShort(blockAlign).putShort(bitsPerSample);
        header.put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(dataLength);
        return header.array();
    }
}
