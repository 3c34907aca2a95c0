/**
 * découpe un chemin de fichier en nom et extension
 */
public class FileName {
	private String fullPath;
	private char pathSeparator, extensionSeparator;

	public FileName(String str, char sep, char ext) {
		fullPath = str;
		pathSeparator = sep;
		extensionSeparator = ext;
	}

	/**
	 * @return l'extension, sans le point
	 */
	public String extension() {
		int dot = fullPath.lastIndexOf(extensionSeparator);
		return dot > fullPath.lastIndexOf(pathSeparator) ? fullPath.substring(dot + 1) : "";
	}

	/**
	 * @return le nom sans répertoire ni extension
	 */
	public String filename() {
		int dot = fullPath.lastIndexOf(extensionSeparator);
		int sep = fullPath.lastIndexOf(pathSeparator);
		return fullPath.substring(sep + 1, dot > sep ? dot : fullPath.length());
	}
}
