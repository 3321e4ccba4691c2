/*
 * Reads the eth0 hardware address by running busybox ifconfig, scanning its output for the first
 * line that mentions hwaddr and returning the text after it.
 */
package com.veltador;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class VeltaDor {

    /**
     * Returns an empty string, never null, when the command cannot be run or read, or when no line
     * mentions hwaddr.
     */
    public static String getUnixMACAddress() {
        String macAddress = null;
        BufferedReader buf = null;
        Process proc = null;
        try {
            // 执行 busybox ifconfig eth0 命令
            proc = Runtime.getRuntime().exec("busybox ifconfig eth0");
            buf = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line = null;
            int index = -1;
            while ((line = buf.readLine()) != null) {
                // Lowercasing makes the match case-insensitive, since ifconfig prints HWaddr.
                index = line.toLowerCase().indexOf("hwaddr");
                Log.i("TAG", "hwaddr 位置：" + index);
                if (index >= 0) {// 找到了
                    // 取出mac地址;并去掉2边空格
                    macAddress = line.substring(index + "hwaddr".length() + 1).trim();
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (buf != null) {
                    buf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (proc != null) {
                // Ends the process even when the loop broke early without reading the rest of its
                // output.
                proc.destroy();
            }
        }
        Log.e("aaa","mac==="+macAddress);
        return macAddress != null ? macAddress : "";
    }
}
