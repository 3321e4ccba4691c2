/*
 * Contract for turning a server configuration input stream into a Configuration object.
 */
package cn.galdarix.tv.vstoresubclient.config;

import cn.galdarix.tv.vstoresubclient.api.Configuration;

import java.io.InputStream;

interface ConfigFileParserImpl {
    Configuration getServerConfigInfo(InputStream inputStream);
}
