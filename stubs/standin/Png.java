// Part of the game server stand-in (see GameServerStandIn): the few PNG images it hands out (the captcha,
// the server's logo), written as plain 8-bit RGB PNGs.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds small PNG images in memory: solid fills, or digits drawn from the 3x5 DIGITS masks, each
 * lit cell a scale-by-scale block, with a one-cell margin and a blank column between digits.
 * encode writes each row as a filter byte 0 plus RGB bytes and deflates all rows into one IDAT;
 * chunk frames IHDR, IDAT and IEND as length, type, data and a CRC32 of type and data.
 */
final class Png {
    /** Digits 0-9 on a 3x5 grid, one string of 15 cells per digit, row by row. */
    private static final String[] DIGITS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    private Png() {
    }

    /** One colour (0xRRGGBB) over the whole image. */
    static byte[] solid(int width, int height, int rgb) {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, rgb);
        return encode(width, height, pixels);
    }

    /** The digits of text drawn dark on a light ground, each grid cell scale pixels wide. */
    static byte[] digits(String text, int scale) {
        int cols = text.length() * 4 + 1;
        int rows = 7;
        int width = cols * scale;
        int height = rows * scale;
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, 0xE8E8D0);
        for (int n = 0; n < text.length(); n++) {
            String cells = DIGITS[text.charAt(n) - '0'];
            for (int cy = 0; cy < 5; cy++) {
                for (int cx = 0; cx < 3; cx++) {
                    if (cells.charAt(cy * 3 + cx) != '1') {
                        continue;
                    }
                    int x0 = (1 + n * 4 + cx) * scale;
                    int y0 = (1 + cy) * scale;
                    for (int y = y0; y < y0 + scale; y++) {
                        for (int x = x0; x < x0 + scale; x++) {
                            pixels[y * width + x] = 0x202060;
                        }
                    }
                }
            }
        }
        return encode(width, height, pixels);
    }

    static byte[] encode(int width, int height, int[] pixels) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + width * 3];
                for (int y = 0; y < height; y++) {
                    row[0] = 0; // filter: none
                    for (int x = 0; x < width; x++) {
                        int p = pixels[y * width + x];
                        row[1 + x * 3] = (byte) (p >> 16);
                        row[2 + x * 3] = (byte) (p >> 8);
                        row[3 + x * 3] = (byte) p;
                    }
                    z.write(row);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits, RGB, deflate, no filter method, no interlace
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
