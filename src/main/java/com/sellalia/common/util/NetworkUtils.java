/*
 * Reads the active network from the system ConnectivityManager and describes it. classifyNetwork
 * turns the connection into a numeric class: 0 for none or unknown, 150 to 4096 for mobile
 * generations from the TelephonyManager subtype, and Integer.MAX_VALUE for Wi-Fi and similar
 * links. The public methods build on that class or repeat the same type checks: getNetworkName and
 * getNetworkDetails produce display labels, and getMaxImageSize turns the class into a pixel
 * limit.
 */
package com.sellalia.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.sellalia.common.BaseApplication;

public class NetworkUtils {

    /**
     * Class used as the tag for Logger.error calls.
     */
    private static final Class<?> logTag = NetworkUtils.class;

    /**
     * @return true if there is connectivity, false otherwise
     */
    public static boolean isConnected() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @return a String representing the current network type (i.e. "3G/4G")
     */
    @Nullable
    public static String getNetworkName() {
        // Returns null when there is no active network.
        String networkName = null;
        NetworkInfo activeNetwork = getActiveNetworkInfo();
        if (activeNetwork != null) {
            // Prefers the generation label and falls back to the type name; the type name is then
            // appended in parentheses, so LTE gives "4G (MOBILE)" and Wi-Fi, which has no
            // generation label, gives "WIFI (WIFI)".
            networkName = getGenerationLabel(activeNetwork);
            if (networkName == null) {
                networkName = activeNetwork.getTypeName();
            }
            if (networkName.length() == 0) {
                networkName = null;
            }
            if (networkName != null) {
                networkName += " (" + activeNetwork.getTypeName() + ")";
            }
        }

        return networkName;
    }

    @Nullable
    private static String getGenerationLabel(NetworkInfo activeNetwork) {
        String networkGeneration = null;

        if (activeNetwork != null) {
            int networkClass = classifyNetwork(activeNetwork);
            switch (networkClass) {
                case 150:
                    networkGeneration = "2G";
                    break;

                case 250:
                    networkGeneration = "2.5G";
                    break;

                case 1024:
                    networkGeneration = "3G";
                    break;

                case 2048:
                    networkGeneration = "3.5G";
                    break;

                case 4096:
                    networkGeneration = "4G";
                    break;

                default:
                    break;
            }

        }

        return networkGeneration;
    }

    /**
     * Class code of the current active network, with the same values as classifyNetwork.
     */
    public static int getNetworkClass() {
        int networkClass = classifyNetwork(getActiveNetworkInfo());
        return networkClass;
    }

    private static int classifyNetwork(NetworkInfo activeNetwork) {
        // Stays 0 when the network is missing, disconnected, an unmatched type, an unmatched
        // mobile subtype, or when an exception is caught.
        int networkClass = 0;

        if (activeNetwork != null && activeNetwork.isConnected()) {
            try {
                int networkType = activeNetwork.getType();
                // The MMS-to-HIPRI range covers the extra mobile connection types, so those are
                // classified by telephony subtype like plain mobile.
                if (networkType == ConnectivityManager.TYPE_MOBILE ||
                        networkType >= ConnectivityManager.TYPE_MOBILE_MMS && networkType <= ConnectivityManager.TYPE_MOBILE_HIPRI) {

                    // Subtypes come from the TelephonyManager, which holds the current data
                    // network type.
                    TelephonyManager tm = (TelephonyManager) BaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        switch (tm.getNetworkType()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                networkClass = 250;
                                break;

                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                networkClass = 1024;
                                break;

                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                networkClass = 2048;
                                break;

                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_GSM:
                                networkClass = 150;
                                break;

                            case TelephonyManager.NETWORK_TYPE_LTE:
                                networkClass = 4096;
                                break;
                        }
                    }

                } else if (networkType == ConnectivityManager.TYPE_WIMAX) {
                    // WiMAX ranks with the 3.5G mobile class.
                    networkClass = 2048;

                } else if (networkType == ConnectivityManager.TYPE_WIFI || networkType >= ConnectivityManager.TYPE_BLUETOOTH && networkType <= ConnectivityManager.TYPE_ETHERNET) {
                    // Integer.MAX_VALUE marks an unlimited link, which getMaxImageSize passes
                    // through as no size limit.
                    networkClass = Integer.MAX_VALUE;
                }

            } catch (Exception e) {
                Logger.error(logTag, "Error detecting network connection, ", e);
            }
        }

        return networkClass;
    }

    /**
     * @return a String representing details about the network (i.e. "3G", "LTE", "WiFi", etc).
     */
    @Nullable
    public static String getNetworkDetails() {
        // Unlike classifyNetwork, this does not check isConnected, so a disconnected network still
        // gets a type text but no generation suffix.
        String networkTypeText = null;
        NetworkInfo activeNetwork = getActiveNetworkInfo();
        if (activeNetwork != null) {
            try {
                int networkType = activeNetwork.getType();
                if (networkType == ConnectivityManager.TYPE_MOBILE ||
                        networkType >= ConnectivityManager.TYPE_MOBILE_MMS && networkType <= ConnectivityManager.TYPE_MOBILE_HIPRI) {

                    TelephonyManager tm = (TelephonyManager) BaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        switch (tm.getNetworkType()) {
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                                networkTypeText = "1xRTT (~50-100 kbps)";
                                break;

                            case TelephonyManager.NETWORK_TYPE_CDMA:
                                networkTypeText = "CDMA (~14-64 kbps)";
                                break;

                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                networkTypeText = "EDGE (~50-100 kbps)";
                                break;

                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                networkTypeText = "EVDO_0 (~400-1000 kbps)";
                                break;

                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                networkTypeText = "EVDO_A (~600-1400 kbps)";
                                break;

                            case TelephonyManager.NETWORK_TYPE_GPRS:
                                networkTypeText = "GPRS (~100 kbps)";
                                break;

                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                                networkTypeText = "HSDPA (~2-14 Mbps)";
                                break;

                            case TelephonyManager.NETWORK_TYPE_HSPA:
                                networkTypeText = "HSPA (~700-1700 kbps)";
                                break;

                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                                networkTypeText = "HSUPA (~1-23 Mbps)";
                                break;

                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                networkTypeText = "UMTS (~400-7000 kbps)";
                                break;

                            case TelephonyManager.NETWORK_TYPE_LTE:
                                networkTypeText = "LTE (~10+ Mbps)";
                                break;

                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                networkTypeText = "EVDO_B (~5 Mbps)";
                                break;

                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                networkTypeText = "IDEN (~25 kbps)";
                                break;

                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                                networkTypeText = "EHRPD (~1-2 Mbps)";
                                break;

                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                networkTypeText = "HSPAP (~10-20 Mbps)";
                                break;

                            case TelephonyManager.NETWORK_TYPE_GSM:
                                networkTypeText = "GSM";
                                break;

                            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                networkTypeText = "TD_SCDMA (~)";
                                break;

                            default:
                                // A mobile subtype not listed here still gets a text, "None".
                                networkTypeText = "None";
                                break;
                        }
                    }

                } else if (networkType == ConnectivityManager.TYPE_WIMAX) {
                    networkTypeText = "WiMAX";

                } else if (networkType == ConnectivityManager.TYPE_WIFI || networkType >= ConnectivityManager.TYPE_BLUETOOTH && networkType <= ConnectivityManager.TYPE_ETHERNET) {
                    networkTypeText = "WiFi";
                }

                // A connected LTE network gives "LTE (~10+ Mbps) (4G)"; Wi-Fi gets no generation
                // suffix.
                String networkGenerationTextToAppend = getGenerationLabel(activeNetwork);
                if (!TextUtils.isEmpty(networkGenerationTextToAppend)) {
                    networkTypeText += " (" + networkGenerationTextToAppend + ")";
                }

            } catch (Exception e) {
                // On an exception, whatever text was built so far is returned.
                Logger.error(logTag, "Error detecting network connection, ", e);
            }
        }

        return networkTypeText;
    }

    /**
     * Longest image side, in pixels, to use for the current connection; 0 means not connected or
     * unknown, and Integer.MAX_VALUE means no limit.
     */
    public static int getMaxImageSize() {
        int height = 0;
        NetworkInfo activeNetwork = getActiveNetworkInfo();
        switch (classifyNetwork(activeNetwork)) {
            case 150:
            case 250:
                height = 128;
                break;

            case 1024:
                DisplayMetrics dm = BaseApplication.getAppResources().getDisplayMetrics();
                // On 3G the shorter screen side is used, e.g. 1080 on a 1080x1920 display, or 480
                // if the metrics report 0.
                height = Math.min(dm.widthPixels, dm.heightPixels);
                if (height == 0) {
                    height = 480;
                }
                break;

            case 2048:
            case 4096:
                height = 1440;
                break;

            case Integer.MAX_VALUE:
                height = Integer.MAX_VALUE;
                break;

            default:
                height = 0;
                break;
        }

        return height;
    }

    @Nullable
    private static NetworkInfo getActiveNetworkInfo() {
        // Null when no network is active; every caller passes the result on to null-checking code.
        return ((ConnectivityManager) BaseApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
