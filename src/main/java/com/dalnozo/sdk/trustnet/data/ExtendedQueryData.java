/*
 * Collects facts about one TLS session and the device it runs on into the queryData map, filling
 * it entirely in the constructor. The values come from the SSLSession, Android system services,
 * package info and build constants. Session values come first, then network addresses through the
 * static helpers getIPAddress and getDNS, then Wi-Fi, cell, app and device values. Keys whose
 * source is missing are left out of the map, while the rest are stored with whatever the platform
 * returns. Both helpers report failure as an empty string instead of throwing.
 */
package com.dalnozo.sdk.trustnet.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.Formatter;
import android.util.Base64;

import com.dalnozo.sdk.Dalnozo;
import com.dalnozo.sdk.validation.RootDetector;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.util.InetAddressUtils;

public class ExtendedQueryData {
    /**
     * Values of mixed types share one map, so readers must know each key's type; the certificate
     * chain, for instance, is an Object[] holding Base64 strings.
     */
    protected HashMap<String, Object> queryData = new HashMap<String, Object>();

    public ExtendedQueryData(SSLSession session, Context ctx) {
        queryData.put("cryptoChosenCiphersuite", session.getCipherSuite());
        queryData.put("cryptoChosenProtocol", session.getProtocol());
        try {
            // getPeerCertificates throws when the peer was not verified. Because the put follows
            // the loop, that, or a single certificate failing to encode, leaves
            // cryptoServerCertChain out entirely rather than partly filled.
            Certificate[] chain = session.getPeerCertificates();
            ArrayList<String> encodedCerts = new ArrayList<String>();
            for (Certificate certificate : chain) {
                // Base64.DEFAULT wraps the output into lines and ends it with a newline, so each
                // entry carries line breaks.
                encodedCerts.add(Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT));
            }
            queryData.put("cryptoServerCertChain", encodedCerts.toArray());
        } catch (SSLPeerUnverifiedException | CertificateEncodingException e) {
            // ignore
        }
        String domain = session.getPeerHost();
        if (domain != null) {
            queryData.put("serverDomain", domain);
        }
        // true asks for the first non-loopback IPv4 address found; the result is "" when none
        // exists.
        queryData.put("clientDeviceIP", getIPAddress(true));
        queryData.put("clientDeviceDNSServer", getDNS());
        WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        queryData.put("clientWifiIP", Formatter.formatIpAddress(wifiInfo.getIpAddress()));
        queryData.put("clientWifiSSID", wifiInfo.getSSID());
        queryData.put("clientWifiBSSID", wifiInfo.getBSSID());
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        queryData.put("clientCellCarrierName", telephonyManager.getNetworkOperatorName());
        String networkOperator = telephonyManager.getNetworkOperator();
        // The operator string is the MCC's three digits followed by the MNC, so "310260" gives MCC
        // 310 and MNC 260. Requiring more than three characters keeps the MNC substring non-empty,
        // and parseInt drops leading zeros, so an MNC of "01" is stored as 1.
        if (networkOperator != null && networkOperator.length() > 3) {
            int mcc = Integer.parseInt(networkOperator.substring(0, 3));
            int mnc = Integer.parseInt(networkOperator.substring(3));
            queryData.put("clientCellMCC", mcc);
            queryData.put("clientCellMNC", mnc);
        }
        // Without a GSM cell (no SIM, no telephony, or a CDMA network) both cell keys are left out.
        CellLocation location = telephonyManager.getCellLocation();
        if (location instanceof GsmCellLocation) {
            GsmCellLocation cellLocation = (GsmCellLocation) location;
            queryData.put("clientCellLAC", cellLocation.getLac());
            queryData.put("clientCellCID", cellLocation.getCid());
        }
        // the label's resource, or its plain text where the manifest gives it as a literal
        String appName = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
        if (appName != null) {
            queryData.put("appName", appName);
        }
        try {
            // Flag 0 requests no extra package details; only versionName is read, and a missing
            // name leaves appVersion out.
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String version = pInfo.versionName;
            if (version != null) {
                queryData.put("appVersion", version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        queryData.put("appSDKVersion", Dalnozo.VERSION);
        queryData.put("deviceName", Build.DISPLAY);
        queryData.put("deviceModel", Build.MODEL);
        queryData.put("devicePlatform", "Smartphone");
        // Builds a label such as "Android 9" from the release string.
        queryData.put("deviceOS", String.format("Android %s", Build.VERSION.RELEASE));
        queryData.put("deviceUUID", telephonyManager.getDeviceId());
        queryData.put("deviceCompromised", RootDetector.isDeviceRooted());
    }

    /**
     * Calls the hidden android.os.SystemProperties.get through reflection and reads net.dns1 to
     * net.dns4 in order, skipping empty and repeated values. It returns the first server left, or
     * "" when there is none or any reflection step fails.
     */
    public static String getDNS() {
        String s = "";
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getMethod("get", String.class);
            ArrayList<String> servers = new ArrayList<String>();
            for (String name : new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4",}) {
                String value = (String) method.invoke(null, name);
                if (value != null && !"".equals(value) && !servers.contains(value)) {
                    servers.add(value);
                }
            }
            s = servers.isEmpty() ? "" : servers.get(0);
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // ignore
        }
        return s;
    }

    /**
     * Walks every interface and its addresses in enumeration order and returns the first
     * non-loopback address of the wanted family. The address is uppercased, so IPv6 hex digits are
     * capitals, and IPv6 results lose their zone suffix: "FE80::1%WLAN0" becomes "FE80::1". Any
     * exception gives "".
     */
    public static String getIPAddress(boolean useIPv4) {
        String s = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        s = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(s);
                        if (useIPv4) {
                            if (isIPv4) {
                                return s;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = s.indexOf('%'); // drop ip6 zone suffix
                                if (delim >= 0) {
                                    s = s.substring(0, delim);
                                }
                                return s;
                            }
                        }
                    }
                }
            }
            // s still holds the last address examined, so it is cleared to report that no address
            // matched.
            s = "";
        } catch (Exception ex) {
            s = "";
        }
        return s;
    }
}
