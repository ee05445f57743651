import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {
	@Test
	public void eachLanguageFileLoadsItsTextsUnderTheirIds() {
		Emu.start();
		String[] names = { "English", "Fran\u00e7ais", "Deutsch", "Espa\u00f1ol" };
		for (int language = 0; language < 4; language++) {
			Strings.loadLanguage(language);
			assertEquals(language, Strings.language);
			for (int i = 0; i < 4; i++) {
				assertEquals(names[i], Strings.getString(191 + i));
			}
			// Menu items (continue, new game, help, options, quit) and a soft key.
			int[] menuIds = { 18, 19, 3, 54, 12, 16 };
			for (int i = 0; i < menuIds.length; i++) {
				assertFalse("id " + menuIds[i], Strings.getString(menuIds[i]).length() == 0);
			}
			// An unused id stays empty and keeps the ids after it in place.
			assertEquals("", Strings.getString(9));
			assertFalse(Strings.getString(10).length() == 0);
			assertTrue(Strings.getString(170).endsWith(" "));
		}
		Strings.loadLanguage(7);
		assertEquals(0, Strings.language);
		assertEquals("English", Strings.getString(191));
	}
}
