/*
 * Checks that the editor window from the shared Editor fixture carries its title and exactly five
 * top-level menus in order, File, Edit, Tools, Advanced and Help, read from the shell's menu bar.
 */
package com.renlenix.xcpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Test;

class AppMainTest {
	@Test
	void startsWithItsMenus() {
		AppMain app = Editor.app();
		assertEquals("Acme Devices Sedona Application Editor", app.getShell().getText());
		List<String> menus = new ArrayList<String>();
		for (MenuItem m : app.getShell().getMenuBar().getItems()) {
			menus.add(m.getText());
		}
		assertEquals(List.of("File", "Edit", "Tools", "Advanced", "Help"), menus);
	}
}
