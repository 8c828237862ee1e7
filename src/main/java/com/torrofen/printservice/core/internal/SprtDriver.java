/*
 * Recognizes two families of thermal printers by substrings in the reported model and hands each
 * match to a thermal raster driver. detectDrivers and listDrivers both draw on the same two model
 * tables, and the entries they build lead to createDriver, which copies the entry's id and name
 * into the new driver.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.ThermalRasterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class SprtDriver extends InternalDriver {
    
    /**
     * Model tokens matched as lower-case substrings in detectDrivers and shown with a brand prefix
     * in listDrivers.
     */
    protected static String[] sprtModels = new String[] { "T9", "T10" };
    protected static String[] keenerModels = new String[] { "K-9BT", "K-10BT" };
    
    public SprtDriver(Context context) {
        super(context, "internal|||sprt", "Internal SPRT driver", "", "");
    }

    @Override
    public List<DriverEntry> detectDrivers(Printer printer) {
        List<DriverEntry> detected = new ArrayList<DriverEntry>();

        // A model matches only when it names both a brand and one of that brand's tokens; "SPRT T9
        // Printer" becomes "sprt t9 printer", which contains "sprt" and "t9" and gives BEST_MATCH.
        // Matching is by substring, so "t9" would also be found inside a longer token.
        int matchDegree = NO_MATCH;
        String model = printer.model.toLowerCase().trim();
        
        if(model.contains("sprt")) {
            for (String sprtModel : sprtModels) {
                if(model.contains(sprtModel.toLowerCase())) {
                    matchDegree = BEST_MATCH;
                }
            }
        }
        if(model.contains("keener")) {
            for (String keenerModel : keenerModels) {
                if(model.contains(keenerModel.toLowerCase())) {
                    matchDegree = BEST_MATCH;
                }
            }
        }

        if (matchDegree == BEST_MATCH) {
            // The entry keeps the model as reported, not the lower-cased copy.
            detected.add(new DriverEntry(driverId, printer.model, false, this));
        }
        
        return detected;
    }
    
    @Override
    public PrinterDriver createDriver(DriverEntry entry, TransportBase transport) {
        return new ThermalRasterDriver(entry.getId(), entry.getName(), transport, context);
    }

    @Override
    public List<DriverEntry> listDrivers() {
        List<DriverEntry> detected = new ArrayList<DriverEntry>();
        // Four fixed entries, such as "SPRT T9" and "Keener K-10BT", all sharing this driver's id.
        for (int i = 0; i < sprtModels.length; i++) {
            detected.add(new DriverEntry(driverId, ("SPRT " + sprtModels[i]), false, this));
        }
        for (int i = 0; i < keenerModels.length; i++) {
            detected.add(new DriverEntry(driverId, ("Keener " + keenerModels[i]), false, this));
        }
        return detected;
    }

    @Override
    public PrinterDriver createDriverByName(String id, String model, TransportBase transport) {
        // The id must contain driverId, ignoring case; otherwise null.
        if (id.toLowerCase().contains(driverId.toLowerCase())) {
            return new ThermalRasterDriver(id, model, transport, context);
        } else {
            return null;
        }
    }

}
