package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Random;

import net.zalrifen.games.app.R;

/**
 * Helper utilities for the captcha shown in the forgot-password view.
 * <p>
 * Draws a randomised 5-digit image with random colours and skew effects using Android {@link Canvas}.
 */
public class CaptchaUtils {

    /**
     * Draws a 5-digit captcha string on the given {@link Bitmap}.
     * Each digit is drawn with a random colour and a random text-skew transformation.
     *
     * @param activity       current activity (needed for screen scale)
     * @param bitmapToModify the bitmap on which the captcha is drawn (mutated in-place)
     * @return the 5-character numeric captcha string, or {@code null} on error
     */
    public static String drawCaptcha(Activity activity, Bitmap bitmapToModify) {
        // Any exception aborts the whole drawing and returns null, so callers must handle a null
        // captcha string.
        try {
            float scaleFactor = AppUtils2.getScreenScale(activity);
            Random random = new Random();
            Paint paint = new Paint();
            Typeface typeface = Typeface.create("Helvetica", Typeface.BOLD);

            // Generate 5 random digits [1-9]
            final int firstNumber = random.nextInt(9) + 1;
            // Digits are drawn from 1 to 9, so the captcha never contains a zero.
            final int secondNumber = random.nextInt(9) + 1;
            final int thirdNumber = random.nextInt(9) + 1;
            final int fourthNumber = random.nextInt(9) + 1;
            final int fifthNumber = random.nextInt(9) + 1;

            // Text size follows the screen scale, e.g. a scale of 2.0 gives 40 px digits.
            float textSize = 20 * scaleFactor;
            paint.setTextSize(textSize);
            paint.setTypeface(typeface);

            String captchaString = "" + firstNumber + secondNumber + thirdNumber + fourthNumber + fifthNumber;
            // The bitmap height must exceed 25 * scale. Otherwise the bound for the vertical
            // offset is not positive, nextInt throws and the method returns null.
            Random randomGenerator = new Random();

            // Initial vertical position and horizontal margin
            int textYPosition = (int) textSize + randomGenerator.nextInt(bitmapToModify.getHeight() - (int) (25 * scaleFactor));
            // The left margin is 5 to 19 px at scale 1.0, or 10 to 39 px at scale 2.0.
            final int RANDOM_LEFT_MARGIN = randomGenerator.nextInt((int) (15 * scaleFactor)) + (int) (5 * scaleFactor);
            // Each digit moves 15 px * scale to the right. Five digits need about the margin plus
            // 75 * scale of width, and anything past the edge is clipped.
            int padding = (int) (15 * scaleFactor);

            // Each digit from 1 to 9 is a single character, so index i here matches position i of
            // captchaString.
            char[] nums = {String.valueOf(firstNumber).toCharArray()[0],
                    String.valueOf(secondNumber).toCharArray()[0],
                    String.valueOf(thirdNumber).toCharArray()[0],
                    String.valueOf(fourthNumber).toCharArray()[0],
                    String.valueOf(fifthNumber).toCharArray()[0]};

            int xOffset = RANDOM_LEFT_MARGIN;

            for (int i = 0; i < 5; i++) {
                // Every canvas draws into the same bitmap, so all five digits build up in it.
                Canvas paintCanvas = new Canvas(bitmapToModify);
                double skewTemp;
                // The difference of two nextFloat values lies between -1 and 1. Values outside
                // -0.4 to 0.4 are rejected, which keeps every digit's tilt within that range.
                do {
                    skewTemp = random.nextFloat() - random.nextFloat();
                } while (-0.4 > skewTemp || skewTemp > 0.4);

                paint.setTextSkewX((float) skewTemp);

                paint.setColor(Color.parseColor(randomHexColor()));

                // Draws only character i. All digits share one baseline and differ only in x,
                // colour and skew.
                paintCanvas.drawText(nums, i, 1, xOffset, textYPosition, paint);

                paint.setTextSkewX(0);

                paint.setColor(Color.parseColor(randomHexColor()));

                xOffset = xOffset + padding;
            }

            // The returned string lists the drawn digits in drawing order.
            return captchaString;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a random hex colour from a fixed palette.
     */
    public static String randomHexColor() {
        try {
            String[] colours = {
                    "#060606", "#333030", "#323330",
                    "#365e29", "#a30f20", "#1b47a1",
                    "#511c73", "#371f46", "#125812",
                    "#576e09", "#4c503e", "#1a6f68",
                    "#393c3c", "#074101", "#2b212f",
                    "#2f0902", "#184e38", "#434708",
                    "#263924"
            };
            // The palette has 19 entries, indexes 0 to 18. Any failure falls back to black.
            return colours[AppUtils2.randomInt(0, 18)];
        } catch (Exception ignored) {
            return "#000000";
        }
    }

    /**
     * Verifies whether the number entered by the user inside the captcha EditText
     * matches the text stored on the associated ImageView's tag.
     *
     * @param activity   current activity
     * @param tempSubmit a view whose parent holds the captcha fields
     * @return {@code true} if the captcha matches, {@code false} otherwise
     */
    public static boolean verifyNumber(Activity activity, View tempSubmit) {
        // strOut stays null unless there is a message for the user. The finally block shows it
        // only when set, so exceptions fail silently.
        String strOut = null;
        try {
            AppUtils2.hideKeyboard(activity);

            final ViewGroup rootView = (ViewGroup) tempSubmit.getParent();
            if (rootView == null) {
                return false;
            }

            Resources res = activity.getResources();
            // Index 0 must be the captcha input field and index 1 the captcha image.
            EditText editText = (EditText) AppUtils.findViewByIdSafe(rootView, AppState.viewIds[0]);
            ImageView imgView = (ImageView) AppUtils.findViewByIdSafe(rootView, AppState.viewIds[1]);

            if (imgView == null || editText == null) {
                return false;
            }

            // A tag that is not a String throws here. A null tag throws at equals. Either way the
            // method returns false with no message.
            String validNum = (String) imgView.getTag();
            String strNum = editText.getText().toString();

            // Empty input shows the enter_number message through the finally block.
            if (strNum.length() < 1) {
                strOut = res.getString(R.string.enter_number);
                return false;
            }
            // This is an exact match, so any extra spaces in the input fail the check.
            if (validNum.equals(strNum)) {
                AppUtils2.hideKeyboardFor(activity, editText);
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                return true;
            }
            // A mismatch falls through to return false after the finally block shows this message.
            strOut = res.getString(R.string.wrong_number);
        } catch (Exception ignored) {
        } finally {
            if (strOut != null) {
                ViewUtils.showShakeError(activity, strOut, R.id.sview_forgot_pass);
            }
        }
        return false;
    }

    /**
     * Picks a random colour constant (as an {@code int}) that has not been picked before
     * (tracked in {@link app.state.AppState#selectedIds}, which each new captcha image resets).
     */
    public static int randomColor() {
        int returnInt = Color.WHITE;
        try {
            Random rnd = new Random();
            int generatedInt;
            // Indexes 0 to 8 are tried until one is not in app.state.AppState.selectedIds. The pick is
            // recorded so later calls skip it.
            do {
                generatedInt = rnd.nextInt(9);
            } while (app.state.AppState.selectedIds.contains(generatedInt));

            app.state.AppState.selectedIds.add(generatedInt);
            switch (generatedInt) {
                case 0:
                    returnInt = Color.parseColor("#3399ff");
                    break;
                case 1:
                    returnInt = Color.CYAN;
                    break;
                case 2:
                    returnInt = Color.DKGRAY;
                    break;
                case 3:
                    returnInt = Color.GRAY;
                    break;
                case 4:
                    returnInt = Color.GREEN;
                    break;
                case 5:
                    returnInt = Color.MAGENTA;
                    break;
                case 6:
                    returnInt = Color.RED;
                    break;
                case 7:
                    returnInt = Color.YELLOW;
                    break;
            }
        } catch (Exception ignored) {
        }
        return returnInt;
    }

    /**
     * Draws the given bitmap with a solid-colour border onto a new bitmap.
     * The framed bitmap is not returned.
     *
     * @param bitmap      the bitmap to frame
     * @param borderColor ARGB colour constant
     * @param borderWidth thickness of the border in pixels
     */
    public static void addBorder(Bitmap bitmap, int borderColor, int borderWidth) {
        try {
            // The border surrounds the image, so each side grows by twice the width. For example,
            // 100x50 with width 4 becomes 108x58.
            int dstWidth = bitmap.getWidth() + (borderWidth * 2);
            int dstHeight = bitmap.getHeight() + (borderWidth * 2);
            Bitmap dst = Bitmap.createBitmap(dstWidth, dstHeight, bitmap.getConfig());

            Canvas canvas = new Canvas(dst);
            Paint paint = new Paint();
            paint.setColor(borderColor);

            // The whole destination is filled with the border colour first. The bitmap then covers
            // all but a frame of borderWidth on each side.
            canvas.drawRect(0, 0, dst.getWidth(), dst.getHeight(), paint);

            // FILTER_BITMAP_FLAG turns on bitmap filtering for this draw.
            Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(bitmap, borderWidth, borderWidth, imagePaint);
        } catch (Exception ignored) {
        }
    }
}
