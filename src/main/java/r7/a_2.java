/*
 * Encodes text as a QR code with ZXing's Encoder and renders its modules into a BitMatrix of the
 * requested size. The five-argument encode checks its arguments and reads error correction and
 * margin from the hints, with defaults of L and 4. It passes the encoded code to b, which scales
 * each module to a square block and centres the result.
 */
package r7;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

public final class a_2 implements Writer {
    // Scales the code's modules into the requested size, centred, with a quiet zone of the given margin.
    private static BitMatrix b(QRCode result, int width, int height, int margin) {
        ByteMatrix byteMatrix = result.getMatrix();
        if (byteMatrix == null) {
            throw new IllegalStateException();
        } else {
            int matrixWidth = byteMatrix.getWidth();
            int matrixHeight = byteMatrix.getHeight();
            // The margin is added on both sides, so a 21-module code with margin 4 needs 29 cells
            // each way.
            int outputWidth = matrixWidth + (margin << 1);
            int outputHeight = matrixHeight + (margin << 1);
            // A requested size smaller than that, including 0, is raised to it, which gives a
            // scale of 1.
            int requestedWidth = Math.max(width, outputWidth);
            int requestedHeight = Math.max(height, outputHeight);
            // This is the largest integer scale that fits in both directions: for 100x100 and 29
            // cells it is 100 / 29 = 3.
            int scale = Math.min(requestedWidth / outputWidth, requestedHeight / outputHeight);
            // Padding is taken from the bare matrix size, so the quiet zone lies inside it: (100 -
            // 21 * 3) / 2 = 18 pixels.
            int leftPadding = (requestedWidth - matrixWidth * scale) / 2;
            int topPadding = (requestedHeight - matrixHeight * scale) / 2;
            BitMatrix output = new BitMatrix(requestedWidth, requestedHeight);
            int y = 0;

            for (int outputY = topPadding; y < matrixHeight; outputY += scale) {
                int x = 0;

                for (int outputX = leftPadding; x < matrixWidth; outputX += scale) {
                    // Only modules with value 1 are painted, and all other pixels stay unset in
                    // the new matrix.
                    if (byteMatrix.get(x, y) == 1) {
                        output.setRegion(outputX, outputY, scale, scale);
                    }
                    ++x;
                }

                ++y;
            }

            return output;
        }
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    // Validates the arguments and hints, encodes the contents and renders the result.
    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        } else if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got ".concat(String.valueOf(format)));
        } else if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + "x" + height);
        } else {
            ErrorCorrectionLevel errorCorrection = ErrorCorrectionLevel.L;
            int margin = 4;
            if (hints != null) {
                if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                    // The hint is read through toString, so either the enum value or its name as a
                    // string works, and an unknown name throws IllegalArgumentException.
                    errorCorrection = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
                }

                if (hints.containsKey(EncodeHintType.MARGIN)) {
                    // This hint is also read through toString, so an Integer or a numeric string
                    // works, and other text throws NumberFormatException.
                    margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
                }
            }

            QRCode result = Encoder.encode(contents, errorCorrection, hints);
            return b(result, width, height, margin);
        }
    }
}
