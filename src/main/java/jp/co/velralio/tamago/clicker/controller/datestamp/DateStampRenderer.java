/*
 * Stamps the current date as text onto an image, driven by a query-style linkData string.
 * formatDate reads the dateformat parameter and builds the date text. drawDate then reads sizepos
 * and color, and sets a font size as a percentage of the larger image dimension. It fits the glyph
 * height to that size and places the text in one of six positions, with a margin equal to the
 * estimated size. It draws into a new transparent bitmap, or into the caller's canvas.
 * TextPosition and DateFormat2 are int code tables indexed by parameter value minus one.
 */
package jp.co.velralio.tamago.clicker.controller.datestamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.support.config.JsonConfig;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;

public final class DateStampRenderer {

    /**
     * Percent added per size step above "s". Because the max equals the default, a settings value
     * can only keep or lower the step.
     */
    public static final Integer defaultIncrementSize = 2;
    public static final Integer minIncrementSize = 1;
    public static final Integer maxIncrementSize = defaultIncrementSize;

    /**
     * Base text height as a percent of max(width, height), with settings bounded to 3..5.
     */
    public static final Integer defaultFontSize = 4;
    public static final Integer minFontSize = 3;
    public static final Integer maxFontSize = 5;

    /**
     * Draw date text onto the canvas.  If no canvas is passed in, a new bitmap will be returned.
     * @param canvas If no canvas is passed in, a new bitmap will be returned.
     * @param width The width of the canvas.
     * @param height The height of the canvas.
     * @param linkData The description data should include date format, size/position, color.
     *                 Example：dateformat=1&sizepos=m4&color=255,255,255
     *                 @dateformat can take the values of 1～3||If this variable isn't there, cancels stamping.|1:yyyy.m.d,2:m.d.yyyy,3:d.m.yyyy
     *                 @sizepos=size4&color=255,255,255
     *                 @size can take the values of s|m|l
     *                 @position can take the values of 1～6|1:upper left,2:upper right,3:bottom left,4:default-bottom right,5:upper center,6:bottom center
     * @param context Context used to read the font size settings; may be null.
     * @return Bitmap of drawing result, or null when drawn onto the given canvas or when nothing was drawn.
     */

    public static Bitmap drawDate(Canvas canvas,
                           int width, int height, String linkData,
                           Context context) {


        // date - get date as formatted string
        String dateString = formatDate(linkData);

        // size/position - get settings
        String sizePosString = "s4";
        // Lowercasing lets keys and size letters match in any case. formatDate has already
        // lowercased its own copy, so this affects only the size and color parsing below.
        linkData = linkData.toLowerCase();
        if (linkData.contains("sizepos=")) {
            // A value counts only if it is followed by '&' or ends the string, so "sizepos=m4x"
            // matches neither pattern and the default "s4" (small, bottom right) stays.
            String patternStringNoAnd = "\\bsizepos=([sml][1-6])&";
            String patternStringIsAnd = "\\bsizepos=([sml][1-6]$)";
            Pattern pNoAnd = Pattern.compile(patternStringNoAnd);
            Pattern pIsAnd = Pattern.compile(patternStringIsAnd);
            Matcher mNoAnd = pNoAnd.matcher(linkData);
            Matcher mIsAnd = pIsAnd.matcher(linkData);
            // An '&'-terminated match anywhere is preferred over one at the end of the string.
            if (mNoAnd.find()) {
                sizePosString = mNoAnd.group(1);
            } else if (mIsAnd.find()) {
                sizePosString = mIsAnd.group(1);
            }
        }

        // color - get RGB values -or- white
        int[] colorArray = {255, 255, 255};
        linkData = linkData.toLowerCase();
        if (linkData.contains("color=")) {
            String patternStringNoAnd = "\\bcolor=(\\d+,\\d+,\\d+)&";
            String patternStringIsAnd = "\\bcolor=(\\d+,\\d+,\\d+$)";
            Pattern pNoAnd = Pattern.compile(patternStringNoAnd);
            Pattern pIsAnd = Pattern.compile(patternStringIsAnd);
            Matcher mNoAnd = pNoAnd.matcher(linkData);
            Matcher mIsAnd = pIsAnd.matcher(linkData);
            boolean colorFound = false;
            // Each '&'-terminated color is tried in order until parseColor flags one valid (index
            // 3 == 1). For example, "color=300,0,0&color=10,20,30&" uses 10,20,30. If none is
            // valid, colorArray holds the white fallback.
            while(mNoAnd.find()){
                colorArray = parseColor(mNoAnd.group(1));
                if (colorArray[3] == 1) {
                    colorFound = true;
                    break;
                }
            }
            // The end-of-string color is consulted only when no '&'-terminated color was valid.
            if (!colorFound && mIsAnd.find()) {
                colorArray = parseColor(mIsAnd.group(1));
            }
        }


        // Stamp only when a date format was given
        if(StringUtil.isNotEmpty(dateString)) {
            Paint textPaint = new Paint();

            textPaint.setColor(Color.rgb(
                colorArray[0],
                colorArray[1],
                colorArray[2]
            ));
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);

            // Text default sizes as a % of the largest image dimension
            float textSize = (context == null ?
                    defaultFontSize : JsonConfig.getInt(
                            (String) ResourceHelper.readRawResource(context,"zclicker_settings"),
                            "DateDefaultFontSize",
                            defaultFontSize,
                            minFontSize,
                            maxFontSize)) * 0.01f;

            // Both settings come from the "zclicker_settings" raw resource, with the default and
            // bounds passed to JsonConfig.getInt. Without a context the defaults are used. The
            // 0.01f turns a percent into a fraction: 4 becomes 0.04 and 2 becomes 0.02.
            float incrementSize = (context == null ?
                    defaultIncrementSize : JsonConfig.getInt(
                    (String) ResourceHelper.readRawResource(context,"zclicker_settings"),
                    "DateIncrementFontSize",
                    defaultIncrementSize,
                    minIncrementSize,
                    maxIncrementSize)) * 0.01f;


            // set text size and location
            switch(sizePosString.charAt(0)){
                // With defaults on a 1000x800 image, "s" gives 1000*0.04=40, "m" gives
                // 1000*0.06=60 and "l" gives 1000*0.08=80.
                case 'm':
                    textSize = (float) Math.max(width,height) * (textSize + incrementSize);
                    break;
                case 'l':
                    textSize = (float) Math.max(width,height) * (textSize + 2*incrementSize);
                    break;
                default:
                    textSize = (float) Math.max(width,height) * textSize;
                    break;
            }
            // currently the font seems to draw with a scale factor that varies with the
            // height of the text, even when it is scaled in the canvas.  Starting with
            // an estimated textSize as above, and then fitting the text (auto-scaling),
            // seems to get us close to the textSize specified
            Rect textRect = new Rect();
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(dateString, 0, dateString.length(), textRect);
            // Bounds top is above the baseline and so negative, which makes (top - bottom) the
            // negative glyph height. The new size is textSize²/height, so the rendered height
            // comes close to textSize. For example, 40 with a measured height of 30 gives
            // |40/(-30/40)| ≈ 53.3. textSize itself keeps the estimate and is reused as the edge
            // margin.
            textPaint.setTextSize(Math.abs(textSize / ((textRect.top - textRect.bottom) / textSize)));  // ensure +ve value
            // The bounds are re-measured at the fitted size, because all placement below uses
            // them.
            textPaint.getTextBounds(dateString, 0, dateString.length(), textRect);

            int pos;
            try {
                // The digit 1..6 minus one indexes the code table, whose codes equal index+1, so
                // pos is the digit itself. Anything unparsable falls back to bottom right.
                pos = TextPosition.values()[Character.getNumericValue(sizePosString.charAt(1)) - 1];
            } catch (Exception e) {
                pos = TextPosition.bottomRight;
            }
            float x = 0;
            float y = 0;
            Bitmap dateBitmap;

            // Without a canvas, a width x height ARGB_8888 bitmap starts fully transparent, so
            // only the text is visible. It is returned for the caller to composite.
            if (canvas == null) {
                dateBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(dateBitmap);

                switch (pos) {
                    case TextPosition.topLeft:
                        // Bounds are relative to the drawing origin at the baseline. Subtracting
                        // left and top puts the text's ink exactly textSize in from the left and
                        // top edges.
                        x = textSize - textRect.left;
                        y = textSize - textRect.top;
                        break;
                    case TextPosition.topRight:
                        x = dateBitmap.getWidth() - textRect.right - textSize;
                        y = textSize - textRect.top;
                        break;
                    case TextPosition.bottomLeft:
                        x = textSize - textRect.left;
                        y = dateBitmap.getHeight() - textRect.bottom - textSize;
                        break;
                    case TextPosition.topCenter:
                        // Integer halves of the width and text width center the ink box, and
                        // subtracting left cancels its offset from the origin.
                        x = (dateBitmap.getWidth() / 2) - (textRect.width() / 2) - textRect.left;
                        y = textSize - textRect.top;
                        break;
                    case TextPosition.bottomCenter:
                        x = (dateBitmap.getWidth() / 2) - (textRect.width() / 2) - textRect.left;
                        y = dateBitmap.getHeight() - textRect.bottom - textSize;
                        break;
                    case TextPosition.bottomRight:
                    default:
                        // Default for code 4 and for any unexpected value: the right and bottom
                        // ink edges sit textSize inside the image.
                        x = dateBitmap.getWidth() - textRect.right - textSize;
                        y = dateBitmap.getHeight() - textRect.bottom - textSize;
                        break;
                }

                canvas.drawText(dateString, x, y, textPaint);

                // return
                return dateBitmap;
            } else {

                // Same placement math against the given width and height. The canvas size itself
                // is not consulted, so they must describe the area being stamped.
                switch (pos) {
                    case TextPosition.topLeft:
                        x = textSize - textRect.left;
                        y = textSize - textRect.top;
                        break;
                    case TextPosition.topRight:
                        x = width - textRect.right - textSize;
                        y = textSize - textRect.top;
                        break;
                    case TextPosition.bottomLeft:
                        x = textSize - textRect.left;
                        y = height - textRect.bottom - textSize;
                        break;
                    case TextPosition.topCenter:
                        x = (width / 2) - (textRect.width() / 2) - textRect.left;
                        y = textSize - textRect.top;
                        break;
                    case TextPosition.bottomCenter:
                        x = (width / 2) - (textRect.width() / 2) - textRect.left;
                        y = height - textRect.bottom - textSize;
                        break;
                    case TextPosition.bottomRight:
                    default:
                        x = width - textRect.right - textSize;
                        y = height - textRect.bottom - textSize;
                        break;
                }

                canvas.drawText(dateString, x, y, textPaint);

                // Drawing went onto the caller's canvas, so there is no bitmap to return.
                return null;
            }
        }
        // Reached when formatDate produced no text, for example when there is no "dateformat="
        // key. Nothing is drawn, even onto a given canvas.
        return null;

    }

    /**
     * Int constants stand in for an enum so they can be used in switch cases. The array order
     * matters because callers index it with code-1.
     */
    public static final class TextPosition {


        public static final int topLeft = 1, topRight = 2, bottomLeft = 3,
                bottomRight = 4, topCenter = 5, bottomCenter = 6;

        private static final int[] positionCodes = new int[] { topLeft, topRight, bottomLeft, bottomRight, topCenter, bottomCenter };

        public static int[] values() {
            // A clone is returned so callers cannot alter the shared lookup table.
            return positionCodes.clone();
        }

        protected TextPosition() {
        }
    }

    /**
     * Same pattern as TextPosition, here for the date layout order selected by dateformat.
     */
    public static final class DateFormat2 {


        public static final int yearFirst = 1, monthFirst = 2, dayFirst = 3;

        private static final int[] formatCodes = new int[] { yearFirst, monthFirst, dayFirst };

        public static int[] values() {
            return formatCodes.clone();
        }

        protected DateFormat2() {
        }
    }

    /**
     * Formats the current time with the platform's default locale and time zone. It returns null
     * only when the "dateformat=" key is absent. A present key with a value outside 1..3, or with
     * trailing characters, falls back to year-first.
     */
    public static String formatDate(String linkData){
        String dateString;
        Date date = new Date();
        int dateFormat;
        SimpleDateFormat dateFormatter;

        linkData = linkData.toLowerCase();
        if (linkData.contains("dateformat=")) {
            String patternStringNoAnd = "\\bdateformat=([1-3])&";
            String patternStringIsAnd = "\\bdateformat=([1-3]$)";
            Pattern pNoAnd = Pattern.compile(patternStringNoAnd);
            Pattern pIsAnd = Pattern.compile(patternStringIsAnd);
            Matcher mNoAnd = pNoAnd.matcher(linkData);
            Matcher mIsAnd = pIsAnd.matcher(linkData);
            if (mNoAnd.find()) {
                // The regex allows only 1..3, so the index 0..2 is always in range.
                dateFormat = DateFormat2.values()[Integer.parseInt(mNoAnd.group(1)) - 1];
            } else if (mIsAnd.find()) {
                dateFormat = DateFormat2.values()[Integer.parseInt(mIsAnd.group(1)) - 1];
            } else {
                dateFormat = DateFormat2.values()[0];
            }
        }
        else {
            return null;
        }

        switch (dateFormat) {
            case DateFormat2.monthFirst:
                // Single M and d mean no zero padding, so the fifth day of the third month gives
                // "3.5." followed by the year.
                dateFormatter = new SimpleDateFormat("M.d.yyyy");
                dateString = dateFormatter.format(date);
                break;
            case DateFormat2.dayFirst:
                dateFormatter = new SimpleDateFormat("d.M.yyyy");
                dateString = dateFormatter.format(date);
                break;
            case DateFormat2.yearFirst:
            default:
                dateFormatter = new SimpleDateFormat("yyyy.M.d");
                dateString = dateFormatter.format(date);
                break;
        }

        return dateString;
    }


    /**
     * Parse colors from field. if wrong color code, then return white("255,255,255").
     */
    private static int[] parseColor(String linkData) {
        // The fourth slot is a validity flag read by drawDate: 1 means the parsed channels are
        // used, and 0 means the white fallback.
        int[] colorArray = {255,255,255,0};
        // The value is split at its commas into red, green and blue parts, so "10,20,30" yields
        // channels 10, 20 and 30.
        String redText = StringUtil.truncateAt(linkData, ",");
        String restText = StringUtil.substringAfter(linkData, ",");
        String greenText = StringUtil.truncateAt(restText, ",");
        String blueText = StringUtil.substringAfter(restText, ",");

        // drawDate's patterns pass digits only, so each part parses as a number.
        colorArray[0] = Integer.parseInt(redText);
        colorArray[1] = Integer.parseInt(greenText);
        colorArray[2] = Integer.parseInt(blueText);
        colorArray[3] = 1;

        // If any channel exceeds 255, all three reset to white and the flag clears, so drawDate
        // keeps searching for another color. Negative values cannot reach here because the
        // patterns admit only digits.
        if (colorArray[0] > 255 || colorArray[1] > 255 || colorArray[2] > 255) {
            colorArray[0] = 255;
            colorArray[1] = 255;
            colorArray[2] = 255;
            colorArray[3] = 0;
        }
        return colorArray;
    }


}
