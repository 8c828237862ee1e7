/*
 * Sends pages to a printer as one-bit raster rows over a TransportBase stream. The constructor
 * registers two choices: a paper size, with five roll lengths in one of two widths, and a printout
 * mode with a single value. checkPrintAllowed then runs the whole job in order. It first probes
 * memory to pick a band height, then opens the stream and, for each copy and page, renders the
 * page band by band into a Bitmap, thresholds each row to one bit per pixel, and writes it between
 * fixed header and trailer bytes. Failures from any stage end up in one PrintResult, which is
 * handed to the listener's onFinish.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportIpp;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.R;

import java.io.OutputStream;
import java.util.Vector;

public class ThermalRasterDriver extends PrinterDriver {

    /**
     * Builds the two parameter sets right away, so the driver has a selected paper and mode before
     * any print call.
     */
    public ThermalRasterDriver(String name, String model, TransportBase transport, Context context) {
        super(name, model, transport, context);

        // -------------------- Paper Size (Thermal) --------------------
        ChoiceParameter paper = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
        // Sizes are in points. Both width sets keep an 11-point margin on each side: 162 wide with
        // an area from 11 to 151, or 226 wide with an area from 11 to 215. Heights run 230 or 216,
        // then 360, 504, 648 and 792.
        PaperSize defaultPaper;
        if (!model.toLowerCase().contains("".toLowerCase())
                && !model.toLowerCase().contains("".toLowerCase())) {
            paper.addValue(
                    new PaperSize(
                            context, "roll1", R.string.paper_2x3, 162, 230, new Rect(11, 0, 151, 230), "")
            );
            paper.addValue(
                    new PaperSize(
                            context, "roll2", R.string.paper_2x5, 162, 360, new Rect(11, 0, 151, 360), "")
            );
            paper.addValue(
                    new PaperSize(
                            context, "roll3", R.string.paper_2x7, 162, 504, new Rect(11, 0, 151, 504), "")
            );
            paper.addValue(
                    new PaperSize(
                            context, "roll4", R.string.paper_2x9, 162, 648, new Rect(11, 0, 151, 648), "")
            );
            // The longest roll, at 792 points, is held in defaultPaper so the same instance can be
            // added, made the default and selected.
            defaultPaper = new PaperSize(
                    context, "roll5", R.string.paper_2x11, 162, 792, new Rect(11, 0, 151, 792), "");
            paper.addValue(defaultPaper);
        } else {
            paper.addValue(
                    new PaperSize(
                            context, "roll1", R.string.paper_3x3, 226, 216, new Rect(11, 0, 215, 216), "")
            );
            paper.addValue(
                    new PaperSize(
                            context, "roll2", R.string.paper_3x5, 226, 360, new Rect(11, 0, 215, 360), "")
            );
            paper.addValue(
                    new PaperSize(
                            context, "roll3", R.string.paper_3x7, 226, 504, new Rect(11, 0, 215, 504), "")
            );
            paper.addValue(
                    new PaperSize(
                            context, "roll4", R.string.paper_3x9, 226, 648, new Rect(11, 0, 215, 648), "")
            );
            defaultPaper = new PaperSize(
                    context, "roll5", R.string.paper_3x11, 226, 792, new Rect(11, 0, 215, 792), "");
            paper.addValue(defaultPaper);
        }
        paper.setDefaultValue(defaultPaper);
        // A failed selection is reported and swallowed, so construction still finishes with the
        // paper parameter applied.
        try {
            paper.setSelectedValue(defaultPaper,false);
        } catch (Exception e) {
            PrinterManager.reportError(e);
        }
        applyParameters(paper);

        // -------------------- Printout Mode --------------------
        ChoiceParameter printoutmode = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
        KeyValueParameter normal = new KeyValueParameter(context, "normal", R.string.printoutmode_normal, "", "");
        printoutmode.addValue(normal);
        printoutmode.setDefaultValue(normal);
        try {
            printoutmode.setSelectedValue(normal, false);
        } catch (Exception e) {
            PrinterManager.reportError(e);
        }
        applyParameters(printoutmode);
    }

    /**
     * Performs the full print run synchronously. It returns false only when the superclass check
     * refuses; on every other path it returns true and reports success or failure through the
     * listener.
     */
    @Override
    public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener progressListener) {
        if (!super.checkPrintAllowed(pages, copies, progressListener)) return false;
        PrintResult result = PrintResult.OK;
        progressListener.onStart();
        Bitmap bitmap = null;
        int pagesPrinted = 0;
        try {
            int dpiX = getParameters().getHorizontalDpi();
            int dpiY = getParameters().getVerticalDpi();
            // Points are converted to device pixels with dpi/72 using integer division. At an
            // example 203 dpi and the 162-point paper, offsetLeft = 11*203/72 = 31 and offsetRight
            // = 31. Then width = 162*203/72 - 62 = 456 - 62 = 394.
            int offsetLeft = getParameters().getPrintArea().left * dpiX / 72;
            int offsetRight = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72;
            int offsetTop = getParameters().getPrintArea().top * dpiY / 72;
            int offsetBottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72;
            int width = getParameters().getWidth() * dpiX / 72 - offsetLeft - offsetRight;
            int height = getParameters().getHeight() * dpiY / 72 - offsetTop - offsetBottom;
            // The band height starts at 1024 rows and is halved after each failed probe. The probe
            // stops once it would drop to 4 or below.
            int maxBandHeight = 1024;
            // Set only on an out-of-memory error with no band bitmap and a band under 256 rows. It
            // limits that extra garbage collection to a single time.
            int reduceBandHeightCounter = 0;
            // find the largest band height whose bitmap still fits in memory
            while (maxBandHeight > 4) {
                MemoryManager.collectGarbage();
                try {
                    // printing coordinates
                    offsetLeft = getParameters().getPrintArea().left * dpiX / 72;
                    offsetRight = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72;
                    offsetTop = getParameters().getPrintArea().top * dpiY / 72;
                    offsetBottom = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72;
                    // printable image area
                    width = getParameters().getWidth() * dpiX / 72 - offsetLeft - offsetRight;
                    height = getParameters().getHeight() * dpiY / 72 - offsetTop - offsetBottom;
                    // Each ARGB pixel takes 4 bytes, so a band must stay under 16 MiB. Width 394
                    // at 1024 rows needs 1,613,824 bytes and passes the check.
                    if (width * 4 * maxBandHeight < 1024 * 1024 * 16) {
                        bitmap = Bitmap.createBitmap(width, maxBandHeight, Bitmap.Config.ARGB_8888);
                        if (bitmap != null) {
                            // buffer allocation
                            byte[] buffer = new byte[1024 * 64];
                            if (buffer != null) {
                                // A further 1024x256 ARGB bitmap of about 1 MiB checks headroom
                                // beyond the band, then is freed at once. The break keeps the band
                                // height that just worked, because it skips the halving at the
                                // loop's end.
                                Bitmap testBitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
                                if (testBitmap != null) {
                                    testBitmap.recycle();
                                    break;
                                }
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // A band that was allocated before the failure is freed. That way a null
                    // bitmap after the loop means no height passed the probe.
                    if (bitmap != null) {
                        bitmap.recycle();
                        bitmap = null;
                    } else if (reduceBandHeightCounter == 0 && maxBandHeight < 256) {
                        reduceBandHeightCounter = 1;
                        MemoryManager.collectGarbage();
                    }
                }
                maxBandHeight /= 2;
            }
            MemoryManager.collectGarbage();
            // No usable band height was found, so the job stops before anything is sent.
            if (bitmap == null) {
                result = PrintResult.PRINTING_ERROR;
                result.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
            }

            if (result == PrintResult.OK) {
                progressListener.onSending();
                // Only IPP transports get the driver version and vendor as credentials.
                if (transport instanceof TransportIpp) {
                    ((TransportIpp) transport).setCredentials(driverVersion, driverVendor);
                }

                // Normally runs once and leaves through the break at the end of the body. It
                // repeats only when the 426 branch below restarts the whole job.
                while (result == PrintResult.OK) {
                    OutputStream os = transport.openStream(false);
                    try {
                    for (int i = 0; i < copies; i++) {
                        if (progressListener.isCancelled()) break;
                        for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                            if (progressListener.isCancelled()) break;
                            byte[] startPageCommand = new byte[] { };
                            os.write(startPageCommand);
                            byte[] endPageCommand = new byte[] { };
                            os.write(endPageCommand);
                            byte[] settingsCommand = new byte[] { };
                            os.write(settingsCommand);
                            byte[] pageSizeCommand = new byte[] { };
                            os.write(pageSizeCommand);
                            byte[] printAreaCommand = new byte[] { };
                            os.write(printAreaCommand);
                            byte[] directions_command = new byte[] { };
                            os.write(directions_command);
                            progressListener.onPageStart(pageIndex);
                            PrintPage page = pages.elementAt(pageIndex);
                            // Each row is a fixed 72 bytes at 8 pixels per byte, which covers 576
                            // pixels.
                            int lineWidth = 8 * 9;
                            int offsetLine = 0;
                            progressListener.onPageProgress(pageIndex, 0);
                            // Bands advance through the printable height. Each is at most
                            // maxBandHeight rows, and the last may be shorter.
                            while (offsetLine < height) {
                                if (progressListener.isCancelled()) break;
                                // data - part of band
                                int bandHeight = height - offsetLine;
                                if (bandHeight > maxBandHeight) {
                                    bandHeight = maxBandHeight;
                                }
                                // Frees the previous band before rendering the next. On the first
                                // band this frees the bitmap left over from the memory probe.
                                if (bitmap != null) {
                                    bitmap.recycle();
                                    bitmap = null;
                                    MemoryManager.collectGarbage();
                                }
                                try {
                                    bitmap = page.getBitmap(new Rect(offsetLeft, offsetTop + offsetLine, offsetLeft + width, offsetTop + offsetLine + bandHeight));
                                } catch (OutOfMemoryError e) {
                                    // On failure the band height is halved and the loop repeats
                                    // without advancing offsetLine, so the same rows are tried
                                    // again smaller. Below 4 rows the job fails with the
                                    // out-of-memory text.
                                    MemoryManager.collectGarbage();
                                    maxBandHeight /= 2;
                                    if (maxBandHeight < 4) {
                                        throw new Exception(context.getString(R.string.error_oom));
                                    }
                                    continue;
                                }
                                int pageWidth = bitmap.getWidth();
                                byte[] lineData = new byte[lineWidth];
                                for (int y = offsetLine; y < offsetLine + bandHeight; y++) {
                                    // clear buffer for next line
                                    for (int x = 0; x < lineWidth; x++) {
                                        lineData[x] = 0;
                                    }
                                    // line's header
                                    os.write(0x16);
                                    os.write(lineWidth);
                                    // image data
                                    int mask = 0;
                                    int idx = 0;
                                    for (int x = 0; x < pageWidth; x++) {
                                        int pixel = bitmap.getPixel(x, y - offsetLine);
                                        // Converts to luminance by weighting the blue byte 0.1,
                                        // green 0.59 and red 0.3. The bit shifts take blue from
                                        // the low byte of the ARGB int.
                                        int gray = (int) ((((pixel) & 0xFF) * 0.1) + (((pixel >> 8) & 0xFF) * 0.59) + (((pixel >> 16) & 0xFF) * 0.3));
                                        // Packs pixels most significant bit first. For x=0, mask
                                        // becomes 1 and sets bit 7 of byte 0. For x=7, mask
                                        // becomes 8 and sets bit 0. For x=8, mask wraps to 1 and
                                        // idx moves to byte 1.
                                        mask++;
                                        if (mask > 8) {
                                            mask = 1;
                                            idx++;
                                        }
                                        // Pixels with luminance below 128 are dark and set their
                                        // bit; lighter pixels leave it clear.
                                        if (gray < 128) {
                                            lineData[idx] |= (1 << (8 - mask));
                                        }
                                    }
                                    os.write(lineData);
                                    // Every row, including the last of a band, ends with these two
                                    // bytes after its data.
                                    os.write(0x15);
                                    os.write(1);
                                    // Progress is the current row as a percentage of the printable
                                    // height. Integer division makes it reach 99 on the last row.
                                    progressListener.onPageProgress(pageIndex, y * 100 / height);
                                }
                                offsetLine += bandHeight;
                            }
                            // These page trailer bytes are written after the band loop ends. They
                            // are still sent, and pagesPrinted still counts the page, when
                            // cancellation breaks the loop partway through.
                            os.write(29);
                            os.write(68);
                            os.write(0);
                            pagesPrinted++;
                        }
                    }
                    // These job trailer bytes are written once, after all copies, even when the
                    // job was cancelled.
                    os.write(29);
                    os.write(86);
                    os.write(109);
                    os.flush();
                        // A transport can report an error without throwing, so the error is
                        // checked after flushing and turned into a transport failure.
                        String transportError = transport.getError();
                        if (transportError != null) {
                            result = PrintResult.PRINTING_ERROR;
                            Result resultMessage = Result.ERROR_TRANSPORT;
                            resultMessage.setMessage(transportError);
                            result.setDetail(resultMessage);
                        }
                    } catch (Exception e) {
                        String errMsg = e.getMessage();
                        // An HTTP 426 from an IPP transport that is not yet upgraded marks it
                        // upgraded and restarts the job from the first copy. The upgraded flag
                        // allows this retry only once.
                        if (errMsg != null && errMsg.indexOf("HTTP error 426") > 0 && transport instanceof TransportIpp
                                && !((TransportIpp) transport).isUpgraded()) {
                            // retry the job
                            ((TransportIpp) transport).setUpgraded(true);
                            pagesPrinted = 0;
                            continue;
                        } else if (errMsg != null && errMsg.indexOf("HTTP error 401") > 0){
                            result = PrintResult.PRINTING_ERROR;
                            Result resultMessage = Result.ERROR_UNAUTHORIZED;
                            resultMessage.setMessage(e.getMessage());
                            result.setDetail(resultMessage);
                            break;
                        } else {
                            // Any other failure goes to the outer catch, which classifies it.
                            throw e;
                        }
                    } finally {
                        try {
                            // Runs on every path, including the 426 retry, so each attempt closes
                            // the transport before the next opens a new stream. A failure to close
                            // replaces the result with an internal error.
                            transport.close();
                        } catch (Exception e) {
                            result = PrintResult.PRINTING_ERROR;
                            Result resultMessage = Result.ERROR_INTERNAL;
                            resultMessage.setMessage(e.getMessage());
                            result.setDetail(resultMessage);
                        }
                    }
                    // Leaves the retry loop after a completed pass or a transport error.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = PrintResult.PRINTING_ERROR;
            String errMsg = e.getMessage();
            Result resultMessage = Result.ERROR_INTERNAL;
            // Connection failures are recognised by text in the exception message and reported as
            // an unreachable printer. Everything else counts as an internal error.
            if (errMsg != null && (errMsg.contains("failed to connect") || errMsg.contains("Connection timed out") || errMsg.contains("Host is down"))) {
                resultMessage = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
            }
            resultMessage.setMessage(e.getMessage());
            result.setDetail(resultMessage);
            PrinterManager.reportError(e);
        } finally {
            // Frees whichever band bitmap is still held, whether the job succeeded, failed or was
            // cancelled.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        // report printing result
        progressListener.onFinish(progressListener.isCancelled() ? PrintResult.CANCEL : result, pages.size(), pagesPrinted);
        // The job's outcome has already gone to onFinish just above, where CANCEL replaces the
        // result whenever the listener reports cancellation.
        return true;
    }
}
