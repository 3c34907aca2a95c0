/*
 * Runs the dico application end to end: start launches dico.main on a thread of its own and waits
 * for its window, and every test then drives that one running instance. ui queues a Callable on
 * the UI thread through Display.asyncExec and blocks on a future for its value, and run, press,
 * search, rectify and page are built on it. key, type and locate post real key events through
 * Display.post, which also reach modal dialogs, and answering uses them from a second thread to
 * close the dialogs a UI call opens. The tests share the application's state, so each one that
 * changes the dictionary, the config file or a toggle restores it in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs dico as dico.main does, on a thread of its own, and drives it from the UI thread.
 */
public class DicoTest {
	/**
	 * The update test overwrites this file and writes its saved bytes back afterwards.
	 */
	static Path dict = Path.of("data/cedict_ts.u8");
	static Path keystore = Path.of("target/stub.p12");

	@BeforeClass
	public static void start() throws Exception {
		// keytool -genkeypair refuses an alias the keystore already holds, so a keystore left by
		// an earlier run is removed first.
		Files.deleteIfExists(keystore);
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"stub", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start();
		// A failed keytool run stops every test here, before dico starts.
		assertEquals(0, keytool.waitFor());
		// The properties are set before dico starts, so its HTTPS connections to the local update
		// server accept the new self-signed key.
		System.setProperty("javax.net.ssl.trustStore", keystore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		CountDownLatch loaded = new CountDownLatch(1);
		new Thread(() -> {
			try {
				// The class is initialised here, not on the test thread, whose first read of a
				// dico field would otherwise run the static initialisers there.
				Class.forName("dico"); // the class makes its Display on this thread
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			// The latch opens only after initialisation, so dico.display is set before the test
			// thread uses it.
			loaded.countDown();
			dico.main(new String[0]);
		}).start();
		loaded.await();
		// dico.show being set and the shell visible mark the end of startup; waitFor gives this
		// about 20 seconds.
		waitFor(() -> dico.show != null && dico.shell.isVisible());
	}

	/** calls c on the UI thread; a failure there, or a UI thread that no longer answers, fails the test */
	static <T> T ui(Callable<T> c) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		// asyncExec returns at once, and the future brings back either the value or the Throwable
		// from the UI thread.
		dico.display.asyncExec(() -> {
			try {
				result.complete(c.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		// A call that throws fails as an ExecutionException; a UI thread held by a dialog nobody
		// closes fails as a TimeoutException after 30 seconds.
		return result.get(30, TimeUnit.SECONDS);
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		// Up to 200 tries 100 ms apart; the assert below asks once more, so a condition that never
		// holds fails the test.
		for (int i = 0; i < 200 && !ui(c); i++)
			Thread.sleep(100);
		assertTrue(ui(c));
	}

	/** posts a key press as a user makes it */
	static void key(int keyCode, char character) {
		// Each key is posted as a press and a release, like a real keystroke, and goes to
		// whichever window has the focus.
		for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			Event key = new Event();
			key.type = type;
			key.keyCode = keyCode;
			key.character = character;
			dico.display.post(key);
		}
	}

	static void type(String s) {
		// keyCode 0 leaves the character alone to say which key is meant.
		for (char c : s.toCharArray())
			key(0, c);
	}

	/** types a path, from data/, in the file dialog's location field (Ctrl+L) */
	static void locate(String path) {
		// Ctrl stays down while 'l' is posted, so the dialog receives Ctrl+L, then it is released.
		Event ctrl = new Event();
		ctrl.type = SWT.KeyDown;
		ctrl.keyCode = SWT.CTRL;
		dico.display.post(ctrl);
		key(0, 'l');
		ctrl.type = SWT.KeyUp;
		dico.display.post(ctrl);
		type(path);
	}

	/** runs r on the UI thread; keys are typed in the dialog it opens, then Enter answers it and each box after it */
	static int answering(Runnable r, Runnable keys) throws Exception {
		// Counts the Enter presses sent, so a test can check that at least one dialog (> 0) or two
		// (> 1) needed answering.
		AtomicInteger answered = new AtomicInteger();
		Thread answer = new Thread(() -> {
			try {
				// The keys are posted after a fixed 2.5 seconds; a dialog slower to open would not
				// receive them.
				Thread.sleep(2500); // the dialog opens
				keys.run();
				// Enter is pressed each second until the interrupt; an interrupt during sleep ends
				// the loop through the catch, one during key through this test.
				while (!Thread.interrupted()) {
					key(SWT.CR, SWT.CR);
					answered.incrementAndGet();
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
			}
		});
		answer.start();
		try {
			// run blocks until r returns, that is until every modal dialog it opened has been
			// closed; the finally then stops the Enter thread.
			run(r);
		} finally {
			answer.interrupt();
		}
		// An Enter sent after the last dialog closed but before the interrupt is counted too, so
		// this counts presses, not dialogs.
		return answered.get();
	}

	static int answering(Runnable r) throws Exception {
		return answering(r, () -> {
		});
	}

	static void search(String s) throws Exception {
		run(() -> {
			dico.textSearch.setText(s);
			// DefaultSelection is the event Enter sends from a text field, so the search runs as
			// if the user pressed Enter.
			dico.textSearch.notifyListeners(SWT.DefaultSelection, new Event());
		});
	}

	static String first() throws Exception {
		// Read on the UI thread; the tests expect "no entries" here when a search finds nothing.
		return ui(() -> dico.searcher.Entries[0]);
	}

	static Button button(String text) throws Exception {
		return ui(() -> {
			// Only the children of bottomPanel are searched; null when no button has exactly that
			// text.
			for (Control c : dico.bottomPanel.getChildren())
				if (c instanceof Button && ((Button) c).getText().equals(text))
					return (Button) c;
			return null;
		});
	}

	static void run(Runnable r) throws Exception {
		ui(() -> {
			r.run();
			return null;
		});
	}

	static void press(Widget w) throws Exception {
		run(() -> w.notifyListeners(SWT.Selection, new Event()));
	}

	static String rectify(String entry) throws Exception {
		return ui(() -> {
			// rectify is private to showPages, so it is reached by reflection and invoked on the
			// dico.show instance.
			Method m = showPages.class.getDeclaredMethod("rectify", String.class);
			m.setAccessible(true);
			return (String) m.invoke(dico.show, entry);
		});
	}

	/** the page as painted */
	static ImageData page() throws Exception {
		// redraw only schedules a paint; the sleep lets the UI thread paint before the canvas is
		// copied.
		run(() -> showPages.lcanvas.redraw());
		Thread.sleep(500); // the UI thread paints
		return ui(() -> {
			// The 520 by 380 area is copied from the canvas's top left; the image and GC hold
			// native resources and are disposed once the pixels are in ImageData.
			Image image = new Image(dico.display, 520, 380);
			GC gc = new GC(showPages.lcanvas);
			gc.copyArea(image, 0, 0);
			gc.dispose();
			ImageData data = image.getImageData();
			image.dispose();
			return data;
		});
	}

	/**
	 * Scans row by row, so the spot returned is the topmost, then leftmost, matching pixel; null
	 * when none matches.
	 */
	static int[] find(ImageData page, Predicate<RGB> colour) {
		for (int y = 0; y < page.height; y++)
			for (int x = 0; x < page.width; x++)
				if (colour.test(page.palette.getRGB(page.getPixel(x, y))))
					return new int[] { x, y };
		return null;
	}

	static int count(ImageData page, Predicate<RGB> colour) {
		int n = 0;
		for (int y = 0; y < page.height; y++)
			for (int x = 0; x < page.width; x++)
				if (colour.test(page.palette.getRGB(page.getPixel(x, y))))
					n++;
		return n;
	}

	// Chinese is drawn in blue (dico.cfg), Chinese inside a definition on cyan
	static Predicate<RGB> blue = c -> c.red < 100 && c.green < 100 && c.blue > 200;
	/**
	 * Green above 200 keeps cyan apart from blue, which requires green below 100.
	 */
	static Predicate<RGB> cyan = c -> c.red < 50 && c.green > 200 && c.blue > 200;

	@Test
	public void startLoadsDataAndShowsWelcomeSearch() throws Exception {
		assertEquals(730, (int) ui(() -> dico.shell.getSize().x));
		assertTrue(dico.DictSize > 50);
		assertTrue(dico.sizeVariants > 10);
		assertEquals("NSimSun", ui(() -> showPages.getFont(0).getName()));
		// The label is padded with spaces, so the pattern allows them on both sides.
		assertTrue(ui(() -> dico.nbLabel.getText()).matches(" +\\d+ entries found *"));
	}

	@Test
	public void searchFindsPinyinCharactersVariantsAndEnglish() throws Exception {
		// Each way of writing the query must bring the same entry first.
		for (String s : new String[] { "ni3 hao3", "ni? hao?", "nihao", "你好", "hello" }) {
			search(s);
			assertTrue(s, first().startsWith("你好 你好 [ni3 hao3]"));
		}
		// Spaces collapsed and trailing ones dropped; the count is that of the last query,
		// "hello".
		assertEquals(" 2 entries found", ui(() -> dico.nbLabel.getText()).replaceAll(" +", " ").stripTrailing());
		search("hao"); // 好 [hao3] is found by its line and by its toneless pinyin: listed once
		assertEquals(1, (long) ui(() -> Arrays.stream(dico.searcher.Entries, 0, dico.searcher.NbEntries)
				.filter(e -> e.startsWith("好 好 [hao3]")).count()));
		search("說话"); // traditional and simplified mixed: found through Variants
		assertTrue(first().startsWith("說話 说话"));
	}

	@Test
	public void searchOperators() throws Exception {
		search("hao@");
		assertEquals(24, dico.searcher.NbEntries);
		search("<good>&person");
		assertEquals(1, dico.searcher.NbEntries);
		assertTrue(first().startsWith("好人"));
		search("hao(4)");
		assertEquals(4, dico.searcher.NbEntries);
	}

	@Test
	public void searchSortsExactHeadwordThenShorter() throws Exception {
		search("好");
		assertTrue(first().startsWith("好 好 [hao3]"));
		assertTrue(ui(() -> dico.searcher.Entries[2]).startsWith("愛好"));
	}

	@Test
	public void searchWithoutResultOrWithBadPattern() throws Exception {
		search("zzz");
		assertEquals("no entries", first());
		assertEquals("0 entries found", ui(() -> dico.nbLabel.getText()).trim());
		// A bad pattern opens at least one message box, and the results are left empty afterwards.
		assertTrue(answering(() -> {
			dico.textSearch.setText("???");
			dico.textSearch.notifyListeners(SWT.DefaultSelection, new Event());
		}) > 0);
		assertEquals("no entries", first());
	}

	@Test
	public void showEntriesWithToneMarks() throws Exception {
		search("你好");
		assertTrue(find(page(), blue) != null);
		assertEquals("你好 [nǐ hǎo] hello; hi.", rectify("你好 你好 [ni3 hao3] hello; hi."));
		assertEquals("女兒 [nǚ ér] daughter.", rectify("女兒 女儿 [nu:3 er2] daughter."));
		assertEquals("朋友 [péng you] friend.", rectify("朋友 朋友 [peng2 you5] friend."));
		assertEquals("北京 [Běi jīng] Beijing.", rectify("北京 北京 [Bei3 jing1] Beijing."));
	}

	@Test
	public void pagesTurn() throws Exception {
		search("好");
		page();
		// The window title carries the page number.
		assertTrue(ui(() -> dico.shell.getText()).startsWith("DICO page1"));
		press(ui(() -> {
			for (Control c : dico.shell.getChildren())
				if (c.getBounds().x == 672)
					return c; // right arrow
			return null;
		}));
		assertTrue(ui(() -> dico.shell.getText()).startsWith("DICO page2"));
		Event up = new Event();
		up.keyCode = SWT.ARROW_UP;
		// notifyListeners calls the shell's key listeners directly, so no focus is needed.
		run(() -> dico.shell.notifyListeners(SWT.KeyDown, up));
		assertTrue(ui(() -> dico.shell.getText()).startsWith("DICO page1"));
	}

	@Test
	public void traditionalSimplifiedToggle() throws Exception {
		// The button is found by its label, which changes when pressed; the finally presses it
		// again so later tests start in traditional mode, as the last assert checks.
		Button fanJian = button("繁體");
		press(fanJian);
		try {
			assertEquals("简体", ui(() -> fanJian.getText()));
			assertEquals("爱好 [ài hào] hobby; see also 爱好[ài hào].",
					rectify("愛好 爱好 [ai4 hao4] hobby; see also 愛好|爱好[ai4 hao4]."));
		} finally {
			press(fanJian);
		}
		assertEquals("愛好 [ài hào] hobby; see also 愛好[ài hào].",
				rectify("愛好 爱好 [ai4 hao4] hobby; see also 愛好|爱好[ai4 hao4]."));
	}

	@Test
	public void filterHidesProperNouns() throws Exception {
		search("capital"); // 京 and 北京 [Bei3 jing1]
		// The number of blue pixels measures how much Chinese is drawn; the filter must lower it
		// without reaching zero.
		int both = count(page(), blue);
		Button filter = button("filter off");
		press(filter);
		try {
			assertEquals("filter on", ui(() -> filter.getText()));
			int shown = count(page(), blue);
			assertTrue(shown > 0 && shown < both);
		} finally {
			press(filter);
		}
	}

	@Test
	public void openAnotherDictionary() throws Exception {
		Path other = Path.of("data/dicotest.u8");
		// A one-entry dictionary in data/, where the open dialog is pointed.
		Files.writeString(other, "貓 猫 [mao1] /cat/\n");
		try {
			// locate types the name in the dialog and the next Enter accepts it.
			answering(() -> dico.openFile.handleEvent(new Event()), () -> locate("dicotest.u8"));
			assertEquals("dicotest.u8", ui(() -> dico.textDict.getText()));
			assertEquals(1, dico.DictSize);
			search("cat");
			assertTrue(first().startsWith("貓 猫"));

			// a file outside data/ can't be opened: a message, then no entries
			assertTrue(answering(() -> dico.openFile.handleEvent(new Event()), () -> locate("../pom.xml")) > 1);
			assertEquals(0, dico.DictSize);
			assertEquals("no entries", first());
		} finally {
			Files.delete(other);
			// The default dictionary is reloaded on the UI thread and handed to the display,
			// whatever the test left open.
			run(() -> {
				dico.DictName = "cedict_ts.u8";
				dico.loadEntries();
				dico.show.setDict(dico.Dict, dico.DictSize);
			});
		}
	}

	@Test
	public void updateReplacesDictionaryFromServer() throws Exception {
		byte[] original = Files.readAllBytes(dict);
		Path served = Path.of("target/served.u8");
		// The served file is the installed dictionary plus one line, so finding that line shows
		// the update replaced the file.
		Files.writeString(served, new String(original, StandardCharsets.UTF_8) + "貓 猫 [mao1] /cat/\n");
		Path notes = Path.of("target/notes.txt"); // a second entry in the archive
		Files.writeString(notes, "notes\n");
		Path mine = Path.of("data/dicotest.u8");
		int port;
		// Binding port 0 gets a free port from the system; the socket is closed so the server
		// process can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The java launcher runs the server from its source file; the arguments are port,
		// dictionary, keystore, password and one extra file for the zip.
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MdbgExportServer.java",
				String.valueOf(port), served.toString(), keystore.toString(), "secret", notes.toString()).redirectErrorStream(true).start();
		try {
			// The server's stderr is merged, so a start-up error printed instead of the "serving"
			// line fails the test here.
			assertTrue(new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine().startsWith("serving"));
			System.setProperty("dico.update.url",
					"https://localhost:" + port + "/chindict/export/cedict/cedict_1_0_ts_utf-8_mdbg.zip");
			assertTrue(answering(() -> dico.Update.notifyListeners(SWT.Selection, new Event())) > 0);
			assertTrue(Files.readString(dict).contains("貓 猫 [mao1] /cat/"));
			search("cat");
			assertTrue(first().startsWith("貓 猫"));
			run(() -> dico.show.singleCharDef('貓'));
			assertTrue(ui(() -> showPages.popupDef.getText()).contains("cat"));

			// a dictionary of the user's own is open: it stays, and CC-CEDICT is the file replaced
			Files.write(dict, original);
			Files.writeString(mine, "狗 狗 [gou3] /dog/\n");
			run(() -> dico.DictName = "dicotest.u8");
			assertTrue(answering(() -> dico.Update.notifyListeners(SWT.Selection, new Event())) > 0);
			assertEquals("狗 狗 [gou3] /dog/\n", Files.readString(mine));
			assertTrue(Files.readString(dict).contains("貓 猫 [mao1] /cat/"));

			// With the server gone, the update must still show a message and leave the dictionary
			// byte for byte as it was.
			stub.destroy();
			stub.waitFor();
			byte[] updated = Files.readAllBytes(dict);
			assertTrue(answering(() -> dico.Update.notifyListeners(SWT.Selection, new Event())) > 0);
			assertArrayEquals(updated, Files.readAllBytes(dict));
		} finally {
			stub.destroy();
			Files.write(dict, original);
			Files.deleteIfExists(mine);
			// Removes a notes.txt.new that the update may leave in data/.
			Files.deleteIfExists(Path.of("data/notes.txt.new"));
			run(() -> {
				dico.DictName = "cedict_ts.u8";
				dico.loadEntries();
				dico.show.setDict(dico.Dict, dico.DictSize);
			});
		}
	}

	@Test
	public void englishFontChosenAndSaved() throws Exception {
		// The whole config is kept and written back, whatever the font dialog changed.
		byte[] config = Files.readAllBytes(Path.of("data/dico.cfg"));
		try {
			// "serif" is typed into the font dialog, the arrow moves to the next choice, then
			// Enter accepts.
			answering(() -> dico.enitem.notifyListeners(SWT.Selection, new Event()), () -> {
				type("serif");
				key(SWT.ARROW_DOWN, (char) 0);
			});
			String chosen = ui(() -> showPages.getFont(2).getName());
			assertTrue(chosen.contains("Serif"));
			// The font is expected as the third line of dico.cfg.
			assertEquals(chosen + ",10,0,0,0", Files.readAllLines(Path.of("data/dico.cfg")).get(2));
		} finally {
			Files.write(Path.of("data/dico.cfg"), config);
		}
	}

	@Test
	public void historyRunsEarlierSearches() throws Exception {
		search("hello");
		search("friend");
		Event left = new Event();
		left.keyCode = SWT.ARROW_LEFT;
		run(() -> dico.shell.notifyListeners(SWT.KeyDown, left));
		assertEquals("hello", ui(() -> dico.textSearch.getText()));
		Event right = new Event();
		right.keyCode = SWT.ARROW_RIGHT;
		run(() -> dico.shell.notifyListeners(SWT.KeyDown, right));
		assertEquals("friend", ui(() -> dico.textSearch.getText()));
		MenuItem hello = ui(() -> {
			// Sending Show runs the menu's show listeners as opening it would, before item 1's
			// submenu is searched for "hello".
			dico.popupMenu.notifyListeners(SWT.Show, new Event());
			for (MenuItem mi : dico.popupMenu.getItems()[1].getMenu().getItems())
				if (mi.getText().equals("hello"))
					return mi;
			return null;
		});
		press(hello);
		assertEquals("hello", ui(() -> dico.textSearch.getText()));
		assertTrue(first().startsWith("你好"));
	}

	@Test
	public void helpOpensPageInBrowser() throws Exception {
		// The listener is called directly with a null event; answering closes any dialog it opens.
		answering(() -> dico.helpListener.widgetSelected(null));
		waitFor(() -> {
			for (Shell s : dico.display.getShells())
				if (s.getText().equals("dico help"))
					return true;
			return false;
		});
		// The help shell is closed so it does not stay open for later tests.
		run(() -> {
			for (Shell s : dico.display.getShells())
				if (s.getText().equals("dico help"))
					s.dispose();
		});
	}

	@Test
	public void copiedTextIsLookedUp() throws Exception {
		// The clipboard is set on the UI thread; waitFor then allows time for dico to pick up the
		// text.
		run(() -> dico.clipboard.setContents(new Object[] { "朋友" }, new Transfer[] { TextTransfer.getInstance() }));
		waitFor(() -> dico.textSearch.getText().equals("朋友") && dico.searcher.Entries[0].startsWith("朋友"));
	}

	/** puts the pointer a little inside the spot found on the page, clicking or not, and lets the page paint */
	static void pointAt(int[] spot, boolean clic) throws Exception {
		run(() -> {
			// Three pixels in from the spot's corner lands inside the glyph rather than on its
			// edge.
			dico.show.Xmouse = spot[0] + 3;
			dico.show.Ymouse = spot[1] + 3;
			dico.show.Clic = clic;
		});
		page();
	}

	@Test
	public void hoverShowsCharacterAndClickFollowsLink() throws Exception {
		search("嗜好");
		// The cyan text inside a definition is clicked and must lead to a search for 愛好.
		pointAt(find(page(), cyan), true);
		waitFor(() -> dico.textSearch.getText().equals("愛好") && dico.searcher.Entries[0].startsWith("愛好"));

		// Pointing without a click at blue Chinese must show the popup definition of that
		// character.
		pointAt(find(page(), blue), false);
		assertTrue(ui(() -> showPages.popupDef.getVisible()));
		assertTrue(ui(() -> showPages.popupDef.getText()).startsWith("愛 [ài] to love"));
	}

	@Test
	public void spaceAndDoubleClickMinimise() throws Exception {
		Event space = new Event();
		space.character = ' ';
		// The space key goes through the shell's KeyDown listeners; the shell is restored after
		// each check.
		run(() -> dico.shell.notifyListeners(SWT.KeyDown, space));
		assertTrue(ui(() -> dico.shell.getMinimized()));
		run(() -> dico.shell.setMinimized(false));
		run(() -> showPages.lcanvas.notifyListeners(SWT.MouseDoubleClick, new Event()));
		assertTrue(ui(() -> dico.shell.getMinimized()));
		run(() -> dico.shell.setMinimized(false));
	}
}
