public class location {
    static String path;

    /**
     *
     * @param dir
     * @return le chemin d'accès au répertoire dir situé sous celui d'où tourne l'application
     */
    public static String getPath(String dir)
    {
        return System.getProperty("user.dir")+"/"+dir+"/";
    }
}
