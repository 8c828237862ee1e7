/*
 * Runs the driver's option read on its own thread and posts the resulting exit code, as the
 * message's what, to the driver's handler.
 */
package com.torrofen.printservice.core.driver;

import android.os.Message;

class OpenOptionsThread extends Thread {

    SaneDriver driver;

    @Override
    public void run() {
        
        Message msg = new Message();
        msg.what = driver.openAndReadOptions();
        driver.handler.sendMessage(msg);
        
    }

}
