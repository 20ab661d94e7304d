/*
 * Stand-in for the app's media and image hosting: makes, in memory, a solid-colour PNG for every image URL and
 * the smallest playable video (two 32x32 H.264 frames of uncompressed I_PCM macroblocks, one per second) as a
 * progressive MP4 for downloads and as an MPEG-TS segment with its HLS playlist for streaming.
 */
package de.alvenor.backendstub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds every byte stream by hand with the Box byte builder and the Bits bit writer: png deflates
 * raw RGB rows, while mp4 and transportStream reuse the same sps, pps and idrSlice NAL units. mp4
 * builds its moov twice, first with a zero chunk offset only to measure its size, then with the
 * real offset of the mdat payload.
 */
final class Media {
    private static final int MB_COLUMNS = 2;
    private static final int MB_ROWS = 2;
    private static final int WIDTH = MB_COLUMNS * 16;
    private static final int HEIGHT = MB_ROWS * 16;
    private static final int FRAMES = 2;
    private static final int VIDEO_PID = 0x100;
    private static final int PMT_PID = 0x1000;

    private Media() {
    }

    /** A width x height PNG filled with one colour (0xRRGGBB). */
    static byte[] png(int width, int height, int rgb) {
        byte[] rows = new byte[(width * 3 + 1) * height];
        for (int y = 0; y < height; y++) {
            int at = y * (width * 3 + 1) + 1;
            for (int x = 0; x < width; x++, at += 3) {
                rows[at] = (byte) (rgb >> 16);
                rows[at + 1] = (byte) (rgb >> 8);
                rows[at + 2] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        Box header = new Box();
        header.u32(width).u32(height).u8(8).u8(2).u8(0).u8(0).u8(0);
        pngChunk(out, "IHDR", header.bytes());
        pngChunk(out, "IDAT", compressed.toByteArray());
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        Box chunk = new Box();
        chunk.u32(data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        chunk.raw(typeBytes).raw(data).u32((int) crc.getValue());
        out.writeBytes(chunk.bytes());
    }

    /** The HLS media playlist of one two-second segment named segment.ts beside it. */
    static String playlist() {
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + FRAMES + "\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:" + FRAMES + ".0,\nsegment.ts\n#EXT-X-ENDLIST\n";
    }

    /** A progressive MP4 (moov before mdat) holding the frames in one chunk. */
    static byte[] mp4(int rgb) {
        byte[][] samples = new byte[FRAMES][];
        for (int i = 0; i < FRAMES; i++) {
            samples[i] = new Box().u32(0).raw(idrSlice(i, rgb)).bytes();
            int length = samples[i].length - 4;
            samples[i][0] = (byte) (length >>> 24);
            samples[i][1] = (byte) (length >>> 16);
            samples[i][2] = (byte) (length >>> 8);
            samples[i][3] = (byte) length;
        }
        byte[] ftyp = new Box().str("isom").u32(0x200).str("isom").str("iso2").str("avc1").str("mp41").box("ftyp");
        int mdatPayload = 0;
        for (byte[] sample : samples) {
            mdatPayload += sample.length;
        }
        byte[] moov = moov(samples, 0);
        moov = moov(samples, ftyp.length + moov.length + 8);
        Box mdat = new Box();
        for (byte[] sample : samples) {
            mdat.raw(sample);
        }
        return new Box().raw(ftyp).raw(moov).u32(mdatPayload + 8).str("mdat").raw(mdat.bytes()).bytes();
    }

    private static byte[] moov(byte[][] samples, int dataOffset) {
        int duration = FRAMES * 1000;
        byte[] mvhd = new Box().u32(0).u32(0).u32(1000).u32(duration).u32(0x10000).u16(0x100)
                .zeros(10).raw(matrix()).zeros(24).u32(2).full("mvhd", 0);
        byte[] tkhd = new Box().u32(0).u32(0).u32(1).u32(0).u32(duration).zeros(8).u16(0).u16(0).u16(0).u16(0)
                .raw(matrix()).u32(WIDTH << 16).u32(HEIGHT << 16).full("tkhd", 3);
        byte[] mdhd = new Box().u32(0).u32(0).u32(1000).u32(duration).u16(0x55C4).u16(0).full("mdhd", 0);
        byte[] hdlr = new Box().u32(0).str("vide").zeros(12).str("VideoHandler").u8(0).full("hdlr", 0);
        byte[] vmhd = new Box().u16(0).zeros(6).full("vmhd", 1);
        byte[] dinf = new Box().raw(new Box().u32(1).raw(new Box().full("url ", 1)).full("dref", 0)).box("dinf");
        byte[] sps = sps();
        byte[] pps = pps();
        byte[] avcC = new Box().u8(1).u8(66).u8(0xC0).u8(10).u8(0xFF).u8(0xE1).u16(sps.length).raw(sps)
                .u8(1).u16(pps.length).raw(pps).box("avcC");
        byte[] avc1 = new Box().zeros(6).u16(1).zeros(16).u16(WIDTH).u16(HEIGHT).u32(0x480000).u32(0x480000)
                .u32(0).u16(1).zeros(32).u16(0x18).u16(0xFFFF).raw(avcC).box("avc1");
        byte[] stsd = new Box().u32(1).raw(avc1).full("stsd", 0);
        byte[] stts = new Box().u32(1).u32(FRAMES).u32(1000).full("stts", 0);
        byte[] stsc = new Box().u32(1).u32(1).u32(FRAMES).u32(1).full("stsc", 0);
        Box sizes = new Box().u32(0).u32(FRAMES);
        for (byte[] sample : samples) {
            sizes.u32(sample.length);
        }
        byte[] stsz = sizes.full("stsz", 0);
        byte[] stco = new Box().u32(1).u32(dataOffset).full("stco", 0);
        byte[] stbl = new Box().raw(stsd).raw(stts).raw(stsc).raw(stsz).raw(stco).box("stbl");
        byte[] minf = new Box().raw(vmhd).raw(dinf).raw(stbl).box("minf");
        byte[] mdia = new Box().raw(mdhd).raw(hdlr).raw(minf).box("mdia");
        byte[] trak = new Box().raw(tkhd).raw(mdia).box("trak");
        return new Box().raw(mvhd).raw(trak).box("moov");
    }

    private static byte[] matrix() {
        return new Box().u32(0x10000).u32(0).u32(0).u32(0).u32(0x10000).u32(0).u32(0).u32(0).u32(0x40000000).bytes();
    }

    /** An MPEG transport stream: PAT, PMT, then one PES per frame (access unit delimiter, SPS, PPS, IDR slice). */
    static byte[] transportStream(int rgb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] continuity = new int[0x2000];
        byte[] pat = new Box().u8(0).u16(0xB000 | 13).u16(1).u8(0xC1).u8(0).u8(0).u16(1).u16(0xE000 | PMT_PID)
                .bytes();
        writePackets(out, 0, psi(pat), continuity, -1);
        byte[] pmt = new Box().u8(2).u16(0xB000 | 18).u16(1).u8(0xC1).u8(0).u8(0).u16(0xE000 | VIDEO_PID)
                .u16(0xF000).u8(0x1B).u16(0xE000 | VIDEO_PID).u16(0xF000).bytes();
        writePackets(out, PMT_PID, psi(pmt), continuity, -1);
        byte[] startCode = {0, 0, 0, 1};
        // A last PES (delimiter, end of stream) ends the last frame for readers that wait for the next one.
        for (int i = 0; i <= FRAMES; i++) {
            Box accessUnit = new Box().raw(startCode).u8(0x09).u8(0xF0);
            if (i < FRAMES) {
                accessUnit.raw(startCode).raw(sps()).raw(startCode).raw(pps()).raw(startCode).raw(idrSlice(i, rgb));
            } else {
                accessUnit.raw(startCode).u8(0x0B);
            }
            writePackets(out, VIDEO_PID, pes(90000L * (i + 1), accessUnit.bytes()), continuity, 90000L * i);
        }
        return out.toByteArray();
    }

    private static byte[] pes(long pts, byte[] payload) {
        return new Box().u8(0).u8(0).u8(1).u8(0xE0).u16(0).u8(0x80).u8(0x80).u8(5)
                .u8((int) (0x21 | ((pts >> 29) & 0x0E))).u16((int) (((pts >> 14) & 0xFFFE) | 1))
                .u16((int) (((pts << 1) & 0xFFFE) | 1)).raw(payload).bytes();
    }

    private static byte[] psi(byte[] section) {
        CRC32Mpeg crc = new CRC32Mpeg();
        return new Box().u8(0).raw(section).u32(crc.of(section)).bytes();
    }

    private static void writePackets(ByteArrayOutputStream out, int pid, byte[] payload, int[] continuity, long pcr) {
        int at = 0;
        boolean first = true;
        while (at < payload.length) {
            Box adaptation = new Box();
            if (first && pcr >= 0) {
                adaptation.u8(0x10).u32((int) (pcr >>> 1)).u8((int) (((pcr & 1) << 7) | 0x7E)).u8(0);
            }
            int room = 184 - (adaptation.size() > 0 ? adaptation.size() + 1 : 0);
            int chunk = Math.min(room, payload.length - at);
            if (chunk < room) {
                // Without PCR the adaptation field also costs its length byte; one spare byte is a zero length.
                int stuffing = room - chunk - (adaptation.size() > 0 ? 0 : 1);
                if (adaptation.size() == 0 && stuffing > 0) {
                    adaptation.u8(0);
                    stuffing--;
                }
                for (int i = 0; i < stuffing; i++) {
                    adaptation.u8(0xFF);
                }
            }
            boolean hasAdaptation = adaptation.size() > 0 || chunk < room;
            Box packet = new Box().u8(0x47).u16((first ? 0x4000 : 0) | pid)
                    .u8((hasAdaptation ? 0x30 : 0x10) | (continuity[pid]++ & 0x0F));
            if (hasAdaptation) {
                byte[] field = adaptation.bytes();
                packet.u8(field.length).raw(field);
            }
            packet.raw(java.util.Arrays.copyOfRange(payload, at, at + chunk));
            out.writeBytes(packet.bytes());
            at += chunk;
            first = false;
        }
    }

    private static byte[] sps() {
        Bits bits = new Bits();
        bits.u(8, 66).u(8, 0xC0).u(8, 10).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(MB_COLUMNS - 1).ue(MB_ROWS - 1)
                .u(1, 1).u(1, 1).u(1, 0).u(1, 0).trailing();
        return nal(0x67, bits.bytes());
    }

    private static byte[] pps() {
        Bits bits = new Bits();
        bits.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 0).u(1, 0)
                .u(1, 0).trailing();
        return nal(0x68, bits.bytes());
    }

    /** One IDR picture whose macroblocks are all I_PCM samples of the colour (converted to YCbCr). */
    private static byte[] idrSlice(int idrPicId, int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int y = clamp(16 + (66 * r + 129 * g + 25 * b + 128) / 256);
        int cb = clamp(128 + (-38 * r - 74 * g + 112 * b + 128) / 256);
        int cr = clamp(128 + (112 * r - 94 * g - 18 * b + 128) / 256);
        Bits bits = new Bits();
        bits.ue(0).ue(7).ue(0).u(4, 0).ue(idrPicId % 2).u(1, 0).u(1, 0).se(0);
        for (int mb = 0; mb < MB_COLUMNS * MB_ROWS; mb++) {
            bits.ue(25).align();
            for (int i = 0; i < 256; i++) {
                bits.u(8, y);
            }
            for (int i = 0; i < 64; i++) {
                bits.u(8, cb);
            }
            for (int i = 0; i < 64; i++) {
                bits.u(8, cr);
            }
        }
        bits.trailing();
        return nal(0x65, bits.bytes());
    }

    private static int clamp(int value) {
        return Math.max(1, Math.min(254, value));
    }

    /** A NAL unit: header byte, then the payload with emulation-prevention bytes inserted. */
    private static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        int zeros = 0;
        for (byte value : rbsp) {
            if (zeros >= 2 && (value & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /** Big-endian byte builder for MP4 boxes and MPEG-TS packets. */
    private static final class Box {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Box u8(int value) {
            out.write(value);
            return this;
        }

        Box u16(int value) {
            return u8(value >>> 8).u8(value);
        }

        Box u32(int value) {
            return u16(value >>> 16).u16(value & 0xFFFF);
        }

        Box zeros(int count) {
            out.writeBytes(new byte[count]);
            return this;
        }

        Box str(String text) {
            out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
            return this;
        }

        Box raw(byte[] bytes) {
            out.writeBytes(bytes);
            return this;
        }

        int size() {
            return out.size();
        }

        byte[] bytes() {
            return out.toByteArray();
        }

        /** These bytes wrapped as the payload of a box of the given type. */
        byte[] box(String type) {
            return new Box().u32(out.size() + 8).str(type).raw(bytes()).bytes();
        }

        /** These bytes wrapped as the payload of a full box (version 0) with the given flags. */
        byte[] full(String type, int flags) {
            return new Box().u32(flags).raw(bytes()).box(type);
        }
    }

    /** Bit writer for H.264 syntax elements (fixed-length and Exp-Golomb codes). */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int length, int value) {
            for (int i = length - 1; i >= 0; i--) {
                current = (current << 1) | ((value >>> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int coded = value + 1;
            int length = 32 - Integer.numberOfLeadingZeros(coded);
            return u(length - 1, 0).u(length, coded);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        Bits align() {
            while (count != 0) {
                u(1, 0);
            }
            return this;
        }

        Bits trailing() {
            return u(1, 1).align();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** The CRC-32 of MPEG-2 sections (polynomial 0x04C11DB7, not reflected, no final xor). */
    private static final class CRC32Mpeg {
        int of(byte[] data) {
            int crc = 0xFFFFFFFF;
            for (byte value : data) {
                crc ^= (value & 0xFF) << 24;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
                }
            }
            return crc;
        }
    }
}
