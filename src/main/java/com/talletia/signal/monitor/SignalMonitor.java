/*
 * Follows the phone's cellular signal and turns it into a dBm value, a 0–5 bar level, a 0–2
 * quality grade and a 2G/3G/4G label. startMonitor subscribes a PhoneStateHandler to
 * signal-strength and service-state events. On each strength event, handleSignalStrength sets
 * signalDbm and signalLevel, computeQuality derives qualityLevel, the callback's refreshSignal
 * runs, and updateNetworkType reports any generation change through onSignalChanged. While dBm is
 * zero or above, the network type and operator name read as the unknown string.
 */
package com.talletia.signal.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.talletia.signal.R;
import com.talletia.signal.log.Logger;
import com.talletia.signal.util.Utils;

import java.util.HashMap;

public class SignalMonitor {

    private static final String TAG = "SignalMonitor";

    /**
     * Real dBm readings are negative, so every check treats 0 or above as no signal.
     */
    private static final int NO_SIGNAL = 0;

    private Context context;
    private SignalCallback callback;
    private TelephonyManager telephonyManager;
    private PhoneStateHandler phoneListener;

    private int signalDbm;
    private int signalLevel;
    private int qualityLevel;
    private String networkType;

    /**
     * These static maps are shared by all instances but re-created by each constructor.
     */
    private static HashMap<Integer, String> networkTypeNames;
    private static HashMap<String, Integer> operatorNames;

    /**
     * initNetworkTypes must run before getNetworkType. Because signalDbm starts at NO_SIGNAL, the
     * initial networkType is the unknown string, so the first real reading reports a change from
     * level 0.
     */
    public SignalMonitor(Context context, SignalCallback callback) {
        this.context = context;
        this.phoneListener = new PhoneStateHandler();

        signalDbm = NO_SIGNAL;
        signalLevel = 0;
        qualityLevel = 0;

        initNetworkTypes();
        initOperatorNames();

        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        this.callback = callback;
        this.networkType = getNetworkType();
    }

    public void startMonitor() {
        Logger.info(TAG, "startMonitor");
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    public void stopMonitor() {
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * The phone's reported type is consulted only while a signal is held, and types absent from
     * the map fall back to the unknown string.
     */
    public String getNetworkType() {

        String typeStr;

        if (signalDbm == NO_SIGNAL) {
            typeStr = context.getString(R.string.network_type_unknown);
        } else {
            typeStr = networkTypeNames.get(telephonyManager.getNetworkType());
            Logger.info(TAG, "TypeInt = " + telephonyManager.getNetworkType() + ";;;" + "TypeStr = " + typeStr);
            if (typeStr == null) {
                typeStr = context.getString(R.string.network_type_unknown);
            }
        }

        return typeStr;
    }

    /**
     * Operator codes found in operatorNames map to string resources. Other codes fall back to the
     * name the network reports, or to the unknown string when that name is empty.
     */
    public String getOperatorName() {

        String operatorName;

        if (signalDbm == NO_SIGNAL) {
            operatorName = context.getString(R.string.network_type_unknown);
        } else {
            String operatorNumber = telephonyManager.getNetworkOperator();
            if (operatorNames.containsKey(operatorNumber)) {
                int operatorNameId = operatorNames.get(operatorNumber);
                operatorName = context.getString(operatorNameId);
            } else {
                if (!telephonyManager.getNetworkOperatorName().isEmpty()) {
                    operatorName = telephonyManager.getNetworkOperatorName();
                } else {
                    operatorName = context.getString(R.string.network_type_unknown);
                }
            }
        }

        return operatorName;
    }

    public int getSignalDbm() {
        return signalDbm;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public int getQualityLevel() {
        return qualityLevel;
    }

    @SuppressLint("UseSparseArrays")
    private void initNetworkTypes() {
        networkTypeNames = new HashMap<Integer, String>();

        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_EDGE, "2G");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_GSM, "2G");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_GPRS, "2G");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_IDEN, "2G");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_CDMA, "2G");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_1xRTT, "2G");

        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_HSDPA, "3G");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_HSPA, "3G");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_HSPAP, "3G");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_HSUPA, "3G");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_UMTS, "3G");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_EVDO_0, "3G");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_EVDO_A, "3G");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_EVDO_B, "3G");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_EHRPD, "3G");

        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_LTE, "4G");

        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_TD_SCDMA, "3G");

        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_UNKNOWN, context.getString(R.string.network_type_unknown));
    }

    private void initOperatorNames() {
        operatorNames = new HashMap<String, Integer>();

        operatorNames.put("46000", R.string.network_opretor_mobile);
        operatorNames.put("46002", R.string.network_opretor_mobile);
        operatorNames.put("46007", R.string.network_opretor_mobile);

        operatorNames.put("46001", R.string.network_opretor_unicom);
        operatorNames.put("46006", R.string.network_opretor_unicom);

        operatorNames.put("46003", R.string.network_opretor_telecom);
        operatorNames.put("46005", R.string.network_opretor_telecom);
        operatorNames.put("46011", R.string.network_opretor_telecom);
    }

    /**
     * Compares labels as strings and computes the old level before overwriting it, so a change
     * from "3G" to the unknown string calls onSignalChanged(3, 0).
     */
    private void updateNetworkType() {

        String newNetworkType = getNetworkType();
        if (!newNetworkType.equals(networkType)) {

            int oldType = networkTypeToLevel(networkType);
            networkType = newNetworkType;

            if (callback != null) {
                callback.onSignalChanged(oldType, networkTypeToLevel(newNetworkType));
            }
        }
    }

    /**
     * Any label other than the three generation names, including the unknown string, maps to 0.
     */
    private int networkTypeToLevel(String type) {

        int level;

        if (type.equals("2G")) {
            level = 2;
        } else if (type.equals("3G")) {
            level = 3;
        } else if (type.equals("4G")) {
            level = 4;
        } else {
            level = 0;
        }

        return level;
    }

    /**
     * Service-state events reach only the base class. The work happens on strength changes, in the
     * order strength, quality, refresh callback, then network type.
     */
    private class PhoneStateHandler extends PhoneStateListener {

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength sStrength) {
            super.onSignalStrengthsChanged(sStrength);

            handleSignalStrength(sStrength);
            // Must follow handleSignalStrength, because it reads the signalDbm and signalLevel set
            // there.
            computeQuality();

            if (SignalMonitor.this.callback != null) {
                SignalMonitor.this.callback.refreshSignal();
            }

            updateNetworkType();
        }
    }

    /**
     * Picks one reading by network: LTE first, then GSM, then EVDO, then CDMA. Several readings
     * come from space-separated tokens of SignalStrength.toString rather than from getters.
     */
    private void handleSignalStrength(SignalStrength signalStrength) {

        if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {

            int lteDbm = 0;

            // On this model, a negative value from the GSM strength getter is used; otherwise
            // token 11 is read. Other devices read token 9.
            if (Utils.getModel().contains("MT7-CL00")) {

                lteDbm = signalStrength.getGsmSignalStrength();
                if (lteDbm >= 0) {
                    lteDbm = parseSignalField(signalStrength, 11);
                }

                Logger.error(TAG, "LocalInfo.getModel()" + Utils.getModel());
            } else {

                lteDbm = parseSignalField(signalStrength, 9);
            }

            // Non-negative results, including the 0 that parseSignalField returns on failure,
            // become NO_SIGNAL.
            if (lteDbm >= 0) {
                signalDbm = NO_SIGNAL;
            } else {
                signalDbm = lteDbm;
            }

            computeLteLevel();

        } else if (signalStrength.isGsm()) {

            int gsmDbm = signalStrength.getGsmSignalStrength();

            int tdScdmaDbm = parseSignalField(signalStrength, 13);

            // An ASU of 0 or less, or 99, gives no usable GSM value, so token 13 is used instead.
            // For ASU 20 the formula below gives 2 × 20 - 113 = -73 dBm, which computeGsmLevel
            // grades as 4.
            if (gsmDbm <= 0 || gsmDbm == 99) {
                if (tdScdmaDbm >= 0) {
                    tdScdmaDbm = NO_SIGNAL;
                }

                signalDbm = tdScdmaDbm;
            } else {
                // convert the GSM ASU value to dBm
                signalDbm = (2 * gsmDbm - 113);
            }

            computeGsmLevel();

        } else if (computeLevelFromDbm(signalStrength.getEvdoDbm()) > 0) {
            signalDbm = signalStrength.getEvdoDbm();
            computeLevelFromDbm(signalDbm);
        } else if (computeLevelFromDbm(signalStrength.getCdmaDbm()) > 0) {
            signalDbm = signalStrength.getCdmaDbm();
            computeLevelFromDbm(signalDbm);
        } else {
            signalDbm = NO_SIGNAL;
            signalLevel = 0;
        }
    }

    /**
     * Stores and returns the same level. For -80 dBm the first matching bound is > -84, giving 3;
     * anything at or below -113 gives 0.
     */
    private int computeLevelFromDbm(int dbm) {

        if (dbm >= NO_SIGNAL) {
            signalLevel = 0;
        } else if (dbm > -64) {
            signalLevel = 5;
        } else if (dbm > -74) {
            signalLevel = 4;
        } else if (dbm > -84) {
            signalLevel = 3;
        } else if (dbm > -94) {
            signalLevel = 2;
        } else if (dbm > -113) {
            signalLevel = 1;
        } else {
            signalLevel = 0;
        }

        return signalLevel;
    }

    /**
     * LTE uses lower bounds than GSM: -100 dBm passes > -106 and gets level 3, where the GSM scale
     * would give 1.
     */
    private void computeLteLevel() {

        if (signalDbm >= NO_SIGNAL) {
            signalLevel = 0;
        } else if (signalDbm > -89) {
            signalLevel = 5;
        } else if (signalDbm > -97) {
            signalLevel = 4;
        } else if (signalDbm > -106) {
            signalLevel = 3;
        } else if (signalDbm > -113) {
            signalLevel = 2;
        } else if (signalDbm > -120) {
            signalLevel = 1;
        } else {
            signalLevel = 0;
        }
    }

    /**
     * Applies the same thresholds as computeLevelFromDbm but does not return the level.
     */
    private void computeGsmLevel() {

        if (signalDbm >= NO_SIGNAL) {
            signalLevel = 0;
        } else if (signalDbm > -64) {
            signalLevel = 5;
        } else if (signalDbm > -74) {
            signalLevel = 4;
        } else if (signalDbm > -84) {
            signalLevel = 3;
        } else if (signalDbm > -94) {
            signalLevel = 2;
        } else if (signalDbm > -113) {
            signalLevel = 1;
        } else {
            signalLevel = 0;
        }
    }

    /**
     * Grades run opposite to bars: levels 4–5 give 0, 2–3 give 1 and 0–1 give 2. No signal also
     * gives 0, the same as a strong signal.
     */
    private void computeQuality() {

        if (signalDbm >= NO_SIGNAL) {
            qualityLevel = 0;
        } else if (signalLevel >= 4) { // good
            qualityLevel = 0;
        } else if (signalLevel >= 2) {
            qualityLevel = 1;
        } else { // poor
            qualityLevel = 2;
        }
    }

    /**
     * Returns 0 when the index is past the last token or the token is not an integer. Callers read
     * that 0 as no signal because it is not negative.
     */
    private int parseSignalField(SignalStrength signalStrength, int field) {

        int dbm = 0;

        String data[] = signalStrength.toString().split(" ");
        if (field < data.length) {
            try {
                dbm = Integer.valueOf(data[field]);
            } catch (NumberFormatException ex) {
                // nop
            }
        }

        return dbm;
    }
}
