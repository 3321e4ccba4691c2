package cn.galdarix.tv.vstoresubclient.config;

import android.util.Xml;

import cn.galdarix.tv.vstoresubclient.api.Configuration;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigFileParser implements ConfigFileParserImpl {
    public ConfigFileParser() {
    }

    /**
     * Reads server settings from a UTF-8 XML stream. It returns null when no config element is
     * seen. Parse and IO errors are only printed, so fields set before an error are kept.
     */
    public Configuration getServerConfigInfo(InputStream inputStream) {
        Configuration config = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("config")) {
                        config = new Configuration();
                    } else if (parser.getName().equals("ip")) {
                        // Steps onto the element's text node so getText returns its value. The
                        // next() at the end of the loop then moves past it.
                        eventType = parser.next();
                        config.setApiHostname(parser.getText());
                    } else if (parser.getName().equals("port")) {
                        eventType = parser.next();
                        // Non-numeric text makes Integer.parseInt throw NumberFormatException,
                        // which neither catch below handles.
                        config.setApiHttpPort(Integer.parseInt(parser.getText()));
                    } else if (parser.getName().equals("apiRootPath")) {
                        eventType = parser.next();
                        config.setApiRootPath(parser.getText());
                    } else if (parser.getName().equals("snum")) {
                        eventType = parser.next();
                        config.setSnum(parser.getText());;
                    } else if (parser.getName().equals("privateKey")) {
                        eventType = parser.next();
                        config.setApiPrivkey(parser.getText());
                    } else if (parser.getName().equals("paymentChannel")) {
                        eventType = parser.next();
                        config.setPaymentChannel(parser.getText());
                    } else if (parser.getName().equals("mailRegister")) {
                    	eventType = parser.next();
                    	// Boolean.valueOf gives true only for "true" in any letter case. Any other
                    	// text, or null, gives false.
                    	boolean state = Boolean.valueOf(parser.getText());
                    	config.setMailRegister(state);;
                    }
                    break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return config;
    }
}
