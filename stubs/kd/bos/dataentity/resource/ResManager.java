// Stand-in for the platform's resource manager: the default text, formatted only when arguments are given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resKey, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String format, String resKey, String project, Object... args) {
        return loadKDString(format, resKey, project, args);
    }
}
