/*
 * Receives the broadcast carrying the user's answer to a USB permission request. It stores the
 * answer in the shared box and releases the latch that requestPermission is waiting on.
 */
package ca.garriria.usbserial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;

import unnamed.BooleanBox;

public final class UsbSerialPlugin$requestPermission$receiver$1 extends BroadcastReceiver {
    final BooleanBox $granted;
    final CountDownLatch $answered;

    public UsbSerialPlugin$requestPermission$receiver$1(BooleanBox granted, CountDownLatch answered) {
        this.$granted = granted;
        this.$answered = answered;
    }

    @Override
    public void onReceive(Context context, Intent i) {
        // A missing extra reads as false, which counts as a denial.
        $granted.value = i.getBooleanExtra("permission", false);
        $answered.countDown();
    }
}
