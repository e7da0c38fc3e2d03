/*
 * Boots the emulator at most once per JVM: a static flag, checked under the class lock, makes
 * every later call from any test class return at once. It switches AWT to headless mode and builds
 * an EmulatorContext from no-UI and J2SE parts, with resources from the test classpath and
 * platform requests refused. Common.initParams then sets up the device from "--rms memory" and the
 * default device descriptor.
 */
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts MicroEmulator without a window, as its headless launcher does, so that
 * images, graphics and the record store work in tests. Record stores live in memory.
 */
public final class Phone
{
    private static boolean booted;

    public static synchronized void boot()
    {
        if(booted)
            return;
        // The flag is set before setup starts, so a call after a failed setup also returns without
        // trying again.
        booted = true;
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext()
        {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            // Receives the context under construction, whose displayComponent and inputMethod
            // fields are already set by the lines above.
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Phone is in the default package, so both "/res/..." and bare names resolve from the
            // classpath root.
            public java.io.InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        new Common(context).initParams(params,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }
}
