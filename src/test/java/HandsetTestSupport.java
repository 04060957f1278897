/*
 * Installs a headless MicroEmulator device so MIDP Image and Graphics calls work inside JUnit
 * tests. initDevice builds an EmulatorContext from J2SE input, display and font parts plus a no-UI
 * display component. It then registers a device created from DeviceImpl's default location through
 * DeviceFactory. The getDevice check makes repeated calls return at once, and synchronized keeps
 * two callers from installing twice.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets up MicroEmulator's default device without a window, so MIDP Image and Graphics work in tests. */
final class HandsetTestSupport {

	private HandsetTestSupport() {
	}

	/** Installs the default 176x176 J2SE device once, with AWT headless; later calls do nothing. */
	static synchronized void initDevice() throws Exception {
		// Returns early when any device is already set, so every test class may call this from its
		// setup.
		if (DeviceFactory.getDevice() != null) {
			return;
		}
		// Set before the AWT-backed objects below are created, since AWT reads the headless
		// property when it first initializes.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			// Field initializers run in order, so the display component and input method above are
			// already set when this display receives the context.
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			// A name without a leading slash resolves against this class's package, here the
			// default package.
			public InputStream getResourceAsStream(String name) {
				return HandsetTestSupport.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		// The J2SEDevice class is loaded through this test class's own class loader.
		DeviceFactory.setDevice(DeviceImpl.create(context, HandsetTestSupport.class.getClassLoader(),
				DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
	}
}
