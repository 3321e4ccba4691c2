/*
 * Lazily builds one shared Configuration by parsing the asset serverConfig.xml with
 * ConfigFileParser. The result is cached in a static field, so later calls return the same object.
 */
package cn.galdarix.tv.vstoresubclient.config;

import android.content.Context;

import cn.galdarix.tv.vstoresubclient.api.Configuration;

import java.io.IOException;
import java.io.InputStream;

public class ConfigurationFactory {
    private static Configuration config;
    
    public static Configuration getConfig(Context ctx) {
        // If an earlier parse left config null, each call runs init again and may still return
        // null.
        if (null != config) {
            return config;
        } else {
            // parse file, get conf
            init(ctx);
            return config;
        }
    }
    
    private static void init(Context ctx) {
        ConfigFileParserImpl parserImpl = new ConfigFileParser();
        String cf = "serverConfig.xml";
        InputStream is = null;
        try {
            is = ctx.getResources().getAssets().open(cf);
            config = parserImpl.getServerConfigInfo(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The asset stream is closed on every path once it has been opened.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
