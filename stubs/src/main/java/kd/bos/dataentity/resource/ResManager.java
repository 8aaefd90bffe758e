// Stand-in for the host platform (kd.bos.*): localized texts (the given text, with {n} filled in).
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		String s = text;
		for (int i = 0; args != null && i < args.length; i++) {
			s = s.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return s;
	}
}
