/*
 * Decides once, when the class loads, whether a static getCompanyID method on an external class
 * reports "gd", and exposes that through isGoodDynamics.
 */
package com.torrofen.printhandutils.network;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SecurityMode {

    enum Mode {
        UNSECURED,
        GOOD_DYNAMICS
    };

    /**
     * Declared before unsecured because static fields initialize in text order and unsecured reads
     * mode.
     */
    private static final Mode mode = detectMode();

    private static boolean unsecured = mode.equals(Mode.UNSECURED);

    private static Mode detectMode() {
        Method getCompanyID;
        try {
            getCompanyID = Class.forName("com.torrofen.printservice.v").getMethod("getCompanyID");
            // invoke with a null target calls getCompanyID as a static method; any other result
            // leaves the mode UNSECURED.
            if ("gd".equals((String) getCompanyID.invoke(null))) {
               return Mode.GOOD_DYNAMICS;
            }
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return Mode.UNSECURED;
    }

    public static boolean isGoodDynamics() {
        return mode.equals(Mode.GOOD_DYNAMICS);
    }

}
