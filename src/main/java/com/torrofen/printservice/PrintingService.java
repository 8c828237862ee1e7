/*
 * Bound Android service that exposes a printer engine to client processes through the IPrintingSdk
 * binder stub, with one PrinterManager shared by the whole process in a static field. Most binder
 * calls forward to that engine and turn engine objects (Printer2, option items, connection specs,
 * driver info) into the SDK's Printer, PrinterOption, TransportType and DriverHandle types.
 * Results come back through the caller's listener interfaces. Each discovery callback stores the
 * latest printer list for its transport in a service field, and findPrinter searches those lists
 * to map an SDK printer back to an engine printer, so a discovery must have reported printers
 * before findDrivers, getDriversList or setup can act on them. Driver lookups from findDrivers and
 * getDriversList are kept in binder fields that setup reads later. Printing wraps the client's
 * page source into one PageAdapter per page and submits the job to the connected printer, relaying
 * progress and cancellation back to the client.
 */
package com.torrofen.printservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.preference.PreferenceManager;

import com.torrofen.printingsdk.DriverHandle;
import com.torrofen.printingsdk.DriverHandleEntry;
import com.torrofen.printingsdk.DriversSearchEntry;
import com.torrofen.printingsdk.IDiscoverCloudListener;
import com.torrofen.printingsdk.IDiscoverListener;
import com.torrofen.printingsdk.IDiscoverSmb;
import com.torrofen.printingsdk.IDiscoverSmbListener;
import com.torrofen.printingsdk.IFindDriversListener;
import com.torrofen.printingsdk.IGetDriversListener;
import com.torrofen.printingsdk.IPrintListener;
import com.torrofen.printingsdk.IPrintPage;
import com.torrofen.printingsdk.IPrintingSdk;
import com.torrofen.printingsdk.ISetLicenseCallback;
import com.torrofen.printingsdk.ISetupPrinterListener;
import com.torrofen.printingsdk.Printer;
import com.torrofen.printingsdk.PrinterContext;
import com.torrofen.printingsdk.PrinterOption;
import com.torrofen.printingsdk.PrinterOptionValue;
import com.torrofen.printingsdk.Result;
import com.torrofen.printingsdk.ResultType;
import com.torrofen.printingsdk.SmbFile;
import com.torrofen.printingsdk.TransportType;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.ResourceParameter;
import com.torrofen.printservice.log.OAuthTokenClient;
import com.torrofen.printservice.log.TreeNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class PrintingService extends Service
{
    /**
     * One engine for the whole process, created by whichever of getEngine, onStartCommand or
     * onBind runs first; later calls keep that first instance, so only the callback given at
     * creation is ever used.
     */
    static PrinterManager sharedEngine;
    /**
     * The six printer lists are created empty in onBind and then replaced by the list the engine
     * passes to onPrintersUpdated of the matching discovery; findPrinter searches them in
     * declaration order.
     */
    List<Printer2> quickWifiPrinters;
    List<Printer2> wifiPrinters;
    List<Printer2> bluetoothPrinters;
    List<Printer2> smbPrinters;
    List<Printer2> usbPrinters;
    List<Printer2> cloudPrinters;
    /**
     * Directory entries last reported by the SMB browser's onNotices; the move call on the
     * returned IDiscoverSmb matches client nodes against this list, and it is not reset in onBind.
     */
    List<DiscoverNotice> smbFiles;
    
    /**
     * Returns the shared engine, building it from ctx and callback only when none exists yet; once
     * built, both arguments are ignored on every later call.
     */
    public static PrinterManager getEngine(Context ctx, EngineCallback callback)
    {
        if (PrintingService.sharedEngine == null)
        {
            PrintingService.sharedEngine = new PrinterManager(ctx, callback);
        }
        return PrintingService.sharedEngine;
    }
    
    /**
     * Maps an SDK printer to an engine printer: a candidate matches when the SDK printer's id
     * string contains any one of the candidate's ids, e.g. SDK id "net-42" matches a candidate
     * with ids {"42"}. Lists are searched in the order quick Wi-Fi, Wi-Fi, Bluetooth, SMB, USB,
     * cloud, and a list is searched only if no earlier list matched. Inside one list the loop does
     * not stop, so the last matching printer of that list is returned. Returns null when nothing
     * matches.
     */
    final Printer2 findPrinter(Printer printer)
    {
        Printer2 match = null;
        for (Printer2 currentPrinter : quickWifiPrinters)
        {
            // found is ORed across the candidate's ids, so one contained id is enough and it stays
            // true for the rest of the ids.
            boolean found = false;
            for (String id : ((com.torrofen.printservice.core.Printer) currentPrinter).getIds())
            {
                found = found || printer.getId().contains(id);
            }
            if (found)
            {
                match = currentPrinter;
            }
        }
        // Later transports are consulted only while nothing has matched, which gives the quick
        // Wi-Fi list priority over the full Wi-Fi list and so on down to cloud.
        if (match == null)
        {
            for (Printer2 currentPrinter : wifiPrinters)
            {
                boolean found = false;
                for (String id : ((com.torrofen.printservice.core.Printer) currentPrinter).getIds())
                {
                    found = found || printer.getId().contains(id);
                }
                if (found)
                {
                    match = currentPrinter;
                }
            }
        }
        if (match == null)
        {
            for (Printer2 currentPrinter : bluetoothPrinters)
            {
                boolean found = false;
                for (String id : ((com.torrofen.printservice.core.Printer) currentPrinter).getIds())
                {
                    found = found || printer.getId().contains(id);
                }
                if (found)
                {
                    match = currentPrinter;
                }
            }
        }
        if (match == null)
        {
            for (Printer2 currentPrinter : smbPrinters)
            {
                boolean found = false;
                for (String id : ((com.torrofen.printservice.core.Printer) currentPrinter).getIds())
                {
                    found = found || printer.getId().contains(id);
                }
                if (found)
                {
                    match = currentPrinter;
                }
            }
        }
        if (match == null)
        {
            for (Printer2 currentPrinter : usbPrinters)
            {
                boolean found = false;
                for (String id : ((com.torrofen.printservice.core.Printer) currentPrinter).getIds())
                {
                    found = found || printer.getId().contains(id);
                }
                if (found)
                {
                    match = currentPrinter;
                }
            }
        }
        if (match == null)
        {
            for (Printer2 currentPrinter : cloudPrinters)
            {
                boolean found = false;
                for (String id : ((com.torrofen.printservice.core.Printer) currentPrinter).getIds())
                {
                    found = found || printer.getId().contains(id);
                }
                if (found)
                {
                    match = currentPrinter;
                }
            }
        }
        return match;
    }

    /**
     * Only makes sure the shared engine exists, with this service as context and no callback.
     * START_NOT_STICKY tells Android not to recreate the service after the process is killed
     * unless new start intents arrive.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (PrintingService.sharedEngine == null)
        {
            PrintingService.sharedEngine = new PrinterManager(PrintingService.this, null);
        }
        return super.START_NOT_STICKY;
    }

    /**
     * Makes sure the engine exists and then clears the six printer lists, so printers found during
     * an earlier binding cannot be matched by findPrinter until a new discovery reports them. The
     * same binder object is returned on every bind.
     */
    @Override
    public IBinder onBind(final Intent intent)
    {
        if (PrintingService.sharedEngine == null)
        {
            PrintingService.sharedEngine = new PrinterManager(PrintingService.this, null);
        }
        quickWifiPrinters = new ArrayList<Printer2>();
        wifiPrinters = new ArrayList<Printer2>();
        bluetoothPrinters = new ArrayList<Printer2>();
        smbPrinters = new ArrayList<Printer2>();
        usbPrinters = new ArrayList<Printer2>();
        cloudPrinters = new ArrayList<Printer2>();
        return binder;
    }
    
    /**
     * IPrintingSdk implementation handed to clients. Besides delegating to the shared engine, it
     * keeps three fields between calls: driverEntries and currentTransport, set by getDriversList,
     * and driversByTransport, set by findDrivers, which setup reads to resolve a DriverHandle.
     */
    private final IPrintingSdk.Stub binder = new IPrintingSdk.Stub()
    {
        // Depth-first search of a driver tree. Folder nodes are searched through their children
        // first; a folder whose subtree has no match is skipped. A node matches when the requested
        // driver id, lower-cased, contains the node owner's id, lower-cased: driverId "Mono-PCL6"
        // matches owner id "pcl6". The first match in list order is returned, otherwise null.
        TreeNode findDriverEntry(List<TreeNode> list, String driverId)
        {
            TreeNode node = null;
            Iterator<TreeNode> it = list.iterator();
            while (it.hasNext())
            {
                node = it.next();
                if (node.type == DriverHandleEntry.TYPE_FOLDER)
                {
                    // The recursive result replaces node, so a hit inside a folder passes the
                    // containment test below and is returned as is.
                    node = findDriverEntry(node.children, driverId);
                    if (node == null)
                    {
                        continue;
                    }
                }
                if (driverId.toLowerCase().contains(node.owner.getId().toLowerCase()))
                {
                    return node;
                }
            }
            return null;
        }

        // Top-level nodes of the driver tree last delivered by getDriversList; setup searches this
        // tree before falling back to driversByTransport. Null until a tree has been loaded.
        List<TreeNode> driverEntries;
        // The connection that driverEntries was loaded for; when setup finds its handle in that
        // tree, this becomes the transport regardless of the transportType the client passed.
        ConnectionSpec currentTransport;
        
        // Builds an SDK Printer from the engine's connected printer, or returns null when none is
        // connected. Options carry their selected value plus every allowed value as id/title
        // pairs, transports are paired with the printer type, and ids are copied from the id set
        // in its iteration order. The PrinterContext holds print area, page width and height and
        // both DPI values; any exception while reading them is printed and leaves the context
        // null, and the printer is still returned.
        @Override
        public Printer getCurrentPrinter()
        {
            Printer2 currentPrinter = PrintingService.sharedEngine.getConnectedPrinter();
            Printer printer = null;
            if (currentPrinter != null)
            {
                List<PrinterOption> options = new ArrayList<PrinterOption>();
                for (PrinterOption2 option: currentPrinter.getOptionItems())
                {
                    // Every option item is expected to be a ChoiceParameter here; the cast throws
                    // ClassCastException out of this binder call otherwise.
                    ResourceParameter value = ((ChoiceParameter) option).getSelectedValue();
                    PrinterOptionValue selected = new PrinterOptionValue(value.getId(), value.getTitle());
                    List<ParameterValue> allEntries = ((ChoiceParameter) option).getValuesList();
                    List<PrinterOptionValue> allValues = new ArrayList<PrinterOptionValue>();
                    for (ParameterValue pair: allEntries)
                    {
                        allValues.add(new PrinterOptionValue(pair.getId(), pair.getTitle()));
                    }
                    options.add(new PrinterOption(option.getId(), option.getName(), selected, allValues));
                }
                List<TransportType> transports = new ArrayList<TransportType>();
                for (ConnectionSpec transportType: currentPrinter.getTransports())
                {
                    // TransportType pairs the printer's own type with each connection name, so
                    // every entry of one printer carries the same type.
                    transports.add(new TransportType(currentPrinter.getType(), transportType.getName()));
                }
                Set<String> ids = ((com.torrofen.printservice.core.Printer) currentPrinter).getIds();
                List<String> id = new ArrayList<String>();
                for(String idCurrent: ids)
                {
                    id.add(idCurrent);
                }
                PrinterContext printerContext = null;
                try
                {
                    printerContext = new PrinterContext(
                        currentPrinter.getParameterGroup().getPrintArea(),
                        currentPrinter.getParameterGroup().getWidth(),
                        currentPrinter.getParameterGroup().getHeight(),
                        currentPrinter.getParameterGroup().getHorizontalDpi(),
                        currentPrinter.getParameterGroup().getVerticalDpi()
                    );
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                printer = new Printer(id, currentPrinter.getType(), currentPrinter.getTitle(), currentPrinter.getOwnerName(),
                    currentPrinter.getDescription(), options, transports, printerContext);
            }
            return printer;
        }

        // Converts each recent printer from the engine in the same way as getCurrentPrinter, in
        // the engine's order; an empty recent list gives an empty result.
        @Override
        public List<com.torrofen.printingsdk.Printer> getRecentPrintersList()
        {
            List<com.torrofen.printingsdk.Printer> list = new ArrayList<com.torrofen.printingsdk.Printer>();
            
            List<Printer2> printers = PrintingService.sharedEngine.getRecentPrinters();
            for(Printer2 currentPrinter: printers)
            {
                List<PrinterOption> options = new ArrayList<PrinterOption>();
                for (PrinterOption2 option: currentPrinter.getOptionItems())
                {
                    ResourceParameter value = ((ChoiceParameter) option).getSelectedValue();
                    PrinterOptionValue selected = new PrinterOptionValue(value.getId(), value.getTitle());
                    List<ParameterValue> allEntries = ((ChoiceParameter) option).getValuesList();
                    List<PrinterOptionValue> allValues = new ArrayList<PrinterOptionValue>();
                    for (ParameterValue pair: allEntries)
                    {
                        allValues.add(new PrinterOptionValue(pair.getId(), pair.getTitle()));
                    }
                    options.add(new PrinterOption(option.getId(), option.getName(), selected, allValues));
                }
                List<TransportType> transports = new ArrayList<TransportType>();
                for (ConnectionSpec transportType: currentPrinter.getTransports())
                {
                    transports.add(new TransportType(currentPrinter.getType(), transportType.getName()));
                }
                Set<String> ids = ((com.torrofen.printservice.core.Printer) currentPrinter).getIds();
                List<String> id = new ArrayList<String>();
                for(String idCurrent: ids)
                {
                    id.add(idCurrent);
                }
                PrinterContext printerContext = null;
                try
                {
                    // A context is built only when the printer has a driver and a parameter group,
                    // so recent printers without an installed driver are reported with a null
                    // PrinterContext rather than failing.
                    if (currentPrinter != null && ((com.torrofen.printservice.core.Printer) currentPrinter).hasDriver() && currentPrinter.getParameterGroup() != null)
                    {
                        printerContext = new PrinterContext(
                            currentPrinter.getParameterGroup().getPrintArea(),
                            currentPrinter.getParameterGroup().getWidth(),
                            currentPrinter.getParameterGroup().getHeight(),
                            currentPrinter.getParameterGroup().getHorizontalDpi(),
                            currentPrinter.getParameterGroup().getVerticalDpi()
                        );
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                list.add(new Printer(id, currentPrinter.getType(), currentPrinter.getTitle(), currentPrinter.getOwnerName(),
                    currentPrinter.getDescription(), options, transports, printerContext));
            }
            return list;
        }

        // Asks the engine to refresh the recent printers and relays start, progress and finish to
        // the client listener. Each RemoteException from the client is reported through
        // PrinterManager.reportError and printed but not rethrown, so a dead client does not break
        // the engine's callback.
        @Override
        public void initRecentPrinters(final ISetupPrinterListener listener)
        {
            PrintingService.sharedEngine.refreshPrinters(new ProgressListener()
            {
                @Override
                public void onStart()
                {
                    try
                    {
                        listener.start();
                    }
                    catch (RemoteException e)
                    {
                        PrinterManager.reportError(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinished(final PrintResult result)
                {
                    // The engine result is mapped to the SDK Result by enum constant name, and its
                    // type to ResultType the same way; valueOf throws IllegalArgumentException
                    // when the SDK enum has no constant of that name, so both enum pairs must keep
                    // identical names. The message is copied onto the SDK type before it is
                    // attached to the result.
                    Result type = Result.valueOf(result.name());
                    ResultType resultType = ResultType.valueOf(result.getType().name());
                    resultType.setMessage(result.getType().getMessage());
                    type.setType(resultType);
                    try
                    {
                        listener.finish(type);
                    }
                    catch (RemoteException e)
                    {
                        PrinterManager.reportError(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onProgress(final int percent)
                {
                    try
                    {
                        // Progress is passed on unchanged, as whatever percent value the engine
                        // reports.
                        listener.libraryPackInstallationProcess(percent);
                    }
                    catch (RemoteException e)
                    {
                        PrinterManager.reportError(e);
                        e.printStackTrace();
                    }
                }
            });
        }

        // Stops the engine's discovery threads; Bluetooth discovery has its own stop call below.
        @Override
        public void stopDiscoverWiFi()
        {
            PrintingService.sharedEngine.stopDiscoverThreads();
        }

        @Override
        public void stopDiscoverBluetooth()
        {
            PrintingService.sharedEngine.stopBluetoothDiscover();
        }

        // Runs the engine's refreshDiscovery and returns its boolean unchanged. Found printers are
        // stored for findPrinter and sent to the client; RemoteExceptions here are only printed,
        // not passed to PrinterManager.reportError.
        @Override
        public boolean startQuickDiscoverWiFi(final IDiscoverListener listener)
        {
            return PrintingService.sharedEngine.refreshDiscovery(new PrinterCallback()
            {
                @Override
                public void onStart()
                {
                    try
                    {
                        listener.start();
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinished(final PrintResult result)
                {
                    Result type = Result.valueOf(result.name());
                    ResultType resultType = ResultType.valueOf(result.getType().name());
                    resultType.setMessage(result.getType().getMessage());
                    type.setType(resultType);
                    try
                    {
                        listener.finish(type);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPrintersUpdated(final List<Printer2> printers)
                {
                    // The engine's list reference is kept as is, so findPrinter searches exactly
                    // the quick Wi-Fi printers reported most recently, and this list is checked
                    // before all others.
                    PrintingService.this.quickWifiPrinters = printers;
                    List<com.torrofen.printingsdk.Printer> list = new ArrayList<com.torrofen.printingsdk.Printer>();
                    for(Printer2 currentPrinter: printers)
                    {
                        List<PrinterOption> options = new ArrayList<PrinterOption>();
                        for (PrinterOption2 option: currentPrinter.getOptionItems())
                        {
                            ResourceParameter value = ((ChoiceParameter) option).getSelectedValue();
                            PrinterOptionValue selected = new PrinterOptionValue(value.getId(), value.getTitle());
                            List<ParameterValue> allEntries = ((ChoiceParameter) option).getValuesList();
                            List<PrinterOptionValue> allValues = new ArrayList<PrinterOptionValue>();
                            for (ParameterValue pair: allEntries)
                            {
                                allValues.add(new PrinterOptionValue(pair.getId(), pair.getTitle()));
                            }
                            options.add(new PrinterOption(option.getId(), option.getName(), selected, allValues));
                        }
                        // Ids go through a list because the SDK Printer takes a List while the
                        // engine exposes a Set; order follows the set's iteration.
                        Set<String> ids = ((com.torrofen.printservice.core.Printer) currentPrinter).getIds();
                        List<String> id = new ArrayList<String>();
                        for(String idCurrent: ids)
                        {
                            id.add(idCurrent);
                        }
                        List<TransportType> transports = new ArrayList<TransportType>();
                        for (ConnectionSpec transportType: currentPrinter.getTransports())
                        {
                            transports.add(new TransportType(currentPrinter.getType(), transportType.getName()));
                        }
                        // Discovered printers are sent with a null PrinterContext; only
                        // getCurrentPrinter and getRecentPrintersList fill one in.
                        list.add(new Printer(id, currentPrinter.getType(), currentPrinter.getTitle(), currentPrinter.getOwnerName(),
                            currentPrinter.getDescription(), options, transports, null));
                    }

                    try
                    {
                        listener.printerFound(list);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Same relay as the quick scan but through the engine's discoverPrinters; results go to
        // wifiPrinters, which findPrinter checks second, after the quick Wi-Fi list.
        @Override
        public boolean startDiscoverWiFi(final IDiscoverListener listener)
        {
            return PrintingService.sharedEngine.discoverPrinters(new PrinterCallback()
            {
                @Override
                public void onStart()
                {
                    try
                    {
                        listener.start();
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinished(final PrintResult result)
                {
                    Result type = Result.valueOf(result.name());
                    ResultType resultType = ResultType.valueOf(result.getType().name());
                    resultType.setMessage(result.getType().getMessage());
                    type.setType(resultType);
                    try
                    {
                        listener.finish(type);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPrintersUpdated(final List<Printer2> printers)
                {
                    // Replaces the Wi-Fi list each time the engine reports, so a printer that
                    // drops out of a later report can no longer be found by findPrinter.
                    PrintingService.this.wifiPrinters = printers;
                    List<com.torrofen.printingsdk.Printer> list = new ArrayList<com.torrofen.printingsdk.Printer>();
                    for(Printer2 currentPrinter: printers)
                    {
                        List<PrinterOption> options = new ArrayList<PrinterOption>();
                        for (PrinterOption2 option: currentPrinter.getOptionItems())
                        {
                            ResourceParameter value = ((ChoiceParameter) option).getSelectedValue();
                            PrinterOptionValue selected = new PrinterOptionValue(value.getId(), value.getTitle());
                            List<ParameterValue> allEntries = ((ChoiceParameter) option).getValuesList();
                            List<PrinterOptionValue> allValues = new ArrayList<PrinterOptionValue>();
                            for (ParameterValue pair: allEntries)
                            {
                                allValues.add(new PrinterOptionValue(pair.getId(), pair.getTitle()));
                            }
                            options.add(new PrinterOption(option.getId(), option.getName(), selected, allValues));
                        }
                        Set<String> ids = ((com.torrofen.printservice.core.Printer) currentPrinter).getIds();
                        List<String> id = new ArrayList<String>();
                        for(String idCurrent: ids)
                        {
                            id.add(idCurrent);
                        }
                        List<TransportType> transports = new ArrayList<TransportType>();
                        for (ConnectionSpec transportType: currentPrinter.getTransports())
                        {
                            transports.add(new TransportType(currentPrinter.getType(), transportType.getName()));
                        }
                        list.add(new Printer(id, currentPrinter.getType(), currentPrinter.getTitle(), currentPrinter.getOwnerName(),
                            currentPrinter.getDescription(), options, transports, null));
                    }

                    try
                    {
                        listener.printerFound(list);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }

        // USB discovery returns nothing to the caller; found printers go to usbPrinters, which
        // findPrinter checks fifth, before only the cloud list.
        @Override
        public void startDiscoverUSB(final IDiscoverListener listener)
        {
            PrintingService.sharedEngine.discoverUsb(new PrinterCallback()
            {
                @Override
                public void onStart()
                {
                    try
                    {
                        listener.start();
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinished(final PrintResult result)
                {
                    Result type = Result.valueOf(result.name());
                    ResultType resultType = ResultType.valueOf(result.getType().name());
                    resultType.setMessage(result.getType().getMessage());
                    type.setType(resultType);
                    try
                    {
                        listener.finish(type);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPrintersUpdated(final List<Printer2> printers)
                {
                    PrintingService.this.usbPrinters = printers;
                    List<com.torrofen.printingsdk.Printer> list = new ArrayList<com.torrofen.printingsdk.Printer>();
                    for(Printer2 currentPrinter: printers)
                    {
                        List<PrinterOption> options = new ArrayList<PrinterOption>();
                        for (PrinterOption2 option: currentPrinter.getOptionItems())
                        {
                            ResourceParameter value = ((ChoiceParameter) option).getSelectedValue();
                            PrinterOptionValue selected = new PrinterOptionValue(value.getId(), value.getTitle());
                            List<ParameterValue> allEntries = ((ChoiceParameter) option).getValuesList();
                            List<PrinterOptionValue> allValues = new ArrayList<PrinterOptionValue>();
                            for (ParameterValue pair: allEntries)
                            {
                                allValues.add(new PrinterOptionValue(pair.getId(), pair.getTitle()));
                            }
                            options.add(new PrinterOption(option.getId(), option.getName(), selected, allValues));
                        }
                        Set<String> ids = ((com.torrofen.printservice.core.Printer) currentPrinter).getIds();
                        List<String> id = new ArrayList<String>();
                        for(String idCurrent: ids)
                        {
                            id.add(idCurrent);
                        }
                        List<TransportType> transports = new ArrayList<TransportType>();
                        for (ConnectionSpec transportType: currentPrinter.getTransports())
                        {
                            transports.add(new TransportType(currentPrinter.getType(), transportType.getName()));
                        }
                        list.add(new Printer(id, currentPrinter.getType(), currentPrinter.getTitle(), currentPrinter.getOwnerName(),
                            currentPrinter.getDescription(), options, transports, null));
                    }

                    try
                    {
                        listener.printerFound(list);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Starts discovery for the named cloud, with null as the engine's second argument. Besides
        // the usual start, printer and finish relays, the engine asks this listener for access
        // tokens and for showing an authorization intent, and found printers go to cloudPrinters,
        // the last list findPrinter checks.
        @Override
        public void startDiscoverCloud(final String cloud, final IDiscoverCloudListener listener)
        {
            PrintingService.sharedEngine.discoverCloud(cloud, null, new CloudListener()
            {
                @Override
                public void onFinished(final PrintResult result)
                {
                    Result type = Result.valueOf(result.name());
                    ResultType resultType = ResultType.valueOf(result.getType().name());
                    resultType.setMessage(result.getType().getMessage());
                    type.setType(resultType);
                    try
                    {
                        listener.finish(type);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Answers the engine's token request synchronously with whatever OAuthTokenClient
                // returns for the given OAuth token.
                @Override
                public String getAccessToken(final String oAuthToken)
                {
                    return OAuthTokenClient.getAccessToken(oAuthToken);
                }

                // The authorization intent is handed to the client to show; any Exception, not
                // only RemoteException, is reported and swallowed so the engine's cloud flow keeps
                // running.
                @Override
                public void onIntent(final Intent intent)
                {
                    try
                    {
                        listener.showAuthorization(intent);
                    }
                    catch (Exception e)
                    {
                        PrinterManager.reportError(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPrintersUpdated(final List<Printer2> printers)
                {
                    PrintingService.this.cloudPrinters = printers;
                    List<com.torrofen.printingsdk.Printer> list = new ArrayList<com.torrofen.printingsdk.Printer>();
                    for(Printer2 currentPrinter: printers)
                    {
                        List<PrinterOption> options = new ArrayList<PrinterOption>();
                        for (PrinterOption2 option: currentPrinter.getOptionItems())
                        {
                            ResourceParameter value = ((ChoiceParameter) option).getSelectedValue();
                            PrinterOptionValue selected = new PrinterOptionValue(value.getId(), value.getTitle());
                            List<ParameterValue> allEntries = ((ChoiceParameter) option).getValuesList();
                            List<PrinterOptionValue> allValues = new ArrayList<PrinterOptionValue>();
                            for (ParameterValue pair: allEntries)
                            {
                                allValues.add(new PrinterOptionValue(pair.getId(), pair.getTitle()));
                            }
                            options.add(new PrinterOption(option.getId(), option.getName(), selected, allValues));
                        }
                        Set<String> ids = ((com.torrofen.printservice.core.Printer) currentPrinter).getIds();
                        List<String> id = new ArrayList<String>();
                        for(String idCurrent: ids)
                        {
                            id.add(idCurrent);
                        }
                        List<TransportType> transports = new ArrayList<TransportType>();
                        for (ConnectionSpec transportType: currentPrinter.getTransports())
                        {
                            transports.add(new TransportType(currentPrinter.getType(), transportType.getName()));
                        }
                        list.add(new Printer(id, currentPrinter.getType(), currentPrinter.getTitle(), currentPrinter.getOwnerName(),
                            currentPrinter.getDescription(), options, transports, null));
                    }

                    try
                    {
                        listener.printerFound(list);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                @Override
                public void onStart()
                {
                    try
                    {
                        listener.start();
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Bluetooth discovery returns the engine's boolean; unlike the Wi-Fi relays, each
        // RemoteException here is also passed to PrinterManager.reportError.
        @Override
        public boolean startDiscoverBluetooth(final IDiscoverListener listener)
        {
            return PrintingService.sharedEngine.discoverBluetooth(new PrinterCallback()
            {
                @Override
                public void onStart()
                {
                    try
                    {
                        listener.start();
                    }
                    catch (RemoteException e)
                    {
                        PrinterManager.reportError(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinished(final PrintResult result)
                {
                    Result type = Result.valueOf(result.name());
                    ResultType resultType = ResultType.valueOf(result.getType().name());
                    resultType.setMessage(result.getType().getMessage());
                    type.setType(resultType);
                    try
                    {
                        listener.finish(type);
                    }
                    catch (RemoteException e)
                    {
                        PrinterManager.reportError(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPrintersUpdated(final List<Printer2> printers)
                {
                    // Stored for findPrinter, which checks Bluetooth printers third, after both
                    // Wi-Fi lists.
                    PrintingService.this.bluetoothPrinters = printers;
                    List<com.torrofen.printingsdk.Printer> list = new ArrayList<com.torrofen.printingsdk.Printer>();
                    for(Printer2 currentPrinter: printers)
                    {
                        List<PrinterOption> options = new ArrayList<PrinterOption>();
                        for (PrinterOption2 option: currentPrinter.getOptionItems())
                        {
                            ResourceParameter value = ((ChoiceParameter) option).getSelectedValue();
                            PrinterOptionValue selected = new PrinterOptionValue(value.getId(), value.getTitle());
                            List<ParameterValue> allEntries = ((ChoiceParameter) option).getValuesList();
                            List<PrinterOptionValue> allValues = new ArrayList<PrinterOptionValue>();
                            for (ParameterValue pair: allEntries)
                            {
                                allValues.add(new PrinterOptionValue(pair.getId(), pair.getTitle()));
                            }
                            options.add(new PrinterOption(option.getId(), option.getName(), selected, allValues));
                        }
                        Set<String> ids = ((com.torrofen.printservice.core.Printer) currentPrinter).getIds();
                        List<String> id = new ArrayList<String>();
                        for(String idCurrent: ids)
                        {
                            id.add(idCurrent);
                        }
                        List<TransportType> transports = new ArrayList<TransportType>();
                        for (ConnectionSpec transportType: currentPrinter.getTransports())
                        {
                            transports.add(new TransportType(currentPrinter.getType(), transportType.getName()));
                        }
                        list.add(new Printer(id, currentPrinter.getType(), currentPrinter.getTitle(), currentPrinter.getOwnerName(),
                            currentPrinter.getDescription(), options, transports, null));
                    }

                    try
                    {
                        listener.printerFound(list);
                    }
                    catch (RemoteException e)
                    {
                        PrinterManager.reportError(e);
                        e.printStackTrace();
                    }
                }
            });
        }

        // Starts engine browsing through discoverHttp and returns a separate binder object that
        // lets the client steer the browser: log in, go up, enter a node and read the current
        // path. Printers found go to smbPrinters, directory entries arrive through onNotices, and
        // onCancel asks the client to collect credentials, which come back through login.
        @Override
        public IDiscoverSmb startDiscoverSmb(final IDiscoverSmbListener listener)
        {
            // Final so that the anonymous IDiscoverSmb stub returned below can keep calling this
            // browser after the method returns.
            final DiscoverListener2 smbBrowser = PrintingService.sharedEngine.discoverHttp(new DiscoveryCallback2()
            {
                @Override
                public void onFinished(final PrintResult result)
                {
                    Result type = Result.valueOf(result.name());
                    ResultType resultType = ResultType.valueOf(result.getType().name());
                    resultType.setMessage(result.getType().getMessage());
                    type.setType(resultType);
                    try
                    {
                        listener.finish(type);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPrintersUpdated(final List<Printer2> printers)
                {
                    // Stored for findPrinter, which checks SMB printers fourth.
                    PrintingService.this.smbPrinters = printers;
                    List<com.torrofen.printingsdk.Printer> list = new ArrayList<com.torrofen.printingsdk.Printer>();
                    for(Printer2 currentPrinter: printers)
                    {
                        List<PrinterOption> options = new ArrayList<PrinterOption>();
                        for (PrinterOption2 option: currentPrinter.getOptionItems())
                        {
                            ResourceParameter value = ((ChoiceParameter) option).getSelectedValue();
                            PrinterOptionValue selected = new PrinterOptionValue(value.getId(), value.getTitle());
                            List<ParameterValue> allEntries = ((ChoiceParameter) option).getValuesList();
                            List<PrinterOptionValue> allValues = new ArrayList<PrinterOptionValue>();
                            for (ParameterValue pair: allEntries)
                            {
                                allValues.add(new PrinterOptionValue(pair.getId(), pair.getTitle()));
                            }
                            options.add(new PrinterOption(option.getId(), option.getName(), selected, allValues));
                        }
                        Set<String> ids = ((com.torrofen.printservice.core.Printer) currentPrinter).getIds();
                        List<String> id = new ArrayList<String>();
                        for(String idCurrent: ids)
                        {
                            id.add(idCurrent);
                        }
                        List<TransportType> transports = new ArrayList<TransportType>();
                        for (ConnectionSpec transportType: currentPrinter.getTransports())
                        {
                            transports.add(new TransportType(currentPrinter.getType(), transportType.getName()));
                        }
                        list.add(new Printer(id, currentPrinter.getType(), currentPrinter.getTitle(), currentPrinter.getOwnerName(),
                            currentPrinter.getDescription(), options, transports, null));
                    }

                    try
                    {
                        listener.printerFound(list);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                @Override
                public void onStart()
                {
                    try
                    {
                        listener.start();
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                // The raw entries are saved before conversion so that move can later find the
                // engine object that matches a client SmbFile; each entry becomes an SmbFile with
                // type, name, path and server copied field for field.
                @Override
                public void onNotices(final List<DiscoverNotice> files)
                {
                    List<SmbFile> result = new ArrayList<SmbFile>();
                    PrintingService.this.smbFiles = files;
                    for (DiscoverNotice file: files)
                    {
                        result.add(new SmbFile(file.getType(), file.getName(), file.getPath(), file.getServer()));
                    }
                    try
                    {
                        listener.smbFilesFound(result);
                    }
                    catch (RemoteException e)
                    {
                        PrinterManager.reportError(e);
                        e.printStackTrace();
                    }
                }
                
                // A cancelled step in the browser is reported to the client as a request for
                // authorization, which the client answers through login.
                @Override
                public void onCancel()
                {
                    try
                    {
                        listener.showAuthorization();
                    }
                    catch (RemoteException e)
                    {
                        PrinterManager.reportError(e);
                        e.printStackTrace();
                    }
                }
            });
            // Each startDiscoverSmb call gets its own stub bound to its own browser, but all stubs
            // read the same smbFiles list kept on the service.
            return new IDiscoverSmb.Stub()
            {
                @Override
                public void login(final String userName, final String password)
                {
                    // Credentials go straight to the browser's enterPath, which retries the
                    // current location with them.
                    smbBrowser.enterPath(userName, password);
                }
                
                @Override
                public void moveUp()
                {
                    smbBrowser.goBack();
                }
                
                // Finds every entry in the last reported list that equals the client node in name,
                // path, server and type and pushes it into the browser; no match does nothing, and
                // duplicates are each pushed. The node's name, path and server must be non-null
                // because equals is called on them.
                @Override
                public void move(final SmbFile node)
                {
                    for (DiscoverNotice file: PrintingService.this.smbFiles)
                    {
                        String fileName = node.getName();
                        String filePath = node.getPath();
                        String fileServer = node.getServer();
                        if (fileName.equals(file.getName()) && filePath.equals(file.getPath()) && fileServer.equals(file.getServer()) && node
                            .getType() == file.getType())
                        {
                            smbBrowser.pushNode(file);
                        }
                    }
                }
                
                @Override
                public List<String> getPathFilesName()
                {
                    // Returns the browser's current path as a list of names, for example to show
                    // where the client is in the share tree.
                    return smbBrowser.getPathNames();
                }
            };
        }

        // Resolves the SDK printer with findPrinter; when nothing matches, the listener gets an
        // empty list at once and start is never called. Otherwise the engine loads driver
        // candidates per connection, the result is kept for setup, and each connection becomes one
        // DriversSearchEntry with its handles in engine order.
        @Override
        public void findDrivers(final com.torrofen.printingsdk.Printer printer, final IFindDriversListener listener)
        {
            Printer2 selected = PrintingService.this.findPrinter(printer);
            if (selected == null)
            {
                try
                {
                    listener.finish(new ArrayList<DriversSearchEntry>());
                }
                catch (RemoteException e)
                {
                    PrinterManager.reportError(e);
                    e.printStackTrace();
                }
                return;
            }
            PrintingService.sharedEngine.loadDriverOptions(selected, new ListListener()
            {

                @Override
                public void onStart()
                {
                    try
                    {
                        listener.start();
                    }
                    catch (RemoteException e)
                    {
                        PrinterManager.reportError(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResults(
                    final LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>> handles
                )
                {
                    // Overwrites the results of any earlier findDrivers call, whichever printer it
                    // was for, so setup uses the most recent lookup.
                    driversByTransport = handles;
                    List<DriversSearchEntry> entries = new ArrayList<DriversSearchEntry>();
                    // The LinkedHashMap keeps the engine's insertion order, so the client sees
                    // transports in that order and setup's first-match search follows the same
                    // order.
                    for (ConnectionSpec transport: handles.keySet())
                    {
                        TransportType trType = new TransportType(selected.getType(), transport.getName());
                        ArrayList<DriverHandle> hands = new ArrayList<DriverHandle>();
                        for (DriverHandleInfo info: handles.get(transport))
                        {
                            hands.add(new DriverHandle(info.getId(), info.getName(), info.getDescription()));
                        }
                        entries.add(new DriversSearchEntry(trType, hands));
                    }
                    try
                    {
                        listener.finish(entries);
                    }
                    catch (RemoteException e)
                    {
                        PrinterManager.reportError(e);
                        e.printStackTrace();
                    }
                }
            });
        }

        // Driver candidates per connection from the latest findDrivers result; null until the
        // first result arrives.
        LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>> driversByTransport;

        // Resolves the client's DriverHandle to an engine DriverHandleInfo and a connection, then
        // runs driver setup with progress relays. The loaded driver tree is tried first with
        // containment matching; only when that fails are findDrivers results searched for an exact
        // id. Example: no tree match, driversByTransport {wifi: [a], usb: [x]}, handle "x",
        // transportType "usb": wifi is skipped by name, x is found under usb. Without both a
        // driver and a connection, the listener gets SETUP_ERROR with
        // ERROR_LIBRARY_PACK_INSTALLATION and start is never called.
        @Override
        public void setup(
            final com.torrofen.printingsdk.Printer printer, final DriverHandle handle,
            final TransportType transportType, final boolean autoSetup, final ISetupPrinterListener listener
        )
            throws RemoteException
        {
            Printer2 selected = PrintingService.this.findPrinter(printer);
            DriverHandleInfo driverEntry = null;
            ConnectionSpec transport = null;
            
            if (driverEntries != null)
            {
                TreeNode entryNode = findDriverEntry(driverEntries, handle.getId());
                // A tree match takes its transport from currentTransport, the connection the tree
                // was loaded for, not from the transportType argument.
                driverEntry = entryNode != null ? entryNode.owner : null;
                if (driverEntry != null)
                {
                    transport = currentTransport;
                }
            }
            if (driversByTransport != null && driverEntry == null && transport == null)
            {
                // The first match on the requested transport wins
                for (ConnectionSpec spec: driversByTransport.keySet())
                {
                    // Stops the outer loop once the inner loop below has found the handle, so the
                    // first matching connection in map order is kept.
                    if (driverEntry != null)
                    {
                        break;
                    }
                    // A null transportType lets every connection be searched; otherwise only the
                    // connection whose name equals the requested one.
                    if (transportType != null && !spec.getName().equals(transportType.getName()))
                    {
                        continue;
                    }
                    List<DriverHandleInfo> list = driversByTransport.get(spec);
                    for (DriverHandleInfo info: list)
                    {
                        if (info.getId().equals(handle.getId()))
                        {
                            driverEntry = info;
                            transport = spec;
                            break;
                        }
                    }
                }
            }
            // Setup runs only when both a driver and a connection were found; a driver without a
            // connection cannot occur in either path above, but both are checked.
            if (driverEntry != null && transport != null)
            {
                PrintingService.sharedEngine.setupDriver(selected, driverEntry, transport, autoSetup,
                    new ProgressListener()
                {
                    @Override
                    public void onStart()
                    {
                        try
                        {
                            listener.start();
                        }
                        catch (RemoteException e)
                        {
                            PrinterManager.reportError(e);
                            e.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onFinished(final PrintResult result)
                    {
                        Result type = Result.valueOf(result.name());
                        ResultType resultType = ResultType.valueOf(result.getType().name());
                        resultType.setMessage(result.getType().getMessage());
                        type.setType(resultType);
                        try
                        {
                            listener.finish(type);
                        }
                        catch (RemoteException e)
                        {
                            PrinterManager.reportError(e);
                            e.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onProgress(final int percent)
                    {
                        try
                        {
                            listener.libraryPackInstallationProcess(percent);
                        }
                        catch (RemoteException e)
                        {
                            PrinterManager.reportError(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
            else
            {
                Result type = Result.SETUP_ERROR;
                type.setType(ResultType.ERROR_LIBRARY_PACK_INSTALLATION);
                // Here a RemoteException from the client is not caught and leaves setup, which
                // declares it, unlike in the callbacks below.
                listener.finish(type);
            }
        }

        // Picks the first recent printer whose id set has an id contained in the SDK printer's id
        // and hands it to the engine's selectPrinter, relaying start, progress and finish. For SDK
        // id "usb-7" and recent printers with ids {"9"} and {"7"}, the second is chosen. An empty
        // recent list or no match ends with SETUP_ERROR and ERROR_LIBRARY_PACK_INSTALLATION.
        @Override
        public void setupRecent(
            final com.torrofen.printingsdk.Printer printer, final boolean autoSetup, final ISetupPrinterListener listener
        )
        {
            List<Printer2> printers = PrintingService.sharedEngine.getRecentPrinters();
            boolean found = false;
            for (Printer2 recentPrinter: printers)
            {
                // Reset for each printer so one printer's result does not carry over; after the
                // loop, found is true only when the loop ended by the break on a match.
                found = false;
                for (String id: ((com.torrofen.printservice.core.Printer) recentPrinter).getIds())
                {
                    found = found || printer.getId().contains(id);
                }
                if (found)
                {
                    PrintingService.sharedEngine.selectPrinter(recentPrinter, autoSetup, new ProgressListener()
                    {
                        @Override
                        public void onStart()
                        {
                            try
                            {
                                listener.start();
                            }
                            catch (RemoteException e)
                            {
                                PrinterManager.reportError(e);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFinished(final PrintResult result)
                        {
                            Result type = Result.valueOf(result.name());
                            ResultType resultType = ResultType.valueOf(result.getType().name());
                            resultType.setMessage(result.getType().getMessage());
                            type.setType(resultType);
                            try
                            {
                                listener.finish(type);
                            }
                            catch (RemoteException e)
                            {
                                PrinterManager.reportError(e);
                                e.printStackTrace();
                            }
                        }
                        
                        @Override
                        public void onProgress(final int percent)
                        {
                            try
                            {
                                listener.libraryPackInstallationProcess(percent);
                            }
                            catch (RemoteException e)
                            {
                                PrinterManager.reportError(e);
                                e.printStackTrace();
                            }
                        }

                    });
                    // Only the first matching recent printer is selected, so at most one setup is
                    // started per call.
                    break;
                }
            }
            if (!found)
            {
                try
                {
                    Result type = Result.SETUP_ERROR;
                    type.setType(ResultType.ERROR_LIBRARY_PACK_INSTALLATION);
                    listener.finish(type);
                }
                catch (RemoteException e)
                {
                    PrinterManager.reportError(e);
                    e.printStackTrace();
                }
            }
        }

        // Changes one option on the connected printer by id. Returns false when no printer is
        // connected, no option has that id, no candidate from getOptionValues has the value's id,
        // or setOptionValue throws; otherwise it returns setOptionValue's own result.
        @Override
        public boolean setCurrentPrinterOption(
            final PrinterOption option, final PrinterOptionValue value
        )
        {
            Printer2 connected = PrintingService.sharedEngine.getConnectedPrinter();
            if (connected == null)
            {
                return false;
            }
            for (PrinterOption2 opt: connected.getOptionItems())
            {
                if (opt.getId().equals(option.getId()))
                {
                    // Candidates come from the printer's getOptionValues for this option, so a
                    // value id that appeared in an earlier option list but is no longer allowed is
                    // not accepted.
                    for (ParameterValue candidate: connected.getOptionValues(opt))
                    {
                        if (candidate.getId().equals(value.getId()))
                        {
                            try
                            {
                                return connected.setOptionValue(opt, candidate);
                            }
                            catch (Exception e)
                            {
                                PrinterManager.reportError(e);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return false;
        }
        
        // Resolves the printer with findPrinter, sending an empty list when none matches.
        // Otherwise only the first connection whose name equals the requested transport's name
        // loads a driver tree; when no connection matches, the listener is never called. transport
        // must be non-null because its name is read for the comparison.
        @Override
        public void getDriversList(
            final com.torrofen.printingsdk.Printer printer,
            final TransportType transport, final IGetDriversListener listener
        )
        {
            Printer2 selected = PrintingService.this.findPrinter(printer);
            if (selected == null)
            {
                try
                {
                    listener.finish(new ArrayList<DriverHandleEntry>());
                }
                catch (RemoteException e)
                {
                    PrinterManager.reportError(e);
                    e.printStackTrace();
                }
                return;
            }
            List<ConnectionSpec> connections = selected.getTransports();
            for (final ConnectionSpec connection: connections)
            {
                if (connection.getName().equals(transport.getName()))
                {
                    PrintingService.sharedEngine.loadDriverTree(connection, new DriverListener()
                    {
                        // Converts a driver tree node and its whole subtree into SDK entries: the
                        // folder flag comes from the node type, the owner becomes a DriverHandle
                        // when present, and children are appended to entry.data in order. A node
                        // with null children gets no children added.
                        private DriverHandleEntry toHandleEntry(TreeNode node)
                        {
                            DriverHandle owner = node.owner != null ? new DriverHandle(
                                    node.owner.getId(), node.owner.getName(), node.owner
                                    .getDescription()
                            ) : null;
                            DriverHandleEntry entry = new DriverHandleEntry(node.name, node.type == DriverHandleEntry.TYPE_FOLDER, owner);
                            if (node.children != null)
                            {
                                for (TreeNode child: node.children)
                                {
                                    entry.data.add(toHandleEntry(child));
                                }
                            }
                            return entry;
                        }
                        
                        @Override
                        public void onStart()
                        {
                            try
                            {
                                listener.start();
                            }
                            catch (RemoteException e)
                            {
                                PrinterManager.reportError(e);
                                e.printStackTrace();
                            }
                        }
                        
                        @Override
                        public void onTreeLoaded(final List<TreeNode> list)
                        {
                            // Stored before the client is told, so a setup call made in response
                            // to this finish already sees the new tree and its transport; any
                            // earlier tree is replaced.
                            currentTransport = connection;
                            driverEntries = list;
                            List<DriverHandleEntry> result = new ArrayList<DriverHandleEntry>();
                            for (TreeNode node: list)
                            {
                                result.add(toHandleEntry(node));
                            }
                            // Set only when the single-transaction send is too large, which
                            // triggers the split send below.
                            boolean needToCrash = false;
                            try
                            {
                                listener.finish(result);
                            }
                            catch (TransactionTooLargeException e)
                            {
                                needToCrash = true;
                            }
                            catch (RemoteException e)
                            {
                                PrinterManager.reportError(e);
                                e.printStackTrace();
                            }
                            int size = result.size();
                            // Too large for one binder transaction: send the list in two halves
                            if (needToCrash)
                            {
                                try
                                {
                                    // With an odd count the second half takes the extra entry,
                                    // e.g. size 5 sends [0,2) and then [2,5). The client then
                                    // receives finish twice and must join the lists; a half that
                                    // is still too large is reported and dropped.
                                    listener.finish(result.subList(0, size / 2));
                                    listener.finish(result.subList(size / 2, result.size()));
                                }
                                catch (RemoteException e)
                                {
                                    PrinterManager.reportError(e);
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    break;
                }
            }
        }

        // Passes the key and the client callback straight to the engine, which answers the client
        // itself; nothing is relayed or converted here.
        @Override
        public void setLicense(final String licenseKey, final ISetLicenseCallback callback)
        {
            PrintingService.sharedEngine.checkLicense(licenseKey, callback);
        }

        // Prints only when the default shared preferences hold true for "premium" with the package
        // name appended directly, e.g. "premium" plus "org.sample.app" gives
        // "premiumorg.sample.app"; a missing key counts as false. Otherwise the client gets start
        // and then LICENSE_ERROR with ERROR_FREE_VERSION, the requested page count and 0.
        // RemoteExceptions from the client leave this method.
        @Override
        public void print(
            final int pages, final int copies, final IPrintPage printPage,
            final IPrintListener printListener
        )
            throws RemoteException
        {
            android.content.SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(PrintingService.this);
            boolean premium = sPref.getBoolean("premium" + PrintingService.this.getPackageName(), false);
            if (premium)
            {
                printPages(pages, copies, printPage, printListener);
            }
            else
            {
                printListener.start();
                Result type = Result.LICENSE_ERROR;
                type.setType(ResultType.ERROR_FREE_VERSION);
                printListener.finish(type, pages, 0);
            }
        }
    };
    
    /**
     * Adapts the client's remote page source to the engine's PrintPage for one page index. The
     * bitmap is fetched from the client only when the engine asks for it, rendered for the given
     * printable area; a RemoteException yields a null bitmap. getPicture always returns null, so
     * the engine is given bitmaps only.
     */
    class PageAdapter implements PrintPage
    {
        /**
         * The same IPrintPage is shared by every adapter of a job; pageIndex is zero-based and
         * tells the client which page to render.
         */
        public IPrintPage page;
        public int pageIndex;

        @Override
        public Bitmap getBitmap(final Rect printableArea)
        {
            Bitmap result = null;
            try
            {
                result = page.getPage(pageIndex, printableArea);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            return result;
        }
        
        @Override
        public Picture getPicture()
        {
            return null;
        }
    }
    
    /**
     * Builds one PageAdapter per page index from 0 to pages minus one, so zero or negative pages
     * give an empty job, and no page is rendered until the engine requests it. Without a connected
     * printer the client gets start and then SETUP_ERROR with ERROR_LIBRARY_PACK_INSTALLATION, the
     * page count and 0. Otherwise the job is submitted with the given copy count and every engine
     * callback is relayed to the client listener.
     */
    public void printPages(
        final int pages, int copies, IPrintPage printPage, final IPrintListener printListener
    )
    {        
        Vector<PrintPage> printJobPages = new Vector<PrintPage>();
        for (int index = 0; index < pages; index++)
        {
            PageAdapter adapter = new PageAdapter();
            adapter.pageIndex = index;
            adapter.page = printPage;
            printJobPages.add(adapter);
        }
        
        // The connected printer is read only after the page list is built, so a printer
        // disconnected in between still leads to the error path.
        Printer2 connectedPrinter = PrintingService.sharedEngine.getConnectedPrinter();
        if (connectedPrinter == null)
        {
            try
            {
                printListener.start();
                Result type = Result.SETUP_ERROR;
                type.setType(ResultType.ERROR_LIBRARY_PACK_INSTALLATION);
                printListener.finish(type, pages, 0);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            return;
        }
        // Engine callbacks map one-to-one onto the client: onStart to start, onPageStart to
        // preparePage, onPageProgress to sendingPage, onSending to startingPrintJob,
        // onSendingFinished to finishingPrintJob and onFinish to finish; RemoteExceptions are only
        // printed.
        connectedPrinter.submitPrintJob("", printJobPages, copies, new PrintProgressListener()
        {
            @Override
            public void onStart()
            {
                try
                {
                    printListener.start();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }

            // Result and type are mapped by enum name as in the other relays, and currentPage and
            // cancelledAt are passed through unchanged.
            @Override
            public void onFinish(final PrintResult result, final int currentPage, final int cancelledAt)
            {
                try
                {
                    Result type = Result.valueOf(result.name());
                    ResultType resultType = ResultType.valueOf(result.getType().name());
                    resultType.setMessage(result.getType().getMessage());
                    type.setType(resultType);
                    printListener.finish(type, currentPage, cancelledAt);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageProgress(final int currentPage, final int pageCount)
            {
                try
                {
                    printListener.sendingPage(currentPage, pageCount);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageStart(final int currentPage)
            {
                try
                {
                    printListener.preparePage(currentPage);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }

            // The engine polls cancellation through the client on each call; when the remote call
            // fails, the job is treated as not cancelled and keeps running.
            @Override
            public boolean isCancelled()
            {
                boolean result = false;
                try
                {
                    result = printListener.needCancel();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public void onSending()
            {
                try
                {
                    printListener.startingPrintJob();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSendingFinished()
            {
                try
                {
                    printListener.finishingPrintJob();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
}
