// Stand-in for the UVC library's device filter (not served by any registry here): only what the app calls.
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** One usb-device entry of an XML resource; a value it leaves out matches anything. */
public final class DeviceFilter {
    private final int vendorId;
    private final int productId;
    private final int deviceClass;
    private final int deviceSubclass;
    private final int deviceProtocol;

    private DeviceFilter(XmlResourceParser parser) {
        vendorId = read(parser, "vendor-id");
        productId = read(parser, "product-id");
        deviceClass = read(parser, "class");
        deviceSubclass = read(parser, "subclass");
        deviceProtocol = read(parser, "protocol");
    }

    private static int read(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? -1 : Integer.decode(value);
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int xmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(xmlId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(parser));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("bad device filter resource", e);
        }
        return filters;
    }

    /**
     * Only the device's own class, subclass and protocol are compared here. The library's filter
     * also accepts a device when one of its interfaces matches.
     */
    boolean matches(UsbDevice device) {
        return (vendorId < 0 || vendorId == device.getVendorId())
                && (productId < 0 || productId == device.getProductId())
                && (deviceClass < 0 || deviceClass == device.getDeviceClass())
                && (deviceSubclass < 0 || deviceSubclass == device.getDeviceSubclass())
                && (deviceProtocol < 0 || deviceProtocol == device.getDeviceProtocol());
    }
}
