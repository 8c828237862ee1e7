package com.torrofen.printservice.core.driver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrofen.printservice.core.printerparameters.OptionValue;
import com.torrofen.printservice.core.printerparameters.SaneOption;
import com.torrofen.printservice.core.scan.SaneListener;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.scan.ScanListener;
import com.torrofen.printservice.log.MemoryManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SaneDriver extends ScannerDriver {

    /**
     * Static, so shared by every SaneDriver; set by the start methods and cleared both in the scan
     * thread's finally block and on message 3.
     */
    private static volatile boolean scanActive = false;
    private ScanListener scanListener = null;
    private ScanThread scanThread = null;

    /**
     * Maps option id to option; null until a read succeeds, then replaced by a whole new map, so
     * readers never see a half-built one.
     */
    volatile Map<String, SaneOption> options;
    String deviceName;
    String deviceModel;
    /**
     * Smallest resolution allowed by the resolution option's constraint, as text; null when that
     * constraint is neither type 1 nor type 2.
     */
    String resolutionValue;

    /**
     * For constraint type 1 returns the value at constraint index 1; for type 2 scans the whole
     * list for its smallest entry, parsing as int when the option type is 1 and as float
     * otherwise. Example: a list 300, 75, 600 gives "75". Any other constraint type gives null,
     * and an unparsable entry throws NumberFormatException to the caller.
     */
    private static String getMinConstraintString(SaneOption option)
    {
        String result = null;

        switch (option.getConstraint_type()) {
            case 1:
                result = option.getConstraint(1).getValue();
                break;
            case 2:
                if (option.getType() == 1) {
                    int min = Integer.parseInt(option.getConstraint(0).getValue());

                    for (int i = 1; i < option.getConstraintCount(); i++)
                    {
                        int val = Integer.parseInt(option.getConstraint(i).getValue());
                        if (min > val)
                        {
                            min = val;
                        }
                    }
                    result = String.valueOf(min);
                } else {// SCANDRIVER_OPTION_TYPE_FLOAT
                    float min = Float.parseFloat(option.getConstraint(0).getValue());

                    for (int i = 1; i < option.getConstraintCount(); i++)
                    {
                        float val =  Float.parseFloat(option.getConstraint(i).getValue());
                        if (min > val)
                        {
                            min = val;
                        }
                    }
                    result = String.valueOf(min);
                }
                break;
        }

        return result;
    }

    /**
     * -1 marks each option index as not found.
     */
    private void resetIndices() {
        resolutionIndex = -1;
        previewIndex = -1;
        tlXIndex = -1;
        tlYIndex = -1;
        brXIndex = -1;
        brYIndex = -1;
        modeIndex = -1;
        depthIndex = -1;
    }

    private void reset() {
        options = null;

        resetIndices();
    }

    private SaneDriver() {
        super();
        reset();
    }

    /**
     * The transport is not set here; setTransport must be called before options are read or a scan
     * starts, since both read the device address from it.
     */
    public SaneDriver(String deviceName, String deviceModel) {
        reset();

        this.deviceName = deviceName;
        this.deviceModel = deviceModel;
    }

    @Override
    public boolean initOptions() {
        // Runs the read synchronously on the caller's thread; true only for exit code 0.
        return openAndReadOptions() == 0;
    }

    /**
     * Returns 0 on success and 1 when the device fails to open or anything throws; on failure
     * options keeps its previous value. The handle is closed in finally on every path, including
     * when open failed and handle is still -1.
     */
    final int openAndReadOptions() {

        int handle = -1;
        int exitCode = 1;

        String[] optionsInterest = {"resolution", "preview", "tl-x", "tl-y", "br-x", "br-y", "mode", "depth"};
        Set<String> optionsInterestSet = new HashSet<String>(Arrays.asList(optionsInterest));

        try {

            String connString;

            connString = (getTransport().getUri().substring("sane://".length()));

            MemoryManager.log("TAG", "!!! getOptionsThread open device, connString=" + connString + ", transport=" + getTransport().getName() + ", connectionString=" + getTransport().getUri());

            handle = SaneNative.open(connString);
            MemoryManager.log("TAG", " getOptionsThread post open device");

            if (handle < 0) {
            	MemoryManager.log("TAG", " open error " + handle);
            } else {
            	MemoryManager.log("TAG", " read options " + handle);
                SaneOption optionCount = new SaneOption();
                // Option 0 carries the number of options as its value.
                SaneOption.initOption(handle, 0, optionCount);
                if (optionCount != null) {
                    optionCount.readValue(handle);
                    // A count that is not an integer throws NumberFormatException, which ends the
                    // read with exit code 1.
                    int count = Integer.parseInt(optionCount.getValue().getValue());
                    Map<String, SaneOption> readOptions = new HashMap<String, SaneOption>();
                    // Options are collected into a local map and published only after the loop, so
                    // a read that fails halfway leaves the earlier options in place.
                    resetIndices();
                    // Starts at 1 because index 0 is the count, and stops after count - 1.
                    // Example: count 10 reads options 1 to 9.
                    for (int i = 1; i < count; i++) {
                        SaneOption saneOption = new SaneOption();
                        SaneOption.initOption(handle, i, saneOption);
                        // Options outside the eight ids of interest are described but discarded.
                        if (optionsInterestSet.contains(saneOption.getId())) {

                            if (saneOption.getId().equals("resolution")) {
                                // Computed from the constraint before the value is read, so it is
                                // set even when readValue fails below.
                                resolutionValue = getMinConstraintString(saneOption);
                            }
                            // Only options whose current value reads back with status 0 are
                            // stored.
                            if (saneOption.readValue(handle) == 0) {
                                // For "pixma" connections, walks the resolution list from its end
                                // and marks each entry of 1200 or more as an exception, stopping
                                // at the first lower one. Example: 75, 150, 300, 600, 1200, 2400
                                // marks 2400 and 1200.
                                if (getConnectionString().contains("pixma") && saneOption.getId().equals("resolution")) {
                                    if (saneOption.getConstraint_type() == 2 || saneOption.getConstraint_type() == 3) {
                                        for (int j = saneOption.getConstraintCount() - 1; j >= 0; j--) {
                                            // Entries are parsed as integers; one that is not
                                            // throws and ends the whole read with exit code 1.
                                            if (Integer.valueOf(saneOption.getConstraint(j).getValue()) < 1200) {
                                                break;
                                            }
                                            saneOption.addConstraintException(saneOption.getConstraint(j).getValue());
                                        }
                                    } else {
                                    	MemoryManager.log("TAG", "!!! resolution option constraints is not list");
                                    }
                                }
                                readOptions.put(saneOption.getId(), saneOption);
                            }
                        }
                    }
                    options = readOptions;
                    exitCode = 0;
                    MemoryManager.log("TAG", " get options ok " + handle);
                }
            }
        } catch (Exception e) {
        	MemoryManager.log("TAG", " get options error " + handle);
            e.printStackTrace();
        } finally {
            SaneNative.close(handle);
        }
        return exitCode;
    }

    @Override
    public List<SaneListener> getScanOptions() {
        List<SaneListener> dOptions = new ArrayList<SaneListener>();

        if (options == null) {
            dOptions = null;
        } else {
            for (Map.Entry<String, SaneOption> entry : options.entrySet()) {
                dOptions.add(entry.getValue());
            }
        }
        return dOptions;
    }

    @Override
    public boolean setOptionValue(String id, OptionValue optionValue)
            throws SaneNative.SaneException {
        // Needs options to have been read; returns true at the first option whose ID matches after
        // storing the value, false when none matches. The scan thread later commits every stored
        // option to the device.
        for (Map.Entry<String, SaneOption> entry : options.entrySet()) {
            if (entry.getValue().getID().equals(id)) {
                entry.getValue().SetValue(optionValue.getValue());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean startScan(ScanListener callback, String[] filenames,
                             int widthRatio, int heightRatio, boolean sendPreview) {

        // Refuses a null callback and any start while another scan on any driver is still running.
        if ((callback == null) || scanActive) {
            return false;
        }

        scanListener = callback;

        // false selects a full scan; the thread posts its messages to messageHandler.
        scanThread = new ScanThread(messageHandler, filenames, false, widthRatio, heightRatio, sendPreview);
        scanThread.start();

        scanActive = true;

        return true;
    }

    @Override
    public boolean startPreviewScan(ScanListener callback, String[] filenames,
                                    int widthRatio, int heightRatio, boolean sendPreview) {
        if ((callback == null) || scanActive) {
            return false;
        }

        scanListener = callback;

        // true makes the thread lower the resolution and turn the preview option on before
        // committing.
        scanThread = new ScanThread(messageHandler, filenames, true, widthRatio, heightRatio, sendPreview);
        scanThread.start();

        scanActive = true;

        return true;
    }

    @Override
    public OptionValue getOptionValue(String id) {
        OptionValue value = null;
        for (Map.Entry<String, SaneOption> entry : options.entrySet()) {
            if (entry.getValue().getId().equals(id)) {
                value = entry.getValue().getScannerOptionValue();
                break;
            }
        }
        return value;
    }

    public SaneListener getOption(String id) {
    	// Null before options are read and for any option outside the eight kept ids.
    	return (options != null) ? options.get(id) : null;
    }

    @Override
    public void stopScan() {
        // Only clears the flag: the progress callback hands it back to SaneNative to stop the
        // transfer, and the thread checks it after scanning to skip the preview. A scan must have
        // been started, since scanThread is null until then.
        scanThread.continueScan = false;
        MemoryManager.log("TAG", "set continuescan = false");
    }

    @Override
    public String getDeviceName() {
        // Returns a copy; deviceName must not be null.
        return new String(deviceName);
    }

    @Override
    public String getDeviceModel() {
        return new String(deviceModel);
    }

    @Override
    public String getConnectionString() {
        return new String(getTransport().getUri());
    }

    /**
     * One thread per scan; every message it sends goes to the handler passed in, which is
     * messageHandler.
     */
    private class ScanThread extends Thread {
        private String[] filenames = null;
        boolean previewMode;
        private volatile Handler handler;
        int widthRatio;
        int heightRatio;
        boolean sendPreview;

        /**
         * Cleared by stopScan or when the run ends; read by the progress callback to tell the
         * native scan whether to continue.
         */
        public volatile boolean continueScan = true;

        public ScanThread(Handler handler, String[] filenames, boolean previewMode, int widthRatio, int heightRatio, boolean sendPreview) {
            this.handler = handler;
            this.filenames = filenames;
            this.previewMode = previewMode;
            this.widthRatio = widthRatio;
            this.heightRatio = heightRatio;
            this.sendPreview = sendPreview;
        }

        @Override
        public void run() {
            int handle = -1;
            boolean scanned = false;
            String filename = null;

            Looper.prepare() ;
            MemoryManager.log("TAG", "  THREAD SCAN RUN");
            // Registered before the scan so SaneNative reports progress through this thread's
            // callback.
            SaneNative.setScanHandle(new ScanProgressHandler());
            String transportName = getTransport().getUri().substring("sane://".length());
            MemoryManager.log("TAG", "try open deviceID " + transportName);

            // Opened outside the try; a negative handle skips the body and the finished message
            // reports error 9.
            handle = SaneNative.open(transportName);

            try {
                if (handle >= 0) {
                    MemoryManager.log("TAG", "try starts");

                    // Try to set Preview mode
                    SaneOption resolution = (SaneOption)getOption("resolution");
                    SaneOption preview = (SaneOption)getOption("preview");
                    String oldResolutionValue = null;
                    if (resolution != null) {
                        //Save current resolution value in oldResolutionValue
                        oldResolutionValue = new String(resolution.getScannerOptionValue().getValue());
                    }
                    if (previewMode) {
                        // Set up the lowest possible resolution
                        if (resolution != null) {
                            String minValue = resolution.getMinConstraintValue().getValue();
                            resolution.SetValue(minValue);
                            resolution.SetValue(resolution.getValue().getValue());
                            setOptionValue(resolution.getId(), resolution.getScannerOptionValue());
                        }
                        if (preview != null) {
                            preview.SetValue("true");
                            setOptionValue(preview.getId(), preview.getScannerOptionValue());
                        }
                    }
                    else {
                        if (preview != null) {
                            preview.SetValue("false");
                            setOptionValue(preview.getId(), preview.getScannerOptionValue());
                        }

                    }

                    // Commits every stored option, including preview and resolution, on this
                    // handle; with no options the thread returns, and finally still sends the
                    // finished message.
                    if (options != null) {
                        // Commit all options changed
                        for (Map.Entry<String, SaneOption> entry :
                                options.entrySet()) {
                            MemoryManager.log("TAG", " commit value = " + entry.getValue().getValue(0));
                            entry.getValue().commitValue(handle);
                        }
                    }
                    else {
                        return;
                    }

                    // Reset resolution back
                    if (resolution != null) {
                        // Restored after the commit: the device keeps the low preview resolution
                        // for this scan while the stored option goes back to its earlier value for
                        // later scans.
                        resolution.SetValue(oldResolutionValue);
                        setOptionValue(resolution.getId(), resolution.getScannerOptionValue());
                    }

                    // The result is the first listed file that exists after the scan; it stays
                    // null when none does.
                    SaneNative.scan(handle, filenames);
                    for (String fname : filenames) {
                        if (new File(fname).exists()) {
                            filename = fname;
                            break;
                        }
                    }

                    MemoryManager.log("TAG", " continueScan = " + continueScan);
                    // The preview is built only when SANE reports no error and the scan was not
                    // stopped.
                    if (SaneNative.getSaneError() == 0 && continueScan) {
                        if (sendPreview) {
                            Bitmap bitmap = null;
                            // inSampleSize becomes the first power of two not below the larger of
                            // width/widthRatio and height/heightRatio. Example: 2480x3508 with
                            // ratios 400 and 600 gives 6 and 5, so 6, and the loop goes 1, 2, 4,
                            // 8. A zero ratio throws and skips straight to finally.
                            int sizeScale = SaneNative.getScanImageWidth() / widthRatio;
                            int heightScale = SaneNative.getScanImageHeight() / heightRatio;
                            sizeScale = sizeScale > heightScale ? sizeScale : heightScale;
                            BitmapFactory.Options previewOptions = new BitmapFactory.Options();
                            previewOptions.inSampleSize = 1;
                            while (previewOptions.inSampleSize < sizeScale)
                                previewOptions.inSampleSize *= 2;

                            // Up to five decode attempts; the loop ends at the first that does not
                            // throw, even if decodeFile returns null. A preview file is deleted
                            // once decoded.
                            int doRetry = 1;
                            int count = 5;
                            while (doRetry!=0 && count>0) {
                                try {
                                    bitmap = BitmapFactory.decodeFile(filename, previewOptions);
                                    doRetry = 0;
                                    if (previewMode) {
                                        new File(filename).delete();
                                    }
                                }
                                catch (Exception e) {
                                }
                                count--;
                            }
                            // Send preview message
                            Message message = handler.obtainMessage();
                            // Message 1 carries the bitmap, which may be null.
                            message.what = 1;
                            message.obj = bitmap;
                            MemoryManager.log("TAG", " send preview message");
                            handler.sendMessage(message);
                        }
                        scanned = true;
                    }
                }
            }  catch (SaneNative.SaneException e) {
                MemoryManager.log("TAG", " SaneException");
                e.printStackTrace();
            } catch (Exception e) {
                MemoryManager.log("TAG", " Exception");
                e.printStackTrace();
            } finally {
                // Runs on every path: closes the handle, clears both flags and sends message 3
                // with the file name and an error code, 9 when open failed, otherwise SaneNative's
                // error.
                MemoryManager.log("TAG", " thread scan run finally");
                SaneNative.close(handle);
                continueScan = false;
                scanActive = false;

                if (scanned && (filenames != null)) {
                }
                Message message = handler.obtainMessage();
                message.what = 3;
                Bundle data = new Bundle(2);
                data.putInt("error", (handle < 0) ? 9 : SaneNative.getSaneError());
                data.putString("fname", filename);
                message.setData(data);
                handler.sendMessage(message);
            }
        }

        /**
         * Forwards each progress report as message 2 unless error is -1; returning continueScan is
         * how stopScan cancels the native transfer.
         */
        private class ScanProgressHandler implements SaneNative.ScanListener {
            @Override
            public boolean onScanMessage(int needed, int recvd, int error) {
                if (error != -1) {
                    Message message = handler.obtainMessage();
                    message.what = 2;

                    MemoryManager.log("TAG", " ScanDriverSane.SaneHandle.scanMessage, needed=" + needed + " , received=" + recvd + " , error="+error+", continueScan="+continueScan);
                    Bundle data = new Bundle(3);
                    data.putInt("needed", needed);
                    data.putInt("recvd", recvd);
                    data.putInt("error", error);

                    message.setData(data);
                    handler.sendMessage(message);
                }

                return continueScan;
            }
        }
    }

    /**
     * Bound to the main looper, so every ScanListener callback runs on the main thread.
     */
    final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    MemoryManager.log("TAG", " MSG_BITMAP");
                    scanListener.onPreviewBitmap(bitmap);
                    // The flag stays set; the finished message (3) still follows and clears it.
                    break;
                case 2:
                    Bundle bundle = msg.getData();
                    int error = bundle.getInt("error");
                    if (error == 0) {
                        int needed = bundle.getInt("needed");
                        int recvd = bundle.getInt("recvd");
                        // Percent done from received over needed bytes, e.g. 512 of 2048 gives 25.
                        scanListener.onProgress((int) ((float) recvd / needed * 100.0));
                    }
                    else {
                    	MemoryManager.log("TAG", " Driver handler error "+error);
                    }
                    break;
                case 3:
                    bundle = msg.getData();
                    // Cleared again here, as the scan thread already did in its finally block.
                    scanActive = false;
                    scanListener.onScanFinished(bundle.getString("fname"), bundle.getInt("error"));
                    break;
            }
            super.handleMessage(msg);
        }
    };

    int resolutionIndex;
    int previewIndex;
    int tlXIndex;
    int tlYIndex;
    int brXIndex;
    int brYIndex;
    int modeIndex;
    int depthIndex;
    /**
     * OpenOptionsThread posts its read result to this handler.
     */
    Handler handler;

}
