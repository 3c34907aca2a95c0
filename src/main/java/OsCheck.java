import java.util.Locale;

/**
 * détermine le système d'exploitation sur lequel tourne l'application
 */
public class OsCheck {

	public enum OSType {
		Windows, Other
	}

	public static OSType getOperatingSystemType() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
		return os.startsWith("windows") ? OSType.Windows : OSType.Other;
	}
}
