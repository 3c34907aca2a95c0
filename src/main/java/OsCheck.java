import java.util.Locale;

/**
 * détermine le système d'exploitation sur lequel tourne l'application
 */
public class OsCheck {

	public enum OSType {
		Windows, MacOS, Linux, Other
	}

	public static OSType getOperatingSystemType() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
		if (os.contains("win"))
			return OSType.Windows;
		if (os.contains("mac") || os.contains("darwin"))
			return OSType.MacOS;
		if (os.contains("nux"))
			return OSType.Linux;
		return OSType.Other;
	}
}
