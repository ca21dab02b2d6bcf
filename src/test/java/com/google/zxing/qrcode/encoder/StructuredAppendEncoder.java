package com.google.zxing.qrcode.encoder;

import java.nio.charset.StandardCharsets;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitArray;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

/**
 * Test only: one part of a structured-append QR record. ZXing's writer has no structured append,
 * so this puts the header (position, part count, parity) before ZXing's own byte segment and
 * builds the symbol with its encoder's steps, in the smallest version that holds it at level L.
 */
public final class StructuredAppendEncoder {

    private StructuredAppendEncoder() {
    }

    /** The modules of part position (0-based) of total, for an ASCII text. */
    public static ByteMatrix encode(String part, int position, int total, int parity) throws WriterException {
        ErrorCorrectionLevel level = ErrorCorrectionLevel.L;
        BitArray data = new BitArray();
        Encoder.appendBytes(part, Mode.BYTE, data, StandardCharsets.ISO_8859_1);
        for (int number = 1; number <= 40; number++) {
            Version version = Version.getVersionForNumber(number);
            BitArray bits = new BitArray();
            bits.appendBits(Mode.STRUCTURED_APPEND.getBits(), 4);
            bits.appendBits(position << 4 | (total - 1), 8);
            bits.appendBits(parity, 8);
            Encoder.appendModeInfo(Mode.BYTE, bits);
            Encoder.appendLengthInfo(part.length(), version, Mode.BYTE, bits);
            bits.appendBitArray(data);
            Version.ECBlocks blocks = version.getECBlocksForLevel(level);
            int dataBytes = version.getTotalCodewords() - blocks.getTotalECCodewords();
            if (bits.getSize() > dataBytes * 8) {
                continue;
            }
            Encoder.terminateBits(dataBytes, bits);
            BitArray all = Encoder.interleaveWithECBytes(bits, version.getTotalCodewords(), dataBytes,
                    blocks.getNumBlocks());
            int side = version.getDimensionForVersion();
            ByteMatrix matrix = new ByteMatrix(side, side);
            MatrixUtil.buildMatrix(all, level, version, 0, matrix);
            return matrix;
        }
        throw new WriterException("too long");
    }
}
