/*
 * Holds the UI text as a table of 235 strings read from a per-language resource, one line per
 * entry, plus fixed id tables that map game items to entries. setMidlet must run before
 * loadLanguage, which uses the host to open the resource.
 */
import java.io.InputStream;

public final class Strings {
	public static String[] table = new String[235];

	public static Archon midlet;

	public static int language = 0;

	static final int[] spellHelpIds = new int[] { 145, 146, 147, 148, 149, 150, 151 };

	static final int[] pieceHelpIds = new int[] { 152, 153, 154, 155, 156, 157, 158, 159, 0, 160, 161, 162, 163, 164, 165, 166, 167, 168, 0, 169 };

	static final int[] pieceNameIds = new int[] { 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190 };

	static final int[] moveTextIds = new int[] { 201, 204, 201, 204, 205, 201, 202, 206, 0, 0, 203, 201, 204, 201, 201, 201, 204, 206, 0, 0 };

	public static final void setMidlet(Archon host) {
		midlet = host;
	}

	public static void loadLanguage(int index) {
		try {
			if (index < 0 || index >= 4) {
				index = 0;
			}

			// Bytes are read one at a time as chars. A CR or LF that starts an entry is skipped
			// once, so CRLF endings split cleanly, and a short file leaves the remaining entries
			// empty; language changes only when the whole read succeeds.
			InputStream stream = midlet.getClass().getResourceAsStream((new StringBuffer()).append("/lang").append(index).append(".txt").toString());
			// Entry 0 is empty, so an id of 0 in the tables above yields empty text.
			table[0] = "";

			int current;
			for (int i = 1; i < 235; i++) {
				StringBuffer buffer = new StringBuffer();
				if ((current = stream.read()) == 10 || current == 13) {
					current = stream.read();
				}

				while (current != -1 && current != 10 && current != 13) {
					buffer.append((char) current);
					current = stream.read();
				}

				table[i] = buffer.toString();
			}

			stream.close();

			language = index;
		} catch (Exception ex) {
		}

	}

	public static String getString(int index) {
		return table[index];
	}
}
