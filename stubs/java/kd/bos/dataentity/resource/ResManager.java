/*
 * Stand-in for the platform's ResManager: the stand-in has one language, so a text is returned as
 * given, with each %s filled from the arguments in turn.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resKey, String project, Object... args) {
        StringBuilder result = new StringBuilder();
        int from = 0;
        int next = 0;
        int at;
        while (args != null && next < args.length && (at = text.indexOf("%s", from)) >= 0) {
            result.append(text, from, at).append(args[next++]);
            from = at + 2;
        }
        return result.append(text.substring(from)).toString();
    }
}
