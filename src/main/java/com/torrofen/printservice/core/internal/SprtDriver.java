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
    
    protected static String[] sprtModels = new String[] { "T9", "T10" };
    protected static String[] keenerModels = new String[] { "K-9BT", "K-10BT" };
    
    public SprtDriver(Context context) {
        super(context, "internal|||sprt", "Internal SPRT driver", "", "");
    }

    /**
     * Matching is case-insensitive and needs both the brand word and a known model name in the
     * reported model. For example, "SPRT T10" lowercases to contain "sprt" and "t10".
     */
    @Override
    public List<DriverEntry> detect(Printer options) {
        List<DriverEntry> detected = new ArrayList<DriverEntry>();

        int matchDegree = MATCH_NONE;
        String model = options.model.toLowerCase().trim();
        
        if(model.contains("sprt")) {
            for (String sprtModel : sprtModels) {
                if(model.contains(sprtModel.toLowerCase())) {
                    matchDegree = MATCH_FULL;
                }
            }
        }
        if(model.contains("keener")) {
            for (String keenerModel : keenerModels) {
                if(model.contains(keenerModel.toLowerCase())) {
                    matchDegree = MATCH_FULL;
                }
            }
        }

        if (matchDegree == MATCH_FULL) {
            // The entry keeps the model string as reported, not the canonical list name.
            detected.add(new DriverEntry(familyId, options.model, false, this));
        }
        
        return detected;
    }
    
    @Override
    public PrinterDriver createDriver(DriverEntry driver, TransportBase transport) {
        return new ThermalRasterDriver(driver.getId(), driver.getModel(), transport, context);
    }

    @Override
    public List<DriverEntry> listPrinters() {
        List<DriverEntry> detected = new ArrayList<DriverEntry>();
        for (int i = 0; i < sprtModels.length; i++) {
            // These names, such as "SPRT T9" or "Keener K-10BT", also pass detect.
            detected.add(new DriverEntry(familyId, ("SPRT " + sprtModels[i]), false, this));
        }
        for (int i = 0; i < keenerModels.length; i++) {
            detected.add(new DriverEntry(familyId, ("Keener " + keenerModels[i]), false, this));
        }
        return detected;
    }

    @Override
    public PrinterDriver createDriver(String id, String model, TransportBase transport) {
        // The id must contain familyId, ignoring case; otherwise null.
        if (id.toLowerCase().contains(familyId.toLowerCase())) {
            return new ThermalRasterDriver(id, model, transport, context);
        } else {
            return null;
        }
    }

}
