package media;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Writes and reads the short PCM WAV files that stand in for the device's music: a sine tone
 * (8 kHz, mono, 16-bit) with a RIFF "LIST"/"INFO" chunk holding INAM (title), IART (artist) and
 * IPRD (album). A null tag is left out.
 */
public class WavFiles {

    private static final int RATE = 8000;
    private static final int BYTE_RATE = RATE * 2;
    private static final String[] TAGS = {"INAM", "IART", "IPRD"};

    public static File write(File file, String title, String artist, String album, int durationMs)
            throws IOException {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes(StandardCharsets.US_ASCII));
        String[] values = {title, artist, album};
        for (int i = 0; i < TAGS.length; i++) {
            if (values[i] == null) {
                continue;
            }
            byte[] text = (values[i] + "\0").getBytes(StandardCharsets.UTF_8);
            info.write(TAGS[i].getBytes(StandardCharsets.US_ASCII));
            info.write(le(text.length));
            info.write(text);
            if (text.length % 2 == 1) {
                info.write(0);
            }
        }
        long dataSize = (long) durationMs * BYTE_RATE / 1000 & ~1L;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeBytes("RIFF");
            out.write(le((int) (4 + 24 + 8 + info.size() + 8 + dataSize)));
            out.writeBytes("WAVEfmt ");
            out.write(le(16));
            out.write(new byte[] {1, 0, 1, 0}); // PCM, mono
            out.write(le(RATE));
            out.write(le(BYTE_RATE));
            out.write(new byte[] {2, 0, 16, 0}); // block align, bits per sample
            out.writeBytes("LIST");
            out.write(le(info.size()));
            info.writeTo(out);
            out.writeBytes("data");
            out.write(le((int) dataSize));
            for (long i = 0; i < dataSize / 2; i++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
                out.write(sample & 0xff);
                out.write(sample >> 8 & 0xff);
            }
        } finally {
            out.close();
        }
        return file;
    }

    public static long durationMs(File file) {
        return scan(file, null);
    }

    /** Title, artist and album from the INFO chunk; an entry is null when the file lacks it. */
    public static String[] tags(File file) {
        String[] tags = new String[TAGS.length];
        scan(file, tags);
        return tags;
    }

    /**
     * Walks the RIFF chunks, filling tags (when given) from "LIST"/"INFO" and returning the
     * duration from "fmt " and "data". Anything but a readable WAV gives 0 and no tags.
     */
    private static long scan(File file, String[] tags) {
        long byteRate = 0, dataSize = 0;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (!"RIFF".equals(id(in)) || in.skipBytes(4) != 4 || !"WAVE".equals(id(in))) {
                return 0;
            }
            while (in.getFilePointer() + 8 <= in.length()) {
                String id = id(in);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                long next = in.getFilePointer() + size + (size & 1);
                if (id.equals("fmt ")) {
                    in.skipBytes(8); // format, channels, sample rate
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                } else if (id.equals("data")) {
                    dataSize = size;
                } else if (id.equals("LIST") && tags != null && "INFO".equals(id(in))) {
                    while (in.getFilePointer() + 8 <= next) {
                        String tag = id(in);
                        int length = Integer.reverseBytes(in.readInt());
                        byte[] text = new byte[length];
                        in.readFully(text);
                        in.skipBytes(length & 1);
                        for (int i = 0; i < TAGS.length; i++) {
                            if (TAGS[i].equals(tag)) {
                                tags[i] = new String(text, StandardCharsets.UTF_8).replace("\0", "");
                            }
                        }
                    }
                }
                in.seek(next);
            }
        } catch (IOException e) {
            return 0;
        }
        return byteRate > 0 ? dataSize * 1000 / byteRate : 0;
    }

    private static String id(RandomAccessFile in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, StandardCharsets.US_ASCII);
    }

    private static byte[] le(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
