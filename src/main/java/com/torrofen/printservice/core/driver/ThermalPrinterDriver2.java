/*
 * Prints pages on a raster printer by rendering each page into horizontal bitmap bands,
 * thresholding them to 1-bit rows and writing byte commands to the transport's stream. The
 * constructor registers paper sizes and a printout mode chosen by substrings of the model name,
 * and setDriverOption later rescales the custom roll sizes from a pixel size. checkPrintAllowed
 * first probes memory for the largest band height that fits, then renders, packs and trims rows
 * band by band for each copy and page. It calls addLineFeeds for runs of blank rows and
 * trimRowBytes for each inked row, after setting firstInkedByte for that row.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.R;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Driver that sends each page as 1-bit raster bands, leaving out blank rows and the white bytes at
 * both ends of each row. The band loop and trimRowBytes share firstInkedByte, so two prints must not
 * run on one instance at once.
 */
public class ThermalPrinterDriver2 extends PrinterDriver {

    // index of the first non-empty byte in the current row
    int firstInkedByte = 0;

    /**
     * Builds the paper and printout-mode choices from substrings of the model name and applies
     * each; a model matching none of the paper substrings gets a paper choice with no values and
     * no default.
     */
    public ThermalPrinterDriver2(String name, String model, TransportBase transport, Context context) {

        super(name, model, transport, context);

        ChoiceParameter parameterPaper = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);

        if (model.contains("MDP58")) {
            // Sizes are in points, 72 per inch, so 164 by 216 is about 2.28 by 3 inches, and the
            // printable Rect starts 14 points in from the left. The last argument is read back as
            // an integer at each page start.
            parameterPaper.addValue(new PaperSize(context, "2x3in", R.string.paper_2x3,
                    164, 216,
                    new Rect(9 + 5, 0, 150, 216), "240"));
            parameterPaper.addValue(new PaperSize(context, "custom_roll_2_inch", R.string.paper_roll_custom_2_inch,
                    164, 216,
                    new Rect(9 + 5, 0, 150, 216), "384"));

            // Index 0 is the first value added here, since sortValues runs only after the default
            // and selection are set.
            parameterPaper.setDefaultValue(parameterPaper.getValuesList().get(0));
            try {
                parameterPaper.setSelectedValue(parameterPaper.getValuesList().get(0), false);
            } catch (Exception e) {
                // A failed selection is reported and construction goes on with the default already
                // set.
                PrinterManager.reportError(e);
            }
        } else if (model.contains("MTP58")) {
            parameterPaper.addValue(new PaperSize(context, "2x3in", R.string.paper_2x3,
                    164, 216,
                    new Rect(9 + 5, 0, 150,
                            216), "384"));
            parameterPaper.addValue(new PaperSize(context, "custom_roll_2_inch",
                    R.string.paper_roll_custom_2_inch, 136,
                    216,
                    new Rect(9 + 5, 0, 150,
                            216), "384"));

            parameterPaper.setDefaultValue(parameterPaper.getValuesList().get(0));
            try {
                parameterPaper.setSelectedValue(parameterPaper.getValuesList().get(0), false);
            } catch (Exception e) {
                PrinterManager.reportError(e);
            }
        } else if (model.contains("MLP80") || model.contains("MTP80")) {
            parameterPaper.addValue(new PaperSize(context, "2x3in", R.string.paper_2x3,
                    164, 216,
                    new Rect(9 + 5, 0, 150,
                            216), "384"));
            parameterPaper.addValue(new PaperSize(context, "custom_roll_2_inch",
                    R.string.paper_roll_custom_2_inch, 136,
                    216,
                    new Rect(9 + 5, 0, 150,
                            216), "384"));
            parameterPaper.addValue(new PaperSize(context, "3x6in",
                    R.string.paper_3x6, 216, 432,
                    new Rect(9 + 5, 0, 202, 432),
                    "576"));
            parameterPaper.addValue(new PaperSize(context, "custom_roll_3_inch",
                    R.string.paper_roll_custom_3_inch, 216, 432,
                    new Rect(9 + 5, 0, 202, 432),
                    "576"));

            // Index 2 is "3x6in", the third value added, so these models default to the 3-inch
            // sheet whatever order sortValues gives later.
            parameterPaper.setDefaultValue(parameterPaper.getValuesList().get(2));
            try {
                parameterPaper.setSelectedValue(parameterPaper.getValuesList().get(2), false);
            } catch (Exception e) {
                PrinterManager.reportError(e);
            }
        }

        parameterPaper.sortValues();
        applyParameters(parameterPaper);

        ChoiceParameter parameterPrintoutMode = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
        if (model.contains("MDP58")) {
            // This model gets "127x127" and all others "203x203"; the worked numbers below assume
            // 203 dpi on both axes.
            parameterPrintoutMode.addValue(new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "127x127"));
        } else {
            parameterPrintoutMode.addValue(new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "203x203"));
        }

        // Only "normal" is added above, so this loop makes it both the default and the selection.
        for (ParameterValue value : parameterPrintoutMode.getValuesList()) {
            if (value.getId().equals("normal")) {
                parameterPrintoutMode.setDefaultValue(value);
                try {
                    parameterPrintoutMode.setSelectedValue(value, false);
                } catch (Exception e) {
                    PrinterManager.reportError(e);
                }
            }
        }

        applyParameters(parameterPrintoutMode);

    }

    /**
     * Converts the pixel size to points and rescales only the custom roll entries, so their height
     * keeps that aspect ratio against their fixed point width. Example: width 384, height 600, dpi
     * 203 give width_pt 136 and height_pt 212, so a roll 164 points wide gets height 164*212/136 =
     * 255 and area bottom 246. A width below dpi/72 pixels makes width_pt 0, and the division then
     * throws ArithmeticException.
     */
    @Override
    public void setDriverOption(int width, int height, int dpi) {
        // update paper parameter static info (height and area)
        int height_pt = height * 72 / dpi;
        int width_pt = width * 72 / dpi;

        for (ParameterValue value : getParameters().getParameter("paper").getValuesList()) {
            if (value.getId().equals("custom_roll_2_inch") || value.getId().equals("custom_roll_3_inch")
                    || value.getId().equals("custom_roll_4_inch")) {
                PaperSize paperSize = (PaperSize) value;
                paperSize.height = paperSize.width * height_pt / width_pt;
                // The printable area ends 9 points above the new height; its other edges stay as
                // constructed.
                paperSize.area.bottom = paperSize.height - 9;
            }
        }
    }

    /**
     * Returns false without calling the listener if the base check fails; otherwise the listener
     * gets onStart, page events and onFinish, and the whole print runs before this returns.
     */
    @Override
    public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener listener) {
        if (!super.checkPrintAllowed(pages, copies, listener)) {
            return false;
        }
        PrintResult result = PrintResult.OK;
        listener.onStart();

        int bandHeight = 1024;
        OutputStream os = null;
        Bitmap bitmap = null;
        boolean oomRecovering = false;
        int pagesPrinted = 0;
        try {
            int resolution_x = getParameters().getHorizontalDpi();
            int resolution_y = getParameters().getVerticalDpi();

            // Point values become pixels through integer division. Example for 2x3in at 203 dpi:
            // left 14*203/72 = 39, right (164-150)*203/72 = 39, width 164*203/72 = 462, so
            // page_width is 462-39-39 = 384, which matches its "384" format string; top and bottom
            // margins are 0, so page_height is 216*203/72 = 609.
            int margin_left = getParameters().getPrintArea().left * resolution_x / 72;
            int margin_right = (getParameters().getWidth() - getParameters().getPrintArea().right) * resolution_x / 72;
            int margin_top = getParameters().getPrintArea().top * resolution_y / 72;
            int margin_bottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * resolution_y / 72;

            int page_width = getParameters().getWidth() * resolution_x / 72 - margin_left - margin_right;
            int page_height = getParameters().getHeight() * resolution_y / 72 - margin_top - margin_bottom;

            // Each pass tries a band bitmap of page_width by bandHeight pixels; a pass that fails,
            // or whose 4-byte-per-pixel size is not under 16 MiB, halves bandHeight: 1024, 512,
            // 256 and so on. The loop gives up once bandHeight is 4 or less, which leaves bitmap
            // null.
            do {
                if (bandHeight <= 4) {
                    // tried to allocate as much as possible, but still OOM
                    break;
                }

                MemoryManager.collectGarbage();

                try {
                    //recalculate margins
                    margin_left = getParameters().getPrintArea().left * resolution_x / 72;
                    margin_right = (getParameters().getWidth() - getParameters().getPrintArea().right) * resolution_x / 72;
                    margin_top = getParameters().getPrintArea().top * resolution_y / 72;
                    margin_bottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * resolution_y / 72;

                    page_width = getParameters().getWidth() * resolution_x / 72 - margin_left - margin_right;
                    page_height = getParameters().getHeight() * resolution_y / 72 - margin_top - margin_bottom;

                    int maxBitmapSize = 16777216;
                    // Example: page_width 384 and bandHeight 1024 need 384*4*1024 = 1572864 bytes,
                    // under the 16777216 limit, so the first pass tries the full 1024-row band.
                    if (page_width * 4 * bandHeight < maxBitmapSize) {
                        bitmap = Bitmap.createBitmap(page_width, bandHeight, Bitmap.Config.ARGB_8888);
                        if (bitmap != null) {
                            int[] bitmapBuffer = new int[page_width * 129];
                            byte[] reserve = new byte[65536];

                            // try to allocate something bigger then 65536
                            Bitmap testBitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
                            // Once the band bitmap, the 129-row int buffer, the 64 KiB array and
                            // the 1024x256 test bitmap are all allocated, only the test bitmap is
                            // recycled, and break leaves before the halving, so bandHeight keeps
                            // the size that worked.
                            if (bitmapBuffer != null && reserve != null && testBitmap != null) {
                                testBitmap.recycle();
                                break;
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // On an out-of-memory error a band bitmap already built is released so the
                    // next, smaller pass starts without it; with no bitmap, one extra garbage
                    // collection runs once bandHeight is below 256.
                    if (bitmap != null) {
                        bitmap.recycle();
                        bitmap = null;
                    } else if (!oomRecovering && bandHeight < 128 * 2) {
                        oomRecovering = true;
                        MemoryManager.collectGarbage();
                    }
                }
                bandHeight /= 2;

            } while (true);

            // Single-pass loop so that break can skip the printing and jump to the end of the
            // outer try.
            do {

                MemoryManager.collectGarbage();

                // A null bitmap means the probe found no band size that fits, so the print ends
                // with an out-of-memory page-size error before the stream is opened.
                if (bitmap == null) {
                    result = PrintResult.PRINTING_ERROR;
                    result.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
                }

                if (result != PrintResult.OK) {
                    break;
                }

                if (result != PrintResult.OK) {
                    break;
                }

                // Every copy and page goes over this one stream, which stays open until the
                // finally below closes the transport.
                os = transport.openStream(false);

                // Copies repeat the whole page list; a cancel stops before the next copy or page,
                // and the band loop checks it as well.
                for (int i = 0; i < copies; i++) {

                    if (listener.isCancelled()) {
                        break;
                    }

                    for (int p = 0; p < pages.size(); p++) {

                        if (listener.isCancelled()) {
                            break;
                        }

                        listener.onPageStart(p);

                        PrintPage page = pages.elementAt(p);

                        // Parsed from the selected paper's format string, so a non-numeric value
                        // throws NumberFormatException and the print ends in the outer catch.
                        int densityMode = Integer.parseInt(((PaperSize) getParameters().getParameter("paper")
                                .getSelectedValue()).format);

                        listener.onPageProgress(p, 0);

                        // Renders the page in horizontal slices of up to bandHeight rows, starting
                        // at band_pos.
                        int band_pos = 0;
                        do {
                            // A cancel in mid-page also takes this path, so the closing three
                            // bytes are still written and the page still counts in pagesPrinted.
                            if (band_pos >= page_height || listener.isCancelled()) {
                                os.write(new byte[]{29, 'D', 0});
                                os.flush();
                                pagesPrinted++;
                                break;
                            }

                            // Example: page_height 609 with bandHeight 1024 gives a single 609-row
                            // band; with bandHeight 256 the bands are 256, 256 and 97 rows.
                            int band_height = page_height - band_pos;
                            if (band_height > bandHeight) {
                                band_height = bandHeight;
                            }

                            // The previous band's bitmap, or the probe bitmap on the first band,
                            // is released before the next one is rendered, so only one band is
                            // held at a time.
                            if (bitmap != null) {
                                bitmap.recycle();
                                bitmap = null;
                                MemoryManager.collectGarbage();
                            }

                            try {
                                // The Rect is in page pixels offset by the margins: page_width
                                // columns from margin_left, and band_height rows from margin_top +
                                // band_pos.
                                bitmap = page.getBitmap(new Rect(margin_left, margin_top + band_pos, margin_left + page_width, margin_top + band_pos + band_height));
                            } catch (OutOfMemoryError e) {
                                MemoryManager.collectGarbage();
                                // The smaller bandHeight holds for this and all later bands and
                                // pages; band_pos is unchanged, so continue re-renders the same
                                // slice. Below 4 rows the print fails with the out-of-memory
                                // message.
                                bandHeight /= 2;
                                if (bandHeight < 4) {
                                    throw new Exception(context.getString(R.string.error_oom));
                                }
                                // retry the same band with a smaller height
                                continue;
                            }

                            // Collects the band's byte chunks in send order while count keeps
                            // their total length, so they can be joined into a single write.
                            ArrayList<byte[]> dataArray = new ArrayList<byte[]>();

                            int count = 0;

                            byte[] GS_v_0 = new byte[]{29, 'D', 1};
                            byte[] GS_v_0real = new byte[]{29, 'D', 0};
                            byte[] GS_1 = new byte[]{21, 1};
                            byte[] GS_2_1bit = new byte[]{21, 1, 22, (byte) ((page_width + 7) / 8)};
                            byte[] zero_page = new byte[3];

                            zero_page[0] = 27;
                            zero_page[1] = 36;
                            zero_page[2] = 0;
                            // Rows are padded to a multiple of 8 columns; padding cells stay 0 and
                            // so never become dots. For page_width 384 each row packs into 48
                            // bytes.
                            int[][] image = new int[band_height][((page_width + 7) / 8) * 8];
                            byte[][] packedRows = new byte[band_height][(page_width + 7) / 8];

                            // convert to 1-bit: dark pixels become dots
                            for (int x = 0; x < page_width; x++) {
                                for (int y = 0; y < band_height; y++) {
                                    int color = bitmap.getPixel(x, y);
                                    int r = (color & 0xff0000) >> 16;
                                    int g = (color & 0xff00) >> 8;
                                    int b = (color & 0xff);
                                    // Weighted luma with 30, 59 and 11 percent for red, green and
                                    // blue, rounded; alpha is ignored. Only luma above 129 stays
                                    // blank, so grey 128,128,128 gives luma 128 and prints, while
                                    // 130,130,130 does not.
                                    int luma = (30 * r + 59 * g + 11 * b + 50) / 100;
                                    boolean dot = true;
                                    if (luma > 129) {
                                        dot = false;
                                    }
                                    image[y][x] = dot ? 1 : 0;
                                }
                            }

                            // Each band opens with these two chunks and closes with GS_v_0real
                            // after its rows and trailing feeds.
                            count += GS_v_0.length;
                            dataArray.add(GS_v_0);
                            count += GS_1.length;
                            dataArray.add(GS_1);


                            int whiteLinesCount = 1;
                            for (int y = 0; y < band_height; y++) {
                                // firstInkedByte starts at the row width, meaning no dots yet. The
                                // first non-zero byte lowers it to that index, and later ones
                                // cannot lower it further because x only grows.
                                firstInkedByte = (page_width + 7) / 8;
                                for (int x = 0; x < (page_width + 7) / 8; x++) {
                                    // Packs 8 cells with the leftmost in the highest bit: cells
                                    // 1,0,1,1,0,0,0,0 give 0xB0.
                                    packedRows[y][x] = (byte) ((image[y][x * 8] << 7) | (image[y][x * 8 + 1] << 6) | (image[y][x * 8 + 2] << 5)
                                            | (image[y][x * 8 + 3] << 4) | (image[y][x * 8 + 4] << 3) | (image[y][x * 8 + 5] << 2)
                                            | (image[y][x * 8 + 6] << 1) | image[y][x * 8 + 7]);
                                    if (packedRows[y][x] != 0x00) {
                                        firstInkedByte = (x < firstInkedByte) ? x : firstInkedByte;
                                    }
                                }
                                // A row with no dots is not sent; it only raises the count of
                                // blank rows that the next printed row skips, or that the end of
                                // the band feeds.
                                if (firstInkedByte == (page_width + 7) / 8) {
                                    whiteLinesCount++;
                                    firstInkedByte = (page_width + 7) / 8;
                                } else {
                                    // firstInkedByte below the row width means the row has a
                                    // non-zero byte, so trimRowBytes returns a non-empty array.
                                    // Example: a row inked only in bytes 10 and 12 sends offset 10
                                    // and the three bytes 10 to 12.
                                    byte[] trimmedRow = trimRowBytes(packedRows[y]);
                                    byte[] offsetCommand = new byte[]{0x1B, 0x24, (byte) firstInkedByte};
                                    count += offsetCommand.length;
                                    dataArray.add(offsetCommand);

                                    // whiteLinesCount, firstInkedByte and the trimmed length each go
                                    // out as one byte, so each must stay within 0..255.
                                    if (whiteLinesCount > 255) {
                                        // Example: 300 blank rows before an inked row send a
                                        // separate 45-row feed, and the row header then carries
                                        // 255.
                                        count += addLineFeeds(dataArray, whiteLinesCount - 255);
                                        whiteLinesCount = 255;
                                    }
                                    // Skip count first, then the trimmed length; the row bytes
                                    // follow, placed by the offset command above.
                                    byte[] rowHeader = new byte[]{21, (byte) whiteLinesCount, 22, (byte) (trimmedRow.length)};

                                    count += rowHeader.length;
                                    dataArray.add(rowHeader);
                                    count += trimmedRow.length;
                                    dataArray.add(trimmedRow);
                                    // Reset so the next inked row's count covers only the blank
                                    // rows after this one.
                                    whiteLinesCount = 0;
                                }
                            }

                            // blank rows left at the end of the band are fed before it closes
                            count += addLineFeeds(dataArray, whiteLinesCount);
                            count += GS_v_0real.length;
                            dataArray.add(GS_v_0real);

                            // Joins the chunks into one array sized by count, so the band goes out
                            // in one write.
                            byte[] toSend = new byte[count];
                            int counter = 0;
                            for (byte[] data : dataArray) {
                                for (int z = 0; z < data.length; z++) {
                                    toSend[counter++] = data[z];
                                }
                            }

                            os.write(toSend);

                            // Progress is the percent of page rows sent so far; with page_height
                            // 609 and 256-row bands it reports 42, 84 and 100.
                            listener.onPageProgress(p, 100 * (band_pos + band_height) / page_height);

                            band_pos += band_height;

                        } while (true);

                    }
                }

                // The transport error is read only after all copies are sent. A failing close
                // overrides any earlier result.
                try {
                    String error = transport.getError();
                    if (error != null) {
                        result = PrintResult.PRINTING_ERROR;
                        Result detail = Result.ERROR_TRANSPORT;
                        detail.setMessage(error);
                        result.setDetail(detail);
                    }
                } finally {
                    // Cleared so the outer finally does not close the transport a second time.
                    os = null;
                    try {
                        transport.close();
                    } catch (Exception e) {
                        result = PrintResult.PRINTING_ERROR;
                        Result detail = Result.ERROR_INTERNAL;
                        detail.setMessage(e.getMessage());
                        result.setDetail(detail);
                    }
                }

            } while (false);

        } catch (Exception e) {
            // Any exception ends here, including a failed open or write and the out-of-memory
            // exception thrown for bands; connection failures are told apart only by words in the
            // message.
            e.printStackTrace();

            result = PrintResult.PRINTING_ERROR;
            String message = e.getMessage();
            Result detail = Result.ERROR_INTERNAL;
            if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") ||
                    message.contains("Host is down"))) {
                detail = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
            }
            detail.setMessage(e.getMessage());
            result.setDetail(detail);

            PrinterManager.reportError(e);
        } finally {

            // Releases the last band bitmap whether the print finished, failed or stopped early.
            if (bitmap != null) {
                bitmap.recycle();
            }
            // os is still set only when an exception left the print after the stream opened, so
            // the inner finally never ran.
            if (os != null) {
                try {
                    transport.close();
                } catch (Exception e) {
                    PrinterManager.reportError(e);
                }
            }
        }

        // A cancel seen by the listener overrides any result; once the base check passed this
        // returns true, so the outcome reaches the caller only through onFinish.
        listener.onFinish(listener.isCancelled() ? PrintResult.CANCEL : result, pages.size(),
                pagesPrinted);

        return true;

    }

    /**
     * Adds 2-byte feed chunks of at most 255 lines each and returns the bytes added, for the
     * caller's count. Example: 600 lines give chunks of 255, 255 and 90 and return 6; zero or
     * fewer lines add nothing.
     */
    private int addLineFeeds(ArrayList<byte[]> dataArray, int lines) {
        int added = 0;
        while (lines > 0) {
            int n = Math.min(lines, 255);
            byte[] feed = new byte[]{21, (byte) n};
            dataArray.add(feed);
            added += feed.length;
            lines -= n;
        }
        return added;
    }

    /**
     * Returns the row bytes from index firstInkedByte through the last non-zero byte. The caller must
     * first set firstInkedByte to the first non-zero byte; trimmed is only allocated once a non-zero
     * byte is found at or after that index, otherwise it stays null. Example: row {0,0,5,0,7,0,0}
     * with firstInkedByte 2 gives {5,0,7}.
     */
    private byte[] trimRowBytes(byte[] array){
        int trailingZeros = 0;
        boolean newArrayExist = false;
        byte[] trimmed = null;
        // Scans from the row end down to firstInkedByte and stops at the last non-zero byte, so
        // trailingZeros counts only the zeros after it.
        for(int z=array.length-1; z>=firstInkedByte;z--){
            if(array[z]!=0x00) {
                if(!newArrayExist) {
                    trimmed = new byte[z+1 - firstInkedByte];
                    newArrayExist=true;
                    break;
                }
            }else{
                trailingZeros++;
            }
        }
        int z=0;
        // The copy range, array.length - trailingZeros - firstInkedByte, equals the allocated
        // length z+1-firstInkedByte, so the copy fills trimmed exactly.
        for (int i = firstInkedByte; i < array.length-trailingZeros; i++) {
            trimmed[z++]=array[i];
        }
        return trimmed;
    }

}
