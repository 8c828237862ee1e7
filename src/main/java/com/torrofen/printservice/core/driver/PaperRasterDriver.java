/*
 * Declares a raster printer driver that renders pages to 1-bit rows and streams them through a
 * transport. The constructor fills a "paper" choice parameter and a "printoutmode" parameter
 * according to the model string. checkPrintAllowed finds a bitmap band height that fits in memory,
 * opens the transport and, for each copy and page, calls writeRasterPage. writeRasterPage writes
 * one of four model-specific headers, then pulls the page in bands, dithers each 128-row chunk
 * with error diffusion and writes the rows in a model-specific encoding. A retry loop reopens the
 * stream once when the IPP transport reports an upgrade request.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportIpp;
import com.torrofen.printservice.log.MemoryManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Relies on the inherited model, transport, context, driverVersion and driverVendor fields and on
 * getParameters() from PrinterDriver. All print work runs inside checkPrintAllowed once the
 * superclass check passes.
 */
public class PaperRasterDriver extends PrinterDriver {

    /**
     * Every branch below only adds paper entries and picks a default; the later steps of this
     * constructor run for every model.
     */
    public PaperRasterDriver(String name, String model, TransportBase transport, Context context) {
        super(name, model, transport, context);
        // Each PaperSize takes an id, a label resource, the sheet width and height in 1/72-inch
        // points, the printable Rect in the same units and a numeric format string that the header
        // writers parse with Integer.parseInt.
        ChoiceParameter paperParameter = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
        if (model.contains("")) {
            if (model.endsWith("3")) {
                // Sizes are in points, so 612 by 792 is 8.5 by 11 inches at 72 points per inch,
                // and the Rect keeps a 10-point left margin and a 7-point top margin.
                paperParameter.addValue(new PaperSize(context, "", R.string.paper_a4_cs, 595, 842, new Rect(10,  7, 586, 799),"300"));
                paperParameter.addValue(new PaperSize(context, "letter", R.string.paper_letter_cs, 612, 792, new Rect(10,  7, 602, 775),"308"));
                paperParameter.addValue(new PaperSize(context, "legal", R.string.paper_legal_cs, 612, 1008, new Rect(10,  7, 602, 991),"308"));
                paperParameter.addValue(new PaperSize(context, "a4_roll", R.string.paper_a4_roll, 595, 842, new Rect(10, 34, 586, 825),"300"));
                paperParameter.addValue(new PaperSize(context, "letter_roll", R.string.paper_letter_roll, 612, 792, new Rect(10, 34, 602, 775),"308"));
                paperParameter.addValue(new PaperSize(context, "legal_roll", R.string.paper_legal_roll, 612, 1008, new Rect(10, 34, 602, 991),"308"));
                paperParameter.addValue(new PaperSize(context, "a4_proll", R.string.paper_a4_proll, 595, 842, new Rect(10, 34, 586, 796),"300"));
                paperParameter.addValue(new PaperSize(context, "letter_proll", R.string.paper_letter_proll, 612, 792, new Rect(10, 34, 602, 746),"308"));
                paperParameter.addValue(new PaperSize(context, "legal_proll", R.string.paper_legal_proll, 612, 1008, new Rect(10, 34, 602, 962),"308"));
                paperParameter.addValue(new PaperSize(context, "paper_roll", R.string.paper_roll_custom, 612, 1008, new Rect(10, 34, 602, 962),"308"));
            } else {
                paperParameter.addValue(new PaperSize(context, "", R.string.paper_a4_cs, 595, 842, new Rect(10,  7, 586, 799),"200"));
                paperParameter.addValue(new PaperSize(context, "letter", R.string.paper_letter_cs, 612, 792, new Rect(12,  7, 600, 775),"204"));
                paperParameter.addValue(new PaperSize(context, "legal", R.string.paper_legal_cs, 612, 1008, new Rect(12,  7, 600, 991),"204"));
                paperParameter.addValue(new PaperSize(context, "a4_roll", R.string.paper_a4_roll, 595, 842, new Rect(10, 33, 586, 825),"200"));
                paperParameter.addValue(new PaperSize(context, "letter_roll", R.string.paper_letter_roll, 612, 792, new Rect(12, 31, 600, 775),"204"));
                paperParameter.addValue(new PaperSize(context, "legal_roll", R.string.paper_legal_roll, 612, 1008, new Rect(12, 31, 600, 991),"204"));
                paperParameter.addValue(new PaperSize(context, "a4_proll", R.string.paper_a4_proll, 595, 842, new Rect(10, 31, 586, 793),"200"));
                paperParameter.addValue(new PaperSize(context, "letter_proll", R.string.paper_letter_proll, 612, 792, new Rect(12, 31, 600, 744),"204"));
                paperParameter.addValue(new PaperSize(context, "legal_proll", R.string.paper_legal_proll, 612, 1008, new Rect(12, 31, 600, 960),"204"));
                paperParameter.addValue(new PaperSize(context, "paper_roll", R.string.paper_roll_custom, 612, 1008, new Rect(12, 31, 600, 960),"204"));
            }
            // Every entry whose id matches is made default and selected in turn, so if several ids
            // match, the last one set remains. A failure in setSelectedValue is reported and
            // leaves the default in place.
            for (ParameterValue parameterValue : paperParameter.getValuesList()) {
                if (parameterValue.getId().equals("letter")) {
                    paperParameter.setDefaultValue(parameterValue);
                    try {
                        paperParameter.setSelectedValue(parameterValue, false);
                    } catch (Exception e) {
                        PrinterManager.reportError(e);
                    }
                }
            }
        } else if (model.contains("")) {
            // Models of this family get exactly one paper entry, which is added, made default and
            // selected directly without a search.
            if (model.contains("-260")) {
                PaperSize paperSize = new PaperSize(context, "", R.string.paper_a6, 298, 420, new Rect(11, 11, 287, 409),"144");
                paperParameter.addValue(paperSize);
                paperParameter.setDefaultValue(paperSize);
                try {
                    paperParameter.setSelectedValue(paperSize, false);
                } catch (Exception e) {
                    PrinterManager.reportError(e);
                }
            } else {
                PaperSize paperSize = new PaperSize(context, "", R.string.paper_a7, 210, 298, new Rect(7, 7, 203, 290),"102");
                paperParameter.addValue(paperSize);
                paperParameter.setDefaultValue(paperSize);
                try {
                    paperParameter.setSelectedValue(paperSize, false);
                } catch (Exception e) {
                    PrinterManager.reportError(e);
                }
            }
        } else if (model.contains("")) {
            // These entries have an empty format string, so any header writer that parses format
            // must not run for them, or Integer.parseInt throws NumberFormatException.
            paperParameter.addValue(new PaperSize(context, "", R.string.paper_rd4x9, 288, 648, new Rect(5,5,283,643), ""));
            paperParameter.addValue(new PaperSize(context, "", R.string.paper_rd4x6, 288, 432, new Rect(5,5,283,427), ""));
            paperParameter.addValue(new PaperSize(context, "", R.string.paper_rd4x4, 288, 288, new Rect(5,5,283,283), ""));
            paperParameter.addValue(new PaperSize(context, "", R.string.paper_rd4x3, 288, 216, new Rect(5,5,283,211), ""));
            paperParameter.addValue(new PaperSize(context, "", R.string.paper_rd4x2, 288, 141, new Rect(5,5,283,136), ""));
            paperParameter.addValue(new PaperSize(context, "", R.string.paper_rd4x1, 288, 72, new Rect(5,5,283,67), ""));
            paperParameter.addValue(new PaperSize(context, "paper_roll", R.string.paper_roll_custom, 288, 842, new Rect(5,5,283,837), ""));
            for (ParameterValue parameterValue : paperParameter.getValuesList()) {
                if (parameterValue.getId().equals("")) {
                    paperParameter.setDefaultValue(parameterValue);
                    try {
                        paperParameter.setSelectedValue(parameterValue, false);
                    } catch (Exception e) {
                        PrinterManager.reportError(e);
                    }
                }
            }
        } else {
            paperParameter.addValue(new PaperSize(context, "", R.string.paper_l23x23, 65, 65, new Rect(2,4,63,61), ""));
            paperParameter.addValue(new PaperSize(context, "", R.string.paper_l29x90, 82, 255, new Rect(2,4,80,251), ""));
            paperParameter.addValue(new PaperSize(context, "", R.string.paper_l38x90, 107, 255, new Rect(2,4,105,251), ""));
            paperParameter.addValue(new PaperSize(context, "", R.string.paper_l39x48, 110, 135, new Rect(2,4,108,131), ""));
            paperParameter.addValue(new PaperSize(context, "", R.string.paper_l52x29, 147, 82, new Rect(2,4,145,78), ""));
            paperParameter.addValue(new PaperSize(context, "", R.string.paper_l62x29, 175, 82, new Rect(2,4,173,78), ""));
            paperParameter.addValue(new PaperSize(context, "", R.string.paper_l62x100, 175, 283, new Rect(2,4,173,279), ""));
            paperParameter.addValue(new PaperSize(context, "", R.string.paper_l62x178, 175, 505, new Rect(2,4,173,501), ""));
            paperParameter.addValue(new PaperSize(context, "", R.string.paper_l62x203, 175, 575, new Rect(2,4,173,571), ""));
            for (ParameterValue parameterValue : paperParameter.getValuesList()) {
                if (parameterValue.getId().equals("")) {
                    paperParameter.setDefaultValue(parameterValue);
                    try {
                        paperParameter.setSelectedValue(parameterValue, false);
                    } catch (Exception e) {
                        PrinterManager.reportError(e);
                    }
                }
            }
        }
        // Sorting runs after the default has been chosen, so the default is kept by reference and
        // not by position in the list.
        paperParameter.sortValues();
        applyParameters(paperParameter);

        // The command string starts empty and stays empty when no branch matches; it becomes the
        // value of the single printout mode.
        String command = "";
        if (model.contains("")) {
            if (model.endsWith("3")) {
                command = "";
            } else {
                command = "";
            }
        } else if (model.contains("")) {
            command = "";
        } else if (model.contains("")) {
            command = "";
        }
        // The printout mode parameter holds one "normal" entry, which is both default and
        // selected, so no other mode can be chosen.
        ChoiceParameter printoutModeParameter = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
        KeyValueParameter normalPrintoutModeParameter = new KeyValueParameter(context,"normal",R.string.printoutmode_normal,command);
        printoutModeParameter.addValue(normalPrintoutModeParameter);
        printoutModeParameter.setDefaultValue(normalPrintoutModeParameter);
        try {
            printoutModeParameter.setSelectedValue(normalPrintoutModeParameter, false);
        } catch (Exception e) {
            PrinterManager.reportError(e);
        }
        applyParameters(printoutModeParameter);
    }

    /**
     * Resizes only the entry with id "paper_roll" in place. Other paper entries are left
     * untouched, and if no entry has that id, nothing changes.
     */
    @Override
    public void setDriverOption(int erasableHeight, int erasableWidth, int rollId) {
        for (ParameterValue paperSize : getParameters().getParameter("paper").getValuesList()) {
            if (paperSize.getId().equals("paper_roll")) {
                PaperSize rollPaperSize = (PaperSize) paperSize;
                if (model.contains("")) {
                    if (model.endsWith("3")) {
                        // Each dimension is converted to points by multiplying by 72 before
                        // dividing by rollId. For example, erasableWidth 2448 and rollId 300 give
                        // 2448 * 72 / 300 = 587 points. A rollId of zero throws
                        // ArithmeticException.
                        rollPaperSize.width = (erasableWidth * 72 / rollId);
                        rollPaperSize.height = (erasableHeight * 72 / rollId);
                        // The new printable area starts 10 points from the left and at the top
                        // edge, and reaches the full new width and height.
                        rollPaperSize.area = new Rect(10, 0, rollPaperSize.width, rollPaperSize.height);
                    } else {
                        rollPaperSize.width = (erasableWidth * 72 / rollId);
                        rollPaperSize.height = (erasableHeight * 72 / rollId);
                        rollPaperSize.area = new Rect(10, 0, rollPaperSize.width, rollPaperSize.height);
                    }
                }
                if (model.contains("")) {
                    rollPaperSize.width = (erasableWidth * 72 / rollId);
                    rollPaperSize.height = (erasableHeight * 72 / rollId);
                    rollPaperSize.area = new Rect(10, 0, rollPaperSize.width, rollPaperSize.height);
                }
            }
        }
    }

    @Override
    public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener communicationListener) {
        // When the superclass refuses, the method returns false without calling any listener
        // method. Past this point it always returns true and reports the outcome through onFinish.
        if (!super.checkPrintAllowed(pages, copies, communicationListener)) {
            return false;
        }

        // onStart is called before any checks, so every later path, errors included, must end with
        // the single onFinish call at the bottom.
        communicationListener.onStart();
        PrintResult result = PrintResult.OK;
        int totalPagesPrinted = 0;

        // A null model skips rendering entirely and is reported as an unsupported printer with
        // zero pages printed.
        if (model == null) {
            result = PrintResult.PRINTING_ERROR;
            Result.ERROR_PRINTER_UNSUPPORTED.setMessage(model);
            result.setDetail(Result.ERROR_PRINTER_UNSUPPORTED);
            totalPagesPrinted = 0;
        } else {
            Bitmap converterBitmap = null;

            try {

                int[] converterBuffer = null;
                int converterBitmapHeight = 1024;
                int currentPageOffsetX = 0;
                int currentPageOffsetY = 0;
                int currentPageWidth = 0;
                int currentPageHeight = 0;

                // halve the resolution until neither direction exceeds 600 dpi
                int resolutionX = getParameters().getHorizontalDpi();
                int resolutionY = getParameters().getVerticalDpi();
                // Both axes are halved together, so their ratio is kept. For example, 2400 by 600
                // becomes 1200 by 300 and then 600 by 150.
                while (resolutionX > 600 || resolutionY > 600) {
                    resolutionX /= 2;
                    resolutionY /= 2;
                }

                // Lets a failed bitmap allocation below 256 rows trigger one extra garbage
                // collection before the height keeps shrinking.
                boolean wasNoMemory = false;
                // Tries band heights 1024, 512, 256 and so on down to 8, halving after each failed
                // try. The loop breaks with converterBitmapHeight still at the size that worked,
                // and falls out with converterBitmap null if none did.
                while (converterBitmapHeight > 4) {
                    MemoryManager.collectGarbage();
                    try {
                        // Converts the margins from points to dots with integer division. For a
                        // 612-point width, a print area from 10 to 602 and 300 dpi, the offset is
                        // 3000 / 72 = 41, the right margin is 41 and the width is 2550 - 41 - 41 =
                        // 2468 dots.
                        currentPageOffsetX = getParameters().getPrintArea().left * resolutionX / 72;
                        int rightMargin = (getParameters().getWidth() - getParameters().getPrintArea().right)
                                * resolutionX / 72;
                        currentPageOffsetY = getParameters().getPrintArea().top * resolutionY / 72;
                        int bottomMargin = (getParameters().getHeight() - getParameters().getPrintArea().bottom)
                                * resolutionY / 72;
                        currentPageWidth = getParameters().getWidth() * resolutionX / 72
                                - currentPageOffsetX - rightMargin;
                        currentPageHeight = getParameters().getHeight() * resolutionY / 72
                                - currentPageOffsetY - bottomMargin;

                        // ARGB_8888 uses 4 bytes per pixel, so the band is only allocated while it
                        // stays under 16 MiB; otherwise the loop just halves the height.
                        if (currentPageWidth * 4 * converterBitmapHeight < 16777216) {
                            converterBitmap = Bitmap.createBitmap(currentPageWidth,
                                    converterBitmapHeight,
                                    Bitmap.Config.ARGB_8888);

                            if (converterBitmap != null) {
                                // Holds up to 128 chunk rows plus one extra row at index 128,
                                // which carries diffused error from one chunk to the next in
                                // writeRasterPage.
                                converterBuffer = new int[currentPageWidth * 129];

                                // The 64 KiB array and the 1024 by 256 probe bitmap check that
                                // memory is still free after the band is allocated. The probe is
                                // released at once, and success is declared only when it can be
                                // created.
                                byte reserve[] = new byte[65536];
                                if (reserve != null) {
                                    Bitmap probe = Bitmap.createBitmap(1024, 256,
                                            Bitmap.Config.ARGB_8888);

                                    if (probe != null) {
                                        probe.recycle();
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        // If the band was already allocated, the reserve or the probe ran out of
                        // memory, so the band is freed and a smaller height is tried.
                        if (converterBitmap != null) {
                            converterBitmap.recycle();
                            converterBitmap = null;
                        } else if (!wasNoMemory && converterBitmapHeight < 256) {
                            wasNoMemory = true;
                            MemoryManager.collectGarbage();
                        }
                    }
                    // Reached only when this height did not succeed, because a successful try
                    // breaks out of the loop first.
                    converterBitmapHeight /= 2;
                }
                MemoryManager.collectGarbage();

                // Leaving the loop without a band means no height from 1024 down to 8 fit, which
                // is reported as a page too large for memory.
                if (converterBitmap == null) {
                    result = PrintResult.PRINTING_ERROR;
                    result.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
                }

                if (result == PrintResult.OK) {
                    communicationListener.onSending();

                    // Credentials are set once before the retry loop, so a retried attempt reuses
                    // them.
                    if (transport instanceof TransportIpp) {
                        ((TransportIpp)transport).setCredentials(driverVersion, driverVendor);
                    }

                    // Each pass opens a fresh stream and sends the whole job. A pass ends with
                    // break on success or on a transport error, or repeats after an upgrade; a 401
                    // or a close failure changes result and so ends the loop.
                    while (result == PrintResult.OK) {

                        OutputStream outStream = transport.openStream(false);
                        try {

                        if (model.contains("")) {
                            // Every job starts with a block of zero bytes whose length depends on
                            // the model, flushed before any page data.
                            byte[] init = new byte[700];
                            outStream.write(init);
                        } else if (model.contains("")) {
                            byte[] init = new byte[200];
                            outStream.write(init);
                        } else {
                            byte[] init = new byte[350];
                            outStream.write(init);
                        }
                        outStream.flush();

                        // A cancel check before each copy and each page stops sending further
                        // pages, but the stream is still flushed and closed. onFinish then reports
                        // CANCEL.
                        for (int copy = 0; copy < copies; ++copy) {
                            if (communicationListener.isCancelled()) {
                                break;
                            }

                            for (int pageNum = 0; pageNum < pages.size(); ++pageNum) {
                                if (communicationListener.isCancelled()) {
                                    break;
                                }

                                communicationListener.onPageStart(pageNum);

                                PrintPage currentPage = pages.elementAt(pageNum);

                                // Page numbers restart at 0 for each copy, so writeRasterPage
                                // treats the first page of every copy as a first page.
                                writeRasterPage(outStream, currentPage, pageNum,
                                        converterBuffer,
                                        communicationListener, converterBitmap,
                                        currentPageHeight,
                                        currentPageWidth,
                                        currentPageOffsetX, currentPageOffsetY,
                                        converterBitmapHeight);

                                totalPagesPrinted++;
                            }
                        }
                        outStream.flush();

                            // The transport is asked for a deferred error after the final flush,
                            // and a non-null one turns the job into a transport error.
                            String error = transport.getError();
                            if (error != null) {
                                result = PrintResult.PRINTING_ERROR;
                                Result.ERROR_TRANSPORT.setMessage(error);
                                result.setDetail(Result.ERROR_TRANSPORT);
                                break;
                            }

                            // Without this break a successful job would be sent again, since
                            // result is still OK.
                            break;
                        } catch (Exception e) {
                            String message = e.getMessage();
                            // The indexOf check needs the text found past the first character of
                            // the message. The upgrade is retried at most once, because isUpgraded
                            // is true afterwards; the page count restarts because the whole job is
                            // resent.
                            if (message != null && message.indexOf("HTTP error 426") > 0
                                    && transport instanceof TransportIpp
                                    && !((TransportIpp)transport).isUpgraded()) {
                                ((TransportIpp)transport).setUpgraded(true);
                                totalPagesPrinted = 0;
                            } else if (message != null && message.indexOf("HTTP error 401") > 0) {
                                result = PrintResult.PRINTING_ERROR;
                                Result.ERROR_UNAUTHORIZED.setMessage(e.getMessage());
                                result.setDetail(Result.ERROR_UNAUTHORIZED);
                            } else {
                                // Other failures propagate to the outer catch, which classifies
                                // them; the finally below still closes the transport first.
                                throw e;
                            }

                        } finally {
                            try {
                                // Runs after every pass, success or not. A failing close overrides
                                // result with an internal error, which also stops any retry.
                                transport.close();

                            } catch (Exception e) {
                                result = PrintResult.PRINTING_ERROR;
                                Result.ERROR_INTERNAL.setMessage(e.getMessage());
                                result.setDetail(Result.ERROR_INTERNAL);
                            }
                        }
                    }
                } else {
                    totalPagesPrinted = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = PrintResult.PRINTING_ERROR;

                Result detail = Result.ERROR_INTERNAL;

                String exceptionMessage = e.getMessage();
                // Connection-related messages are reported as the printer being unreachable; every
                // other exception keeps the internal error detail.
                if (exceptionMessage != null && (e.getMessage().contains("failed to connect")
                        || e.getMessage().contains("Connection timed out")
                        || e.getMessage().contains("Host is down"))) {
                    detail = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
                }
                detail.setMessage(e.getMessage());
                result.setDetail(detail);

                PrinterManager.reportError(e);
            } finally {
                // Frees the bitmap left in converterBitmap after allocation, whatever the outcome.
                if (converterBitmap != null) {
                    converterBitmap.recycle();
                }
            }
        }

        // Cancellation takes precedence over any error or success result, and the listener
        // receives the number of pages requested and the number actually written.
        communicationListener.onFinish(
                communicationListener.isCancelled() ? PrintResult.CANCEL : result,
                        pages.size(), totalPagesPrinted);

        return true;
    }



    /**
     * Writes a fixed header with two little-endian 16-bit fields patched in: the page length in
     * dots and the selected paper's numeric format.
     */
    private void writePageHeader(OutputStream outStream) throws IOException {
        // This length is the print area height in dots and is used only when the paper id matches
        // none of the families below.
        int length = getParameters().getPrintArea().height() * getParameters().getVerticalDpi() / 72;
        PaperSize paperSize = (PaperSize) getParameters().getPaper()
                .getSelectedValue();
        String paperId = paperSize.getId();
        // Paper ids are grouped by family (plain, roll, proll) and each family gets one fixed
        // length, chosen by whether the vertical dpi is exactly 300.
        if (getParameters().getVerticalDpi() == 300) {
            if (paperId.equals("letter")
                    || paperId.equals("letter_roll")
                    || paperId.equals("letter_proll")) {
                length = 3200;
            } else if (paperId.equals("") || paperId.equals("a4_roll")
                    || paperId.equals("a4_proll")) {
                length = 3300;
            } else if (paperId.equals("legal")
                    || paperId.equals("legal_roll")
                    || paperId.equals("legal_proll")) {
                length = 4100;
            }
        } else {
            if (paperId.equals("letter")
                    || paperId.equals("letter_roll")
                    || paperId.equals("letter_proll")) {
                length = 2133;
            } else if (paperId.equals("") || paperId.equals("a4_roll")
                    || paperId.equals("a4_proll")) {
                length = 2200;
            } else if (paperId.equals("legal")
                    || paperId.equals("legal_roll")
                    || paperId.equals("legal_proll")) {
                length = 2733;
            }
        }

        byte[] buf = new byte[]{0x1b, 0x69, 0x61, 0,
                0x1b, 0x40,
                0x1b, 0x7e, 0x70, 0, 0x0,
                0x1b, 0x7e, 0x64, (byte) 0x80, 0,
                0x1b, 0x7e, 0x66, 1,
                0x1b, 0x7e, 0x77, 0, 0,
                0x1b, 0x7e, 0x68, 0, 0,
                0x1b, 0x7e, 0x65, 0x44, 0
        };

        // Stores format as low byte then high byte, so "300" gives 44 and 1. A non-numeric format
        // throws NumberFormatException before anything is written.
        buf[23] = (byte) (Integer.parseInt(paperSize.format)
                % 256);
        buf[24] = (byte) (Integer.parseInt(paperSize.format)
                / 256);

        // The page length is stored the same way, so 3200 becomes 128 and 12.
        buf[28] = (byte) (length % 256);
        buf[29] = (byte) (length / 256);

        outStream.write(buf);
    }

    /**
     * Writes an init sequence and, only when the selected paper's id matches the tested id, two
     * extra bytes after it.
     */
    private void writeInitCommand(OutputStream outStream) throws IOException {
        PaperSize paperSize = (PaperSize) getParameters().getPaper()
                .getSelectedValue();
        byte[] init = {};
        outStream.write(init);
        if ("".equals(paperSize.getId())) {
            outStream.write(0x4b);
            outStream.write(0x80);
        }
    }

    /**
     * Writes a fixed header in which the paper width and height are in millimetres, the print
     * height is in dots, and one byte tells whether this is the first page.
     */
    private void writeJobHeader(OutputStream outStream, boolean firstPage) throws IOException {
        int length = getParameters().getPrintArea().height() * getParameters().getVerticalDpi() / 72;
        // Points become millimetres through 254 / 72 / 10 with truncation, so 288 points gives
        // 73152 / 72 = 1016, then 101. Values over 127 wrap when cast to byte.
        byte buf[] = new byte[] {
                0x1b, 0x40,
                0x1b, 0x69, 0x61, 1,
                0x1b, 0x69, 0x7a, (byte) 0x80, 11,
                (byte) (254 * getParameters().getWidth() / 72 / 10),
                (byte) (254 * getParameters().getHeight() / 72 / 10),
                (byte) (length % 256),
                (byte) (length / 256),
                0, 0,
                (byte) (firstPage ? 0 : 1),
                0,
                0x1b, 0x69, 0x4d, 0x40,
                0x1b, 0x69, 0x41, 1,
                0x1b, 0x69, 0x4b, 8,
                0x1b, 0x69, 0x64, 0, 0, 0x4d, 0
        };
        outStream.write(buf);
    }

    /**
     * Picks a media-length byte from the paper id, then writes a fixed header that also carries
     * the print height in dots and a first-page flag.
     */
    private void writePageSetup(OutputStream outStream, boolean firstPage) throws IOException {
        PaperSize paperSize = (PaperSize) getParameters().getPaper()
                .getSelectedValue();
        int length = getParameters().getPrintArea().height() * getParameters().getVerticalDpi() / 72;
        byte mediaLength = 0;
        // The suffix checks run in order and do not stop at a match, so a later matching check
        // overrides an earlier one. Negative values are the byte form of values above 127, for
        // example -27 is sent as 229.
        if (paperSize.getId().endsWith("")) {
            mediaLength = 41;
        }
        if (paperSize.getId().endsWith("")) {
            mediaLength = -27;
        }
        if (paperSize.getId().endsWith("")) {
            mediaLength = -104;
        }
        if (paperSize.getId().endsWith("")) {
            mediaLength = 102;
        }
        if (paperSize.getId().endsWith("")) {
            mediaLength = 76;
        }
        if (paperSize.getId().endsWith("")) {
            mediaLength = 50;
        }
        if (paperSize.getId().endsWith("")) {
            mediaLength = 26;
        }
        // Any id containing "roll" forces the media-length byte to 0 whatever the suffix checks
        // chose, and the same test picks 10 instead of 11 for the byte after 0x8E.
        if (paperSize.getId().contains("roll")) {
            mediaLength = 0;
        }
        byte buf[] = new byte[] {
                0x1b, 0x40,
                0x1b, 0x69, 0x61, 1,
                0x1b, 0x69, 0x7a, (byte) 0x8E,
                (byte) (paperSize.getId().contains("roll") ? 10 : 11),
                0x66,
                mediaLength,
                (byte) (length % 256),
                (byte) (length / 256),
                0, 0,
                (byte) (firstPage ? 0 : 1),
                0,
                0x1b, 0x69, 0x64, 0, 0,
                0x4d, 0
        };
        outStream.write(buf);
    }


    /**
     * Renders one page in bands of up to converterBitmapHeight rows and each band in chunks of up
     * to 128 rows. Each chunk is dithered to one bit per dot inside converterBuffer, and every row
     * is written at once, so memory use is bounded by one band and one chunk.
     */
    private void writeRasterPage(OutputStream outStream,
            PrintPage currentPage,
            int currentPageNum, int[] converterBuffer,
            PrintProgressListener communicationListener,
            Bitmap converterBitmap, int currentPageHeight, int currentPageWidth,
            int currentPageOffsetX, int currentPageOffsetY,
            int converterBitmapHeight) throws Exception {

        PaperSize paperSize = (PaperSize) getParameters().getPaper()
                .getSelectedValue();

        // Exactly one header writer runs per page, chosen by the first model test that matches,
        // and it is written before any progress is reported.
        if (model.contains("")) {
            writePageHeader(outStream);
        } else  if (model.contains("")) {
            writeInitCommand(outStream);
        } else  if (model.contains("")) {
            writeJobHeader(outStream, currentPageNum == 0);
        } else {
            writePageSetup(outStream, currentPageNum == 0);
        }

        communicationListener.onPageProgress(currentPageNum, 0);

        // The width is taken from the bitmap sized in checkPrintAllowed, which equals
        // currentPageWidth, and it also sets the row stride in converterBuffer.
        int sourceWidth = converterBitmap.getWidth();

        int converterOffset = 0;

        // A page height of zero skips the loop, so no progress percentage is computed and no
        // division by zero can occur.
        while (converterOffset < currentPageHeight) {
            int currentConverterBitmapHeight = currentPageHeight
                    - converterOffset > converterBitmapHeight ? converterBitmapHeight
                            : currentPageHeight - converterOffset;

            // The previous band, including the bitmap passed in for sizing, is freed before the
            // next one is requested, so only one band is held at a time.
            if (converterBitmap != null) {
                converterBitmap.recycle();
                converterBitmap = null;
                MemoryManager.collectGarbage();
            }


            try {
                // Asks the page for the band's rectangle in page dots, shifted by the margin
                // offsets, so only the printable area is rasterized.
                converterBitmap = currentPage.getBitmap(new Rect(currentPageOffsetX,
                        converterOffset + currentPageOffsetY, currentPageWidth + currentPageOffsetX,
                        currentPageOffsetY + converterOffset + currentConverterBitmapHeight));
            } catch (OutOfMemoryError e) {
                MemoryManager.collectGarbage();

                // On OutOfMemoryError the same offset is retried with half the band height. Below
                // 4 rows the page fails with a localized out-of-memory message, which
                // checkPrintAllowed reports as an internal error.
                converterBitmapHeight /= 2;
                if (converterBitmapHeight < 4) {
                    throw new Exception(context.getString(R.string.error_oom));
                }
                continue;
            }

            int chunkOffset = 0;
            // Chunks are at most 128 rows so that they fit the buffer ahead of its carry row; for
            // example, a 300-row band is split into 128, 128 and 44 rows.
            while (chunkOffset < currentConverterBitmapHeight) {
                int currentChunkSize = 128;
                if (chunkOffset + 128 > currentConverterBitmapHeight) {
                    currentChunkSize = currentConverterBitmapHeight - chunkOffset;
                }

                // Copies ARGB pixels row by row into the start of the buffer; rows past the chunk,
                // including the carry row, are not overwritten here.
                converterBitmap.getPixels(converterBuffer, 0, sourceWidth, 0,
                        chunkOffset, sourceWidth, currentChunkSize);
                // For the models this test selects, each row is mirrored left to right before
                // dithering.
                if (!model.contains("")) {
                        reverseRows(converterBuffer,
                                sourceWidth, currentChunkSize);
                }

                byte rolledProgress[] = {};
                byte rolledLength[] = {};
                byte leftPadding[] = {};
                // One bit per dot, most significant bit first, with one spare byte so line[count]
                // stays in bounds after the final increment. A width of 20 gives 4 bytes.
                byte line[] = new byte[(sourceWidth + 7) / 8 + 1];
                // the row after the chunk holds the error carried over from the previous chunk
                converterBuffer[0]=(converterBuffer[0] >> 16 & 255) * 299 + ((converterBuffer[0] & 255) * 114 + (converterBuffer[0] >> 8 & 255) * 587)+converterBuffer[sourceWidth*128];
                int row;
                int emptyLines = 0;

                // Floyd-Steinberg dithering on luminance values scaled by 1000
                for (row = 0; row < currentChunkSize; row++) {
                    int count = 0;
                    line[0] = 0;
                    int lineLength = 0;
                    // The threshold is about half of the 255000 white level, so values below it
                    // print a dot.
                    int threshold = 128000;

                    for (int i = 0; i < sourceWidth; i++) {
                        int pixel = converterBuffer[row * sourceWidth + i];

                        // A dark pixel keeps its own value as the error, measured from black,
                        // while a light one carries its distance from white, which is negative.
                        if (pixel < threshold) { // dark: print a dot
                            line[count] |= 1 << (7 - i % 8);
                        } else { // light: error relative to white
                            pixel = pixel - 255000;
                        }

                        // In the first row of a chunk the right neighbour is still ARGB, so it is
                        // converted and given the carried error before 7/16 of this pixel's error
                        // is added.
                        if (i+1<sourceWidth) {
                            int temp = converterBuffer[row * sourceWidth + i + 1];
                            temp=row==0?(temp >> 16 & 255) * 299 + ((temp & 255) * 114 + (temp >> 8 & 255) * 587)+converterBuffer[sourceWidth*128+i + 1]:temp;
                            converterBuffer[row * sourceWidth + i + 1] = temp + (pixel * 7 >> 4);
                        }
                        // Adds 3/16 to the down-left neighbour, which has already been converted
                        // by the down-right write of the previous pixel.
                        if (i-1>=0) {
                            converterBuffer[(row+1) * sourceWidth + i - 1] += pixel * 3 >> 4;
                        }
                        // The pixel below is converted here only at i == 0; otherwise the
                        // down-right write of the previous pixel has already converted it. On the
                        // chunk's last row the value restarts from 0 instead, so the carry row
                        // holds only this chunk's error.
                        int temp = converterBuffer[(row+1) * sourceWidth + i];
                        temp=(i==0?row+1<currentChunkSize?(temp >> 16 & 255) * 299 + ((temp & 255) * 114 + (temp >> 8 & 255) * 587):0:temp);
                        converterBuffer[(row+1) * sourceWidth + i] = temp + (pixel * 5 >> 4);

                        if (i + 1 < sourceWidth) {
                            // Reaching the down-right neighbour for the first time, the ARGB value
                            // is converted (or set to 0 past the chunk's last row) before the
                            // remaining 1/16 is added.
                            temp =converterBuffer[(row+1) * sourceWidth + i + 1];
                            temp =(row+1<currentChunkSize?(temp >> 16 & 255) * 299 + ((temp & 255) * 114 + (temp >> 8 & 255) * 587):0);
                            converterBuffer[(row+1) * sourceWidth + i + 1] = temp+ (pixel * 1 >> 4);
                        }

                        // After every eighth pixel, or at the row's end, the byte is closed.
                        // lineLength ends as the index of the last non-zero byte plus one, so
                        // trailing blank bytes are never sent.
                        if ((i + 1) % 8 == 0 || i + 1 == sourceWidth) {
                            if (line[count] != 0) {
                                lineLength = count + 1;
                            }
                            count++;
                            line[count] = 0;
                        }
                    }

                    // Blank rows are counted and flushed before the next row with dots, or as soon
                    // as the count reaches 255 so it fits in one byte.
                    if (lineLength > 0 && emptyLines > 0 || emptyLines == 255) {
                        if (model.contains("")) {
                            leftPadding[3] = (byte) (emptyLines & 0xff);
                            outStream.write(leftPadding);
                        } else {
                            // For these models each blank row is sent as one 0x5a byte.
                            for (int k = 0; k < emptyLines; ++k) {
                                outStream.write(0x5a); // null print
                            }
                        }
                        emptyLines = 0;
                    }

                    // Rows without any dot only increase the blank count and send nothing.
                    if (lineLength > 0) {
                        if (model.contains("")) {
                            outStream.write(rolledProgress);
                            rolledLength[3] = (byte) (lineLength & 0xff);
                            rolledLength[4] = (byte) (lineLength >> 8);
                            outStream.write(rolledLength);
                            outStream.write(line, 0, lineLength);
                            leftPadding[3] = (byte) (1 & 0xff);
                            outStream.write(leftPadding);
                        } else if (model.contains("")) {
                            // Sends a fixed number of bytes set by format and split into two
                            // halves, each preceded by its length minus one. Format 204 gives a
                            // total of 206, sent as 206 and 0, then 101 with 102 bytes, then 101
                            // with 102 bytes.
                            int k = Integer.parseInt(paperSize.format) / 2;
                            outStream.write(0x47);
                            outStream.write((Integer.parseInt(paperSize.format) + 2) & 0xff);
                            outStream.write((Integer.parseInt(paperSize.format) + 2) >> 8);
                            outStream.write(k - 1);
                            outStream.write(line, 0, k);
                            outStream.write(Integer.parseInt(paperSize.format) - k - 1);
                            outStream.write(line, k, Integer.parseInt(paperSize.format) - k);
                        } else if (model.contains("")) {
                            // Rows have a fixed 90-byte payload: longer data is cut at 90 bytes
                            // and shorter data is padded with zeros.
                            outStream.write(0x67);
                            outStream.write(0x00);
                            outStream.write(0x5a);
                            outStream.write(line, 0, lineLength > 0x5a ? 0x5a : lineLength);
                            lineLength = lineLength < 0x5a ? lineLength : 0x5a;
                            for (int i = lineLength; i < 0x5a; ++i) {
                                outStream.write(0x00);
                            }
                        } else {
                            outStream.write(0x67);
                            outStream.write(0x00);
                            outStream.write(0x68);
                            outStream.write(0x00);
                            outStream.write(0x00);
                            outStream.write(0x00);
                            outStream.write(line, 0, lineLength > 0x62 ? 0x62 : lineLength);
                            // With three added to the count, the zero padding makes data plus
                            // zeros total 101 bytes. A 40-byte row gets 61 zeros.
                            lineLength = (lineLength < 0x62 ? lineLength : 0x62) + 3;
                            for (int i = lineLength; i < 0x68; ++i) {
                                outStream.write(0x00);
                            }
                        }
                    } else {
                        ++emptyLines;
                    }
                }

                // Blank rows left at the end of a chunk are flushed here, so the count never
                // carries across chunks.
                if (emptyLines > 0) {
                    if (model.contains("")) {
                        leftPadding[3] = (byte) (emptyLines & 0xff);
                        outStream.write(leftPadding);
                    } else {
                        for (int j = 0; j < emptyLines; ++j) {
                            outStream.write(0x5a); // null print
                        }
                    }
                }

                chunkOffset += currentChunkSize;
                // Progress is the percentage of page rows done, counting from the start of the
                // page, not of the band.
                communicationListener.onPageProgress(currentPageNum,
                        (converterOffset + chunkOffset) * 100
                        / currentPageHeight);
            }

            converterOffset += currentConverterBitmapHeight;
        }
        // Clears the carried error after the page so that the next page, or the next copy, starts
        // dithering with no leftover error.
        for (int i = 0; i < sourceWidth; i++) {
            converterBuffer[sourceWidth * 128 + i] = 0;
        }

        // Every page ends with a trailer written after its last row; for most models this is the
        // single byte 26.
        if (model.contains("")) {
            byte[] command = {};
            outStream.write(command);
        } else {
            outStream.write(26);
        }

        // Frees the last band; checkPrintAllowed frees its own reference separately in its finally
        // block.
        if (converterBitmap != null) {
            converterBitmap.recycle();
            MemoryManager.collectGarbage();
        }
    }

    /**
     * Mirrors each of the first height rows in place by swapping pixels from both ends until they
     * meet, so the middle pixel of an odd width stays put. For width 5, row 1 swaps indices 5 and
     * 9, then 6 and 8.
     */
    private void reverseRows(int[] pixels, int width, int height) {
        for (int y = 0; y < height; y++) {
            int last = (y + 1) * width - 1;
            for (int first = width * y; first < last; first++, last--) {
                int temp = pixels[first];
                pixels[first] = pixels[last];
                pixels[last] = temp;
            }
        }
    }


}
