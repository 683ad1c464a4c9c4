/*
 * Feeds signal readings, operator values and network types through Robolectric's
 * ShadowTelephonyManager into a started SignalMonitor. It checks the dBm, level, quality and
 * operator name the monitor reports, and the changes it sends back. The test class is itself the
 * SignalCallback: onSignalChanged records each call, and refreshSignal is ignored. startMonitor
 * runs before each test with HSDPA already set as the network type.
 */
package com.talletia.signal.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignalMonitorTest implements SignalCallback {

    /**
     * Holds each onSignalChanged call as "old>new", in call order, from startMonitor on.
     */
    private final List<String> typeChanges = new ArrayList<String>();
    private SignalMonitor monitor;
    private ShadowTelephonyManager telephony;

    @Before
    public void startMonitor() {
        Context context = RuntimeEnvironment.getApplication();
        telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // Set before the monitor starts, so it is the type present when monitoring begins.
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_HSDPA);
        monitor = new SignalMonitor(context, this);
        monitor.startMonitor();
    }

    @Override
    public void refreshSignal() {
    }

    @Override
    public void onSignalChanged(int oldLevel, int newLevel) {
        typeChanges.add(oldLevel + ">" + newLevel);
    }

    /**
     * Builds a full reading from the given CDMA and GSM parts, leaving the other radio parts at
     * their defaults.
     */
    private static SignalStrength reading(CellSignalStrengthCdma cdma, CellSignalStrengthGsm gsm) {
        return new SignalStrength(cdma, gsm, new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(), new CellSignalStrengthNr());
    }

    private static SignalStrength gsm(int rssiDbm) {
        // Only the RSSI varies. The third argument is Integer.MAX_VALUE, the platform's value for
        // unavailable.
        return reading(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssiDbm, 0, Integer.MAX_VALUE));
    }

    @Test
    public void dbmBandsGiveTheLevelAndTheLevelTheQuality() {
        // Each dBm value maps to one level, and each level to a quality: levels 5 and 4 give 0,
        // levels 3 and 2 give 1, and level 1 gives 2.
        int[] rssi = {-63, -73, -83, -93, -111};
        int[] levels = {5, 4, 3, 2, 1};
        int[] qualities = {0, 0, 1, 1, 2};
        for (int i = 0; i < rssi.length; i++) {
            telephony.setSignalStrength(gsm(rssi[i]));
            // The GSM RSSI is reported back unchanged as the signal dBm.
            assertEquals(rssi[i], monitor.getSignalDbm());
            assertEquals(levels[i], monitor.getSignalLevel());
            assertEquals(qualities[i], monitor.getQualityLevel());
        }

        // A CDMA phone whose EVDO reads 0 (no reading) falls through to its CDMA dBm.
        telephony.setSignalStrength(reading(new CellSignalStrengthCdma(-80, -10, 0, -10, 5), new CellSignalStrengthGsm()));
        assertEquals(-80, monitor.getSignalDbm());
        // -80 lands in the same level band as -83.
        assertEquals(3, monitor.getSignalLevel());

        // A reading with nothing set gives zero for dBm, level and quality alike.
        telephony.setSignalStrength(new SignalStrength());
        assertEquals(0, monitor.getSignalDbm());
        assertEquals(0, monitor.getSignalLevel());
        assertEquals(0, monitor.getQualityLevel());
    }

    @Test
    public void operatorNameAndNetworkTypeChanges() {
        // With only the numeric operator code set, the expected name comes from the code alone.
        telephony.setNetworkOperator("46001");
        telephony.setSignalStrength(gsm(-73));
        assertEquals("China Unicom", monitor.getOperatorName());

        telephony.setNetworkOperator("310260");
        // For a code with no built-in name, the shadow's operator name is used. An empty name
        // gives "Unknown".
        telephony.setNetworkOperatorName("Far Away Mobile");
        assertEquals("Far Away Mobile", monitor.getOperatorName());
        telephony.setNetworkOperatorName("");
        assertEquals("Unknown", monitor.getOperatorName());

        telephony.setSignalStrength(gsm(-83));
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        telephony.setSignalStrength(gsm(-83));
        telephony.setSignalStrength(new SignalStrength());
        // The whole test produces exactly these three calls, in this order, from all the readings
        // and the type change.
        assertEquals("[0>3, 3>2, 2>0]", typeChanges.toString());
    }
}
