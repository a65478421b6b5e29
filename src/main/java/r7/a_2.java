package r7;

import app.errors.c_2;
import app.errors.g_2;

import java.util.Map;

import k7.b_2;

import t7.f_2;

public final class a_2 implements g_2 {
    // Scales the code's modules into the requested size, centred, with a quiet zone of the given margin.
    private static b_2 b(f_2 result, int width, int height, int margin) {
        t7.b_2 byteMatrix = result.a();
        // Without an encoded matrix there is nothing to draw.
        if (byteMatrix == null) {
            throw new IllegalStateException();
        } else {
            int matrixWidth = byteMatrix.e();
            int matrixHeight = byteMatrix.d();
            // Margin is added on both sides: a 21-module code with margin 4 needs 29.
            int outputWidth = matrixWidth + (margin << 1);
            int outputHeight = matrixHeight + (margin << 1);
            // The target never shrinks below code plus margins, so each scale quotient is at least
            // 1; a width or height of 0 yields the minimum size.
            int requestedWidth = Math.max(width, outputWidth);
            int requestedHeight = Math.max(height, outputHeight);
            // Example: 21 modules, margin 4, width 200 give 200/29 = 6 px per module and left
            // padding (200 - 126) / 2 = 37, at least margin * scale.
            int scale = Math.min(requestedWidth / outputWidth, requestedHeight / outputHeight);
            int leftPadding = (requestedWidth - matrixWidth * scale) / 2;
            int topPadding = (requestedHeight - matrixHeight * scale) / 2;
            b_2 output = new b_2(requestedWidth, requestedHeight);
            int y = 0;

            for (int outputY = topPadding; y < matrixHeight; outputY += scale) {
                int x = 0;

                for (int outputX = leftPadding; x < matrixWidth; outputX += scale) {
                    // Only modules equal to 1 are filled; everything else is left as it is in the
                    // new output matrix.
                    if (byteMatrix.b(x, y) == 1) {
                        output.i(outputX, outputY, scale, scale);
                    }
                    ++x;
                }

                ++y;
            }

            return output;
        }
    }

    // Validates the arguments and hints, encodes the contents and renders the result.
    @Override
    public b_2 a(String contents, h7.a_2 format, int width, int height, Map<c_2, ?> hints) {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        } else if (format != h7.a_2.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got ".concat(String.valueOf(format)));
        } else if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + "x" + height);
        } else {
            // Defaults used when hints is null or lacks the key.
            s7.a_2 errorCorrection = s7.a_2.L;
            int margin = 4;
            if (hints != null) {
                if (hints.containsKey(c_2.ERROR_CORRECTION)) {
                    // An unknown level name throws from valueOf, and a non-numeric margin throws
                    // from parseInt.
                    errorCorrection = s7.a_2.valueOf(hints.get(c_2.ERROR_CORRECTION).toString());
                }

                if (hints.containsKey(c_2.MARGIN)) {
                    margin = Integer.parseInt(hints.get(c_2.MARGIN).toString());
                }
            }

            f_2 result = t7.c_2.n(contents, errorCorrection, hints);
            return b(result, width, height, margin);
        }
    }
}
