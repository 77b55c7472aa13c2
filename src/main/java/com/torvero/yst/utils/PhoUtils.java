/*
 * Reads device and OS identifiers from the static fields of android.os.Build. The single getters
 * each return one field. getDevInfo joins fifteen fields into one comma-separated "Label: value"
 * string, prints it to standard output and returns it. The Context argument of getDevInfo is never
 * read.
 */
package com.torvero.yst.utils;

import android.content.Context;
import android.os.Build;

/**
 * 手机参数工具类(namely phone info)
 */

public class PhoUtils {
    //生产厂家
    public static String getManufacture() {
        return android.os.Build.MANUFACTURER;
    }

    //品牌
    public static String getBrand() {
        return android.os.Build.BRAND;
    }

    //型号
    public static String getModel() {
        return android.os.Build.MODEL;
    }

    //SDK
    public static String getSdk() {
        // The API level comes back as a String, for example "28", not as an int.
        return android.os.Build.VERSION.SDK;
    }

    //版本号
    public static String getRelease() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getDevInfo(Context context) {
        // The result begins "Product: <product>, CPU_ABI: <abi>, ...", with each later field
        // appended after ", ".
        String devinfo =
                "Product: " + android.os.Build.PRODUCT;
        devinfo += ", CPU_ABI: " + android.os.Build.CPU_ABI;
        devinfo += ", TAGS: " + android.os.Build.TAGS;
        // VERSION_CODES.BASE is a fixed constant, not the running device's level, so this entry is
        // the same on every device.
        devinfo += ", VERSION_CODES.BASE: " + android.os.Build.VERSION_CODES.BASE;
        devinfo += ", MODEL: " + android.os.Build.MODEL;
        devinfo += ", SDK: " + android.os.Build.VERSION.SDK;
        devinfo += ", VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE;
        devinfo += ", DEVICE: " + android.os.Build.DEVICE;
        devinfo += ", DISPLAY: " + android.os.Build.DISPLAY;
        devinfo += ", BRAND: " + android.os.Build.BRAND;
        devinfo += ", BOARD: " + android.os.Build.BOARD;
        devinfo += ", FINGERPRINT: " + android.os.Build.FINGERPRINT;
        devinfo += ", ID: " + android.os.Build.ID;
        devinfo += ", MANUFACTURER: " + android.os.Build.MANUFACTURER;
        devinfo += ", USER: " + android.os.Build.USER;
        // Besides being returned, the string is written to System.out on every call.
        System.out.println(devinfo);
        return devinfo;
    }

}
