/*
 * Runs a desktop Chinese–English dictionary window in SWT. main builds the shell, menus and bottom
 * panel, loads the dictionary and variant lines into arrays, hands them to showPages and then runs
 * the event loop. Every search goes through SearchAndDisplay, which cleans searchStr, lets
 * Searcher fill its Entries array and passes the result to show for paged drawing. Searches come
 * from the text field, from a 200 ms clipboard poll, and from a history held in two deques, with
 * previousStack capped at 100. All state is static, and show must exist before any search runs,
 * which main arranges by building it first.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class dico {

	/**
	 * Display, shell and clipboard are created at class load, so the widgets built in the static
	 * initialisers below already have a parent; main later replaces clipboard with a new instance.
	 */
	static Display display = new Display();
	static Shell shell = new Shell(display, SWT.BORDER | SWT.MIN | SWT.CLOSE);
	static Clipboard clipboard = new Clipboard(display);
	static Canvas lcanvas = null;
	/**
	 * Both data files are opened as dataPath followed by these names; DictName changes when a file
	 * is picked through openFile.
	 */
	static String DictName = "cedict_ts.u8";
	static String VarName = "Variants";
	private static String dataPath;
	private static String imagePath;

	class Entry {
		String Chinese;
		String Pinyin;
		String English;
	}

	/**
	 * Fixed capacity of Dict; loadEntries fills slots 0 to DictSize-1 and expects the file to have
	 * no more lines than this.
	 */
	private static final int MaxEntries = 200000;
	static String[] Dict = new String[MaxEntries];
	static int DictSize = 0;

	/**
	 * Fixed capacity of variants, filled the same way by loadVariants and counted by sizeVariants.
	 */
	private static final int MaxVariants = 5000;
	static String[] variants;
	static int sizeVariants = 0;

	static String searchStr = "welcome to dico                ";
	static String previousSearch = "";
	static Searcher searcher = new Searcher(shell);
	static Composite bottomPanel = new Composite(shell, SWT.BORDER);
	static Text textSearch = new Text(bottomPanel, SWT.BORDER | SWT.SINGLE);
	static Text textDict;
	static Label nbLabel = new Label(bottomPanel, SWT.BORDER | SWT.SINGLE);
	static Button Update = null;
	static ProgressBar gauge = null;

	static Menu popupMenu;
	static MenuItem chitem;
	static MenuItem pyitem;
	static MenuItem enitem;
	static TextLayout popupDef;
	static showPages show;

	/**
	 * Search history: the head of previousStack is the search now shown, and stepping back moves
	 * heads onto nextStack. The arrow keys and the history submenu both walk these two deques.
	 */
	private static Deque<String> previousStack = new ArrayDeque<String>();
	private static Deque<String> nextStack = new ArrayDeque<String>();

	private static Control lastFocused = null;
	private static boolean filterOn = false;
	/**
	 * Matches any line with an upper-case letter right after a '[', such as a CC-CEDICT line whose
	 * bracketed pinyin starts with a capital; it is passed with filterOn to every showEntries
	 * call.
	 */
	private static String fltProper = ".*\\[[A-Z].*";
	private static String fltSt = fltProper;

	static OsCheck.OSType ostype = OsCheck.getOperatingSystemType();

	static String usrdir = System.getProperty("user.dir");

	/**
	 * Dict is replaced by a new empty array before reading, so a failed open leaves DictSize at 0
	 * rather than the old entries. Each line read through utf8File becomes one slot.
	 */
	static void loadEntries() {
		String line = null;

		utf8File file = new utf8File();

		Dict = new String[MaxEntries];
		DictSize = 0;
		if (!file.open(dataPath + DictName)) {
			MessageBox msg = new MessageBox(shell);
			msg.setText("Error");
			msg.setMessage("error opening file " + DictName);
			msg.open();
			file.close();
			return;
		}
		while ((line = file.nextLine()) != null) {
			Dict[DictSize++] = line;
		}
		file.close();
	}

	/**
	 * Reads the variants file line by line into a fresh array of MaxVariants slots; a failed open
	 * shows an error box and returns.
	 */
	static void loadVariants() {
		String line = null;

		utf8File file = new utf8File();

		variants = new String[MaxVariants];
		if (!file.open(dataPath + VarName)) {
			MessageBox msg = new MessageBox(shell);
			msg.setText("Error");
			msg.setMessage("error opening file " + VarName);
			msg.open();
			file.close();
			return;
		}
		sizeVariants = 0;
		while ((line = file.nextLine()) != null) {
			variants[sizeVariants++] = line;
		}
		file.close();
	}

	/**
	 * Lays out the bottom panel with FormLayout: the script toggle sits at the right edge, the
	 * filter and update buttons chain leftwards from it, and the search field, count label,
	 * dictionary name and progress bar run left to right, all centred vertically on the toggle.
	 * The shell must already be sized, because the shell is then grown by the panel's packed
	 * height and the panel pinned to the bottom of the client area.
	 */
	static void setupBottomPanel() {
		bottomPanel.setBounds(0, 100, shell.getClientArea().width, 100);
		FormLayout layout = new FormLayout();
		bottomPanel.setLayout(layout);

		Button FanJian = new Button(bottomPanel, SWT.PUSH);
		FanJian.setText("繁體");
		FanJian.addSelectionListener(toggleFanJian);
		FormData fanJianData = new FormData();
		fanJianData.right = new FormAttachment(100, 0);
		FanJian.setLayoutData(fanJianData);
		FanJian.setToolTipText("toggle Traditional/Simplified");

		Button filterBt = new Button(bottomPanel, SWT.PUSH);
		filterBt.setText("filter off");
		FormData filterData = new FormData();
		filterData.right = new FormAttachment(FanJian, 0);
		filterBt.setLayoutData(filterData);
		filterBt.setToolTipText("filter entries");
		filterBt.addSelectionListener(toggleFilter);

		Update = new Button(bottomPanel, SWT.PUSH);
		Update.setText("update");
		FormData updateData = new FormData();
		updateData.right = new FormAttachment(filterBt, 0);
		updateData.top = new FormAttachment(FanJian, 0, SWT.CENTER);
		Update.setLayoutData(updateData);
		Update.setToolTipText("update CC-CEdict");
		Update.addSelectionListener(updateListener);

		textSearch.setText(searchStr);
		textSearch.addSelectionListener(searchListener);
		textSearch.addMouseTrackListener(hoverListener);
		textSearch.addMouseListener(searchDblClickListener);
		FormData searchData = new FormData();
		searchData.left = new FormAttachment(0, 0);
		searchData.top = new FormAttachment(FanJian, 0, SWT.CENTER);
		textSearch.setLayoutData(searchData);
		textSearch.setToolTipText("input search text\nExamples: 你好, ni3 hao3, ni? hao?, nihao, ni.*");
		textSearch.setSize(textSearch.getSize().x, textSearch.getSize().y);
		nbLabel.setText(" 000 entries found");
		FormData labelData = new FormData();
		labelData.left = new FormAttachment(textSearch, 3);
		labelData.top = new FormAttachment(FanJian, 0, SWT.CENTER);
		nbLabel.setLayoutData(labelData);
		nbLabel.pack();
		nbLabel.setSize(nbLabel.getSize().x, nbLabel.getSize().y);
		textDict = new Text(bottomPanel, SWT.BORDER | SWT.SINGLE);
		FormData dictData = new FormData();
		dictData.left = new FormAttachment(nbLabel, 3);
		dictData.top = new FormAttachment(FanJian, 0, SWT.CENTER);
		textDict.setLayoutData(dictData);
		textDict.setText(DictName);
		// A mouse-down on the dictionary name opens the file chooser instead of placing a caret.
		textDict.addListener(SWT.MouseDown, openFile);
		gauge = new ProgressBar(bottomPanel, SWT.HORIZONTAL);
		gauge.setMinimum(0);
		gauge.setMaximum(100);
		FormData gaugeData = new FormData();
		gaugeData.left = new FormAttachment(textDict, 5);
		gaugeData.right = new FormAttachment(filterBt, -5);
		gaugeData.top = new FormAttachment(FanJian, 0, SWT.CENTER);
		gauge.setLayoutData(gaugeData);
		// The gauge stays hidden until an update download starts, and it is shown only while the
		// update button is hidden.
		gauge.setVisible(false);
		bottomPanel.pack();
		shell.setSize(shell.getSize().x, shell.getSize().y + bottomPanel.getBounds().height);
		bottomPanel.setBounds(0, shell.getClientArea().height - bottomPanel.getBounds().height, shell.getClientArea().width,
				bottomPanel.getBounds().height);
	}

	/**
	 * Shared by the File menu item and a mouse-down on textDict. DictName is rebuilt from
	 * FileName's filename() and extension() joined by a dot, so loadEntries reads that name under
	 * dataPath; the reloaded array goes to show before the current search is rerun against it.
	 */
	static Listener openFile = new Listener() {
		public void handleEvent(Event e) {
			FileDialog fd = new FileDialog(shell, SWT.OPEN);
			fd.setFilterPath(dataPath);
			String fname;
			if ((fname = fd.open()) != null) {
				FileName name = new FileName(fname, File.separatorChar, '.');
				DictName = name.filename() + '.' + name.extension();
				textDict.setText(DictName);
				loadEntries();
				show.setDict(Dict, DictSize);
				SearchAndDisplay();
			}
		}
	};

	/**
	 * Two passes: backslash-escape the characters [ ] { } ( ) * and +, then delete the listed
	 * ASCII and full-width punctuation from the result.
	 */
	static String rectify(String S) {
		S = S.replaceAll("([\\[\\]\\{\\}\\(\\)\\*\\+])", "\\\\$1");
		S = S.replaceAll("[,;\"'!\\\\/　。『』「」《》【】﹝﹞〈〉：；、，‧？]", "");
		return S;
	}

	static SelectionListener searchListener = new SelectionListener() {

		@Override
		public void widgetSelected(SelectionEvent e) {
			widgetDefaultSelected(e);
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent arg0) {

			// The typed text has regex metacharacters backslash-escaped, then the listed
			// punctuation removed, before it becomes the new head of history and is searched.
			searchStr = textSearch.getText();
			searchStr = searchStr.replaceAll("([\\{\\}\\?\\*\\+\\.\\-\\=\\\\\\^\\$\\|])", "\\\\$1");
			searchStr = searchStr.replaceAll("[,;\"'!\\\\/。『』「」《》【】﹝﹞〈〉：；、，‧？]", "");
			previousStack.push(searchStr);
			// Drops the oldest entry, so the back history never holds more than 100 searches.
			if (previousStack.size() > 100) {
				previousStack.removeLast();
			}
			SearchAndDisplay();
		}
	};

	static MouseListener searchDblClickListener = new MouseListener() {

		@Override
		public void mouseDoubleClick(MouseEvent arg0) {
			textSearch.selectAll();
		}

		@Override
		public void mouseDown(MouseEvent arg0) {
		}

		@Override
		public void mouseUp(MouseEvent arg0) {
		}

	};

	static MouseTrackListener hoverListener = new MouseTrackListener() {

		@Override
		public void mouseEnter(MouseEvent arg0) {
			// Selecting everything when the pointer enters means the next keystroke replaces the
			// old query.
			textSearch.selectAll();
			textSearch.redraw();
		}

		@Override
		public void mouseExit(MouseEvent arg0) {
		}

		@Override
		public void mouseHover(MouseEvent arg0) {
		}

	};

	static SelectionListener helpListener = new HelpSelectionListener();

	static SelectionListener updateListener = new SelectionListener() {
		BufferedInputStream read(String url) throws Exception {
			return new BufferedInputStream(new URL(url).openStream());
		}

		// Downloads the CC-CEDICT zip, whose URL can be overridden with the dico.update.url system
		// property. Each archive entry is written beside the data files, then cedict_ts.u8 is
		// swapped for its new copy and reloaded. Display.update paints the hidden button and
		// visible gauge before the blocking download begins.
		@Override
		public void widgetSelected(SelectionEvent arg0) {
			int BUFFER = 1024;
			BufferedInputStream reader = null;
			BufferedOutputStream dest = null;
			Update.setVisible(false);
			gauge.setVisible(true);
			Display.getCurrent().update();

			shell.forceFocus();
			try {
				URL url = new URL(System.getProperty("dico.update.url", "https://www.mdbg.net/chindict/export/cedict/cedict_1_0_ts_utf-8_mdbg.zip"));
				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
				InputStream is = connection.getInputStream();
				reader = new BufferedInputStream(is);
				ZipInputStream zin = new ZipInputStream(reader);

				if (zin == null) {
					System.out.println("zin is empty");
				}
				ZipEntry entry;

				// each archive entry is written next to the data files with a ".new" suffix
				File baseDir = new File(dataPath.isEmpty() ? "." : dataPath).getCanonicalFile();
				while ((entry = zin.getNextEntry()) != null) {
					File target = new File(dataPath + entry.getName() + ".new").getCanonicalFile();
					// An entry whose canonical path falls outside the data directory, such as a
					// name containing ../, is skipped rather than written.
					if (!target.toPath().startsWith(baseDir.toPath())) {
						continue;
					}
					float totalcount = 0;
					byte data[] = new byte[BUFFER];
					FileOutputStream fo = new FileOutputStream(target);
					dest = new BufferedOutputStream(fo, BUFFER);

					int count;
					while ((count = zin.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
						totalcount += count;
						// Percent of the current entry written so far: 512 of 2048 bytes gives
						// floor(0.25 * 100) = 25. readAndDispatch lets the window repaint the
						// gauge and handle events during the copy.
						gauge.setSelection((int) Math.floor(totalcount / entry.getSize() * 100));
						display.readAndDispatch();
					}

					dest.flush();
					dest.close();
				}
				reader.close();
			} catch (IOException ioe) {
				MessageBox mb = new MessageBox(shell, SWT.OK);
				mb.setText(" Error updating: couldn't connect");
				mb.setMessage("Download and install the CC-Cedict file\n" +
						"directly from MDBG site:\n" +
						"https://www.mdbg.net/chindict/chindict.php?page=cc-cedict");
				mb.open();
				gauge.setVisible(false);
				Update.setVisible(true);
				try {
					if (dest != null) {
						dest.close();
					}
					if (reader != null) {
						reader.close();
					}
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
			// The dictionary is replaced by deleting it and renaming the downloaded .new copy,
			// which relies on the archive holding an entry named cedict_ts.u8.
			File oldFile = new File(dataPath + "cedict_ts.u8");
			oldFile.delete();
			File newFile = new File(oldFile.getPath().concat(".new"));
			newFile.renameTo(oldFile);
			MessageBox mb = new MessageBox(shell, SWT.OK);
			mb.setText("Success");
			mb.setMessage("The latest version of\n" +
					"CC-CEdict\n" +
					"was succesfully downloaded and installed");
			mb.open();
			gauge.setVisible(false);
			Update.setVisible(true);
			// Reloading lets show and the current search see the new file.
			loadEntries();
			show.setDict(Dict, DictSize);
			SearchAndDisplay();
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent arg0) {
		}

	};

	/**
	 * Builds a menu bar whose single File item opens the dictionary chooser.
	 */
	static void setupMenu() {
		Menu menu = new Menu(shell, SWT.BAR);
		MenuItem fileItem = new MenuItem(menu, SWT.PUSH);
		fileItem.setText("&File");
		shell.setMenuBar(menu);
		fileItem.addListener(SWT.Selection, openFile);
	}

	static SelectionListener leftArrowListener = new SelectionListener() {

		@Override
		public void widgetSelected(SelectionEvent arg0) {
			show.previousPage();
			// Returning focus to the shell lets its key listener receive the following key
			// presses.
			shell.forceFocus();
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent arg0) {
			widgetSelected(arg0);
		}

	};

	static SelectionListener rightArrowListener = new SelectionListener() {

		@Override
		public void widgetSelected(SelectionEvent arg0) {
			show.nextPage();
			shell.forceFocus();
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent arg0) {
			widgetSelected(arg0);
		}

	};

	static SelectionListener toggleFanJian = new SelectionListener() {

		@Override
		public void widgetSelected(SelectionEvent arg0) {
			// FanSelected picks which script show draws, and the button label names the script now
			// selected. Entries are redrawn without searching again.
			if (show.FanSelected) {
				show.FanSelected = false;
				((Button) arg0.widget).setText("简体");
			} else {
				show.FanSelected = true;
				((Button) arg0.widget).setText("繁體");
			}
			show.showEntries(filterOn, fltSt);
			shell.forceFocus();
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent arg0) {
			widgetSelected(arg0);
		}
	};

	static SelectionListener toggleFilter = new SelectionListener() {

		@Override
		public void widgetSelected(SelectionEvent arg0) {
			// Flips filtering and redraws the current results through fltSt without a new search.
			if (filterOn) {
				filterOn = false;
				((Button) arg0.widget).setText("filter off");
			} else {
				filterOn = true;
				((Button) arg0.widget).setText("filter on");
			}
			show.showEntries(filterOn, fltSt);
			shell.forceFocus();
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent arg0) {
			widgetSelected(arg0);
		}
	};

	static Listener wheelListener = new Listener() {
		int i = 0;

		// Installed in main as a display filter, so it sees wheel events over any widget;
		// scrolling down, a negative count, shows the next page and scrolling up the previous one.
		public void handleEvent(Event event) {
			if (i == 0) {
				if (event.count < 0) {
					show.nextPage();
				} else {
					show.previousPage();
				}
				// consume the wheel event so no widget scrolls as well
				event.type = SWT.None;
			}
		}
	};

	static Listener minimizeListener = new Listener() {
		// Double-clicking on the shell minimises it, as the space bar does in keyListener.
		public void handleEvent(Event event) {
			shell.setMinimized(true);
		}
	};

	static KeyListener keyListener = new KeyListener() {
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.character == ' ') {
				shell.setMinimized(true);
			}
			if (e.keyCode == SWT.ARROW_DOWN) {
				show.nextPage();
			}
			if (e.keyCode == SWT.ARROW_UP) {
				show.previousPage();
			}
			// Left steps back: the head is popped and, if an older search remains, moved onto
			// nextStack while the older one is shown; with only one search left it is pushed back,
			// so this step never empties previousStack.
			if ((e.keyCode == SWT.ARROW_LEFT) & !previousStack.isEmpty()) {
				searchStr = previousStack.pop();
				if (!previousStack.isEmpty()) {
					nextStack.push(searchStr);
					searchStr = previousStack.peek();
					textSearch.setText(searchStr);
					SearchAndDisplay();
				} else {
					previousStack.push(searchStr);
				}
			}
			// Right replays the latest step back and makes it the head of previousStack again.
			if ((e.keyCode == SWT.ARROW_RIGHT) & !nextStack.isEmpty()) {
				searchStr = nextStack.pop();
				previousStack.push(searchStr);
				if (previousStack.size() > 100) {
					previousStack.removeLast();
				}
				textSearch.setText(searchStr);
				SearchAndDisplay();
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {

		}
	};

	// polls the clipboard every 200 ms and searches for newly copied text
	static void startClipboard() {
		try {
			display.timerExec(200, new Runnable() {
				public void run() {
					// Rescheduling first keeps the poll alive even when this run returns early
					// below.
					display.timerExec(200, this);
					TextTransfer transfer = TextTransfer.getInstance();
					String data;
					if (!clipboard.isDisposed()) {
						data = (String) clipboard.getContents(transfer);
					} else {
						data = "";
					}
					if (data != null)
						data = data.trim();
					else
						data = "";
					// Only the first 50 trimmed characters count, and a value unchanged since the
					// last poll is ignored, so each new copy triggers one search.
					if (data.length() > 50) {
						data = data.substring(0, 50);
					}
					if (data.equals(previousSearch)) {
						return;
					}
					previousSearch = data;
					if (!shell.isDisposed()) {
						textSearch.setText(data);
					}
					// Removes regex metacharacters and punctuation; Pattern.compile then checks
					// what remains, and on failure an error box is shown and nothing is searched.
					data = data.replaceAll("[\\<\\>\\[\\]\\{\\}\\(\\)\\?\\*\\+\\.\\-\\=\\\\\\^\\$\\|]", "");
					data = data.replaceAll("[,;\"'\\.!\\\\/。『』「」《》【】﹝﹞〈〉：；、，‧？]", "");
					try {
						Pattern.compile(data);
					} catch (PatternSyntaxException e) {
						invalidSearch();
						data = null;
					}
					if (data != null) {
						searchStr = data;
						if (!shell.isDisposed()) {
							// On Windows a visible shell is minimised and then restored before
							// forceActive and forceFocus raise it; elsewhere only a minimised
							// shell is restored.
							if (ostype.equals(OsCheck.OSType.Windows) && !shell.getMinimized()) {
								shell.setMinimized(true);
							}
							if (shell.getMinimized()) {
								shell.setMinimized(false);
							}
							shell.forceActive();
							shell.forceFocus();
							shell.setEnabled(true);

							previousStack.push(searchStr);
							if (previousStack.size() > 100) {
								previousStack.removeLast();
							}
							// The shell is re-centred on the screen each time a clipboard search
							// fires.
							center(shell);
							SearchAndDisplay();
						}
					}
				}
			});
		} catch (SWTException e) {
			System.out.println("CP was disposed");
		}

	}

	static SelectionListener selectFont = new SelectionListener() {

		@Override
		public void widgetSelected(SelectionEvent arg0) {
			// n picks the text kind, 0 Chinese, 1 pinyin and 2 English, matching the three fonts
			// submenu items. A cancelled dialog keeps the current font, and without an RGB from
			// the dialog the colour falls back to black; the choice is written to config and the
			// canvas redrawn.
			int n = 0;
			if (arg0.widget == chitem) {
				n = 0;
			}
			if (arg0.widget == pyitem) {
				n = 1;
			}
			if (arg0.widget == enitem) {
				n = 2;
			}

			FontData fontData = showPages.getFont(n);
			FontDialog fontDialog = new FontDialog(shell, SWT.NONE);
			fontDialog.setRGB(show.getColor(n).getRGB());
			fontDialog.setFontList(new FontData[] { fontData });
			FontData fd;
			if ((fd = fontDialog.open()) != null) {
				fontData = fd;
			}
			Color color = new Color(display, 0, 0, 0);
			if (fontDialog.getRGB() != null) {
				color = new Color(display, fontDialog.getRGB());
			}
			show.setFont(n, fontData, color);
			show.writeConfig();
			showPages.lcanvas.redraw();
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent arg0) {
			widgetSelected(arg0);
		}

	};

	static SelectionListener Help = new SelectionListener() {

		@Override
		public void widgetSelected(SelectionEvent e) {

		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {

		}

	};

	static void invalidSearch() {
		MessageBox mb = new MessageBox(shell, SWT.OK);
		mb.setMessage("invalid search string");
		mb.setText("Error");
		mb.open();
	}

	/**
	 * Runs searchStr through rectify and Searcher, then hands the results to show. An empty result
	 * becomes a single "no entries" line so there is still a page to draw, while the label
	 * subtracts it back out: NbEntries 1 is shown as 0 found.
	 */
	static void SearchAndDisplay() {
		String S = rectify(searchStr);
		nbLabel.setText("searching ...");
		searcher.search(S, Dict, DictSize, variants, sizeVariants, false);
		if (searcher.NbEntries == 0) {
			searcher.NbEntries = 1;
			searcher.Entries[0] = "no entries";
			nbLabel.setText(String.format(" %3d entries found ", searcher.NbEntries - 1));
		} else {
			nbLabel.setText(String.format(" %3d entries found ", searcher.NbEntries));
		}
		show.set(searcher.Entries, searcher.NbEntries, filterOn);
		show.showEntries(filterOn, fltSt);
		shell.forceFocus();
	}

	/**
	 * Centres on the whole display: a 1920x1080 display and a 720x480 shell give left 600 and top
	 * 300.
	 */
	public static void center(Shell shell) {
		final Rectangle bds = shell.getDisplay().getBounds();
		final Point p = shell.getSize();
		final int nLeft = (bds.width - p.x) / 2;
		final int nTop = (bds.height - p.y) / 2;
		shell.setBounds(nLeft, nTop, p.x, p.y);
	}

	static SelectionListener previouslistener = new SelectionListener() {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			// The history submenu lists nextStack items first and previousStack items after them,
			// so subtracting nextStack's size turns the clicked index into a count of steps back.
			// For example, with two forward items, clicking index 5 steps back 3 times, rerunning
			// the search at each step.
			int imax = ((MenuItem) e.widget).getParent().indexOf((MenuItem) e.widget) - nextStack.size();
			for (int i = 0; i < imax; i++) {
				searchStr = previousStack.pop();
				if (!previousStack.isEmpty()) {
					nextStack.push(searchStr);
					if (nextStack.size() > 100) {
						nextStack.removeLast();
					}
					searchStr = previousStack.peek();
				} else {
					previousStack.push(searchStr);
				}
				textSearch.setText(searchStr);
				SearchAndDisplay();
			}
		}

		@Override
		public void widgetSelected(SelectionEvent arg0) {
			widgetDefaultSelected(arg0);
		}

	};

	static SelectionListener nextlistener = new SelectionListener() {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			System.out.printf("SELECTED: %d", ((MenuItem) e.widget).getParent().indexOf((MenuItem) e.widget));
			// Forward items were added in descending order, so index 0 is the search furthest
			// ahead; popping size minus index entries lands on the clicked one, e.g. size 3 and
			// index 0 pops all three.
			int imax = ((MenuItem) e.widget).getParent().indexOf((MenuItem) e.widget);
			for (int i = nextStack.size(); i > imax; i--) {
				searchStr = nextStack.pop();
				previousStack.push(searchStr);
				if (previousStack.size() > 100) {
					previousStack.removeLast();
				}
				textSearch.setText(searchStr);
				SearchAndDisplay();
			}
		}

		@Override
		public void widgetSelected(SelectionEvent arg0) {
			widgetDefaultSelected(arg0);
		}

	};

	static Listener popupMenuListener = new Listener() {
		@Override
		public void handleEvent(Event event) {
			MenuItem[] menuItems = popupMenu.getItems();
			MenuItem h = menuItems[1];
			System.out.printf("this is item: %s\n", h.getText());
			Menu hist = new Menu(h);
			h.setMenu(hist);
			Iterator<String> itr = nextStack.descendingIterator();
			while (itr.hasNext()) {
				MenuItem mi = new MenuItem(hist, SWT.PUSH);
				mi.setText(itr.next());
				mi.addSelectionListener(nextlistener);
			}
			boolean done = false;
			Iterator<String> itr1 = previousStack.iterator();
			while (itr1.hasNext()) {
				MenuItem mi = new MenuItem(hist, SWT.CHECK);
				mi.setText(itr1.next());
				mi.addSelectionListener(previouslistener);
				if (done == false) {
					mi.setSelection(true);
					done = true;
				}
			}
		}
	};

	public static void main(String[] args) {

		try {
			Field field = Class.forName("javax.crypto.JceSecurity").getDeclaredField("isRestricted");
			field.setAccessible(true);
			field.set(null, Boolean.FALSE);
		} catch (Exception ex) {
		}

		Security.addProvider(new BouncyCastleProvider());

		// Install a TLS context using the default trust managers
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			System.out.println("trust manager OK");
		} catch (Exception ex) {
			System.out.println("trust manager fail");
		}

		// Host name verifier that logs the host and delegates to the default check
		final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		HostnameVerifier loggingVerifier = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				String wwwhostnames[] = { "your_domain" };
				for (String s : wwwhostnames) {
					if (hostname.equals(s)) {
						return true;
					}
				}
				System.out.println("host name seems to be /" + hostname + "/");
				return defaultVerifier.verify(hostname, session);
			}
		};

		HttpsURLConnection.setDefaultHostnameVerifier(loggingVerifier);

		shell.setText("DICO");
		// Image and data directories are used as prefixes by plain concatenation with file names
		// throughout.
		imagePath = location.getPath("images");
		dataPath = location.getPath("data");
		shell.setImage(new Image(display, imagePath + "dico.png"));
		display.addFilter(SWT.MouseWheel, wheelListener);
		shell.addKeyListener(keyListener);
		shell.addListener(SWT.MouseDoubleClick, minimizeListener);

		Image image = new Image(display, imagePath + "bkground.bmp");
		shell.setBackgroundImage(image);
		// Window size comes from the background image; setupBottomPanel later adds the panel's
		// height to it.
		shell.setSize(image.getBounds().width, image.getBounds().height);
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);

		Button leftButton = new Button(shell, SWT.PUSH);
		image = new Image(display, imagePath + "left.bmp");
		leftButton.setImage(image);
		leftButton.setBounds(12, 400, 40, 40);
		leftButton.addSelectionListener(leftArrowListener);
		Button rightButton = new Button(shell, SWT.PUSH);
		image = new Image(display, imagePath + "right.bmp");
		rightButton.setImage(image);
		rightButton.setBounds(672, 400, 40, 40);
		rightButton.addSelectionListener(rightArrowListener);

		// Item order matters here: popupMenuListener reads the history cascade at index 1, after
		// the fonts item.
		popupMenu = new Menu(shell);
		MenuItem fontItem = new MenuItem(popupMenu, SWT.CASCADE);
		fontItem.setText("&Fonts and colors");
		Menu fontMenu = new Menu(shell, SWT.DROP_DOWN);
		fontItem.setMenu(fontMenu);
		chitem = new MenuItem(fontMenu, SWT.PUSH);
		chitem.setText("Chinese font");
		chitem.addSelectionListener(selectFont);
		pyitem = new MenuItem(fontMenu, SWT.PUSH);
		pyitem.setText("pinyin font");
		pyitem.addSelectionListener(selectFont);
		enitem = new MenuItem(fontMenu, SWT.PUSH);
		enitem.setText("English font");
		enitem.addSelectionListener(selectFont);

		popupMenu.addListener(SWT.Show, popupMenuListener);
		MenuItem hist = new MenuItem(popupMenu, SWT.CASCADE);
		hist.setText("history");
		Menu histListe = new Menu(hist);
		hist.setMenu(histListe);
		MenuItem sep = new MenuItem(popupMenu, SWT.SEPARATOR);
		sep.setText("");
		MenuItem helpItem = new MenuItem(popupMenu, SWT.PUSH);
		helpItem.setText("&Help");
		helpItem.addSelectionListener(helpListener);
		shell.setMenu(popupMenu);
		setupBottomPanel();

		shell.open();
		center(shell);
		shell.forceFocus();
		lcanvas = new Canvas(shell, SWT.RESIZE);
		lcanvas.setBounds(110, 50, 610, 370);
		lcanvas.setVisible(false);
		// Data must be loaded before showPages is built from the arrays, and show must exist
		// before SearchAndDisplay, which draws through it.
		loadEntries();
		loadVariants();
		show = new showPages(shell,textSearch,popupMenu,Dict,DictSize,variants,sizeVariants);
		SearchAndDisplay();
		// Seeds the history with the welcome text, so the first back step always has a head to
		// keep.
		previousStack.push(searchStr);
		clipboard = new Clipboard(display);
		startClipboard();
		shell.forceFocus();
		// Standard SWT loop: dispatch pending events, otherwise sleep until the next one, until
		// the shell is closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		clipboard.dispose();
		image.dispose();
		display.dispose();
		show.dispose();
	}
}
