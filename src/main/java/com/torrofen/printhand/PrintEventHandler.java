/*
 * Turns print progress callbacks into messages on one Handler. It sends 13 at start and 12 for
 * each progress update, with the percentage under "percent" in the message data. On finish it
 * sends 14 for OK, 11 when the library pack is missing, and otherwise 15 with the PrintResult in
 * obj.
 */
package com.torrofen.printhand;

import com.torrofen.printservice.Result;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.ProgressListener;

public class PrintEventHandler implements ProgressListener {

    private Handler handler;

    public PrintEventHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onStart() {
        handler.sendEmptyMessage(13);
    }

    @Override
    public void onProgress(int percent) {
        Message message = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("percent", percent);
        message.setData(data);
        message.what = 12;
        handler.sendMessage(message);
    }

    @Override
    public void onFinished(PrintResult result) {
        // Success is tested by identity against PrintResult.OK; any other result is checked by its
        // type.
        if (result == PrintResult.OK) {
            handler.sendEmptyMessage(14);
        } else {
            if (result.getType() == Result.ERROR_LIBRARY_PACK_NOT_INSTALLED) {
                handler.sendEmptyMessage(11);
            } else {
                Message message = handler.obtainMessage();
                message.obj = result;
                message.what = 15;
                handler.sendMessage(message);
            }
        }
    }

}
