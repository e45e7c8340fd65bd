/*
 * Stand-in of the platform's resource texts: gives back the text, formatted with its arguments.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String key, String project, Object... args) {
        return loadKDString(text, key, project, args);
    }
}
