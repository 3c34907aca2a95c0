/*
 * Lays out one page of dictionary entries on an SWT canvas in two columns, each entry drawn as
 * Chinese headword, then bracketed pinyin, then an English definition that is hyphenated and
 * justified to a 220-pixel column. The constructor builds the canvas, loads fonts and colours from
 * data/dico.cfg (or uses defaults), loads the hyphenation table and creates a hidden pop-up. set()
 * supplies the entry list, and showEntries queues a repaint. The paint listener records in
 * LastEntry where the page stopped, and nextPage/previousPage page forward from it or back through
 * a stack of earlier page starts. The mouse listeners store press, drag and hover positions in
 * fields that the next paint reads: hovering a headword character opens its definitions in the
 * pop-up, and clicking a Chinese word inside a definition sends it to the search field.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.Stack;

import net.davidashen.text.Hyphenator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Much of the state is static, so every instance shares the entry list, fonts, colours and paging
 * position.
 */
public class showPages {
	// FirstEntry pointe sur la premiere affichee, LastEntry sur la denière
	// affichée +1
	private static int FirstEntry, LastEntry;
	public static Canvas lcanvas = null;
	/**
	 * The table is loaded once in the constructor; printIt depends on it for every line it lays
	 * out.
	 */
	private static Hyphenator hyphenator = new Hyphenator();
	/**
	 * Created by set(), so set() must run before nextPage or previousPage.
	 */
	private static Stack<Integer> stackFirstEntry;
	static Display display;
	static Shell shell;
	static FontData CfontData;
	static String[] Entries; // entrées à afficher
	static int NbEntries; // taille de Entries
	static Font chineseFont = null;
	static Font pinyinFont = null;
	static Font englishFont = null;
	static Color ChColor = null;
	static Color PyColor = null;
	static Color EnColor = null;
	/**
	 * Chooses which of the two headword forms rectify keeps for display.
	 */
	public boolean FanSelected = true; // traditionnel (true)
	// ou simplifié

	// mouse management
	boolean MouseDown = false;
	/**
	 * Xdown/Ydown hold the left-button press point and Xup/Yup the drag end; Xmouse/Ymouse hold
	 * the press or hover point that paintControl tests for clicks.
	 */
	int Xdown = 0, Ydown = 0, Xup = 0, Yup = 0, Xmouse = 0, Ymouse = 0;
	/**
	 * Set by a left-button press and cleared by the next mouse move or by the first definition
	 * that consumes it, so one press triggers at most one lookup.
	 */
	boolean Clic;
	
	// cursor position
	int cursorPosition = 0;

	/**
	 * 0 for the left column and 280 for the right; the paint listener updates it, and mouseMove
	 * reuses the last value.
	 */
	int base, // marge gauche de la colonne courante
			PageNo; // n° de page affichée
	Text textSearch;
	// pop-up
	static Text popupDef;
	// Dictionnary
	static String[] Dict;
	static int DictSize;
	static String[] variants;
	static int variantSize;
	Searcher search;

	// filtrage affichage
	private static boolean filterOn = false;
	/**
	 * A regex; while filtering is on, entries that match it are skipped.
	 */
	private static String fltSt;

	/**
	 * The canvas is 520 by 380, the same limits singleCharDef uses to keep the pop-up inside it. A
	 * missing or unreadable hyphenation table ends the process.
	 */
	public showPages(Shell sh, Text ts, Menu menu, String[] D, int dSize, String[] V, int vSize) {
		shell = sh;
		display = sh.getDisplay();
		textSearch = ts;
		Dict = D;
		DictSize = dSize;
		variants = V;
		variantSize = vSize;
		search = new Searcher(shell);
		// page frame
		lcanvas = new Canvas(shell, SWT.RESIZE);
		lcanvas.setBounds(110, 50, 520, 380);
		lcanvas.addPaintListener(paintFrame);
		lcanvas.addMouseListener(mouseListener);
		lcanvas.addMouseMoveListener(mouseMoveListener);
		lcanvas.setMenu(menu);
		// Fonts configuration
		if (!loadConfig()) {
			chineseFont = new Font(display, "NSimSun", 12, SWT.NORMAL);
			pinyinFont = new Font(display, "Arial", 9, SWT.NORMAL);
			englishFont = new Font(display, "Times New Roman", 10, SWT.NORMAL);
			ChColor = new Color(display, 0, 0, 255);
			PyColor = new Color(display, 0, 0, 0);
			EnColor = new Color(display, 0, 0, 0);
		}
		// Hyphenation
		InputStream table = null;
		try {
			// Resolved against the working directory, as dico.cfg is.
			table = new BufferedInputStream(new FileInputStream(System.getProperty("user.dir") + "/data/hyphen.tex"));
		} catch (IOException e) {
			MessageBox Msg = new MessageBox(sh);
			Msg.setText("Error");
			Msg.setMessage("missing hyphenation table: hyphen.tex");
			Msg.open();
			System.exit(1);
		}
		try {
			hyphenator.loadTable(table);
			table.close();
		} catch (IOException e) {
			MessageBox Msg = new MessageBox(sh);
			Msg.setText("Error");
			Msg.setMessage("error in hyphenation table: hyphen.tex");
			Msg.open();
			System.exit(1);
		}
		// Pop-up
		popupDef = new Text(lcanvas, SWT.WRAP | SWT.MULTI);
		popupDef.setVisible(false);
		popupDef.setBounds(0, 0, 200, 200);
		popupDef.setText("");
		PageNo = 1;
	}

	// ===================== dictionary management
	public void setDict(String[] D, int dSize) {
		Dict = D;
		DictSize = dSize;
	}

	// ===================== DefPanel management
	public void set(String[] Entry, int nb, boolean flt) {
		Entries = Entry;
		FirstEntry = 0;
		NbEntries = nb;
		PageNo = 1;
		stackFirstEntry = new Stack<Integer>();
		filterOn = flt;
	}

	/**
	 * Index 0 is Chinese, 1 pinyin and 2 English; other values change nothing. The colour passed
	 * in is kept and the previous one disposed, while the font is rebuilt from its data, so the
	 * caller may dispose its own font, as loadConfig does.
	 */
	public void setFont(int n, FontData data, Color color) {
		switch (n) {
		case 0:
			if (chineseFont != null)
				chineseFont.dispose();
			chineseFont = new Font(display, data);
			if (ChColor != null)
				ChColor.dispose();
			ChColor = color;
			break;
		case 1:
			if (pinyinFont != null)
				pinyinFont.dispose();
			pinyinFont = new Font(display, data);
			if (PyColor != null)
				PyColor.dispose();
			PyColor = color;
			break;
		case 2:
			if (englishFont != null)
				englishFont.dispose();
			englishFont = new Font(display, data);
			if (EnColor != null)
				EnColor.dispose();
			EnColor = color;
			break;
		}
	}

	/**
	 * Returns the first FontData of the current font, or null for an index outside 0 to 2.
	 */
	public static FontData getFont(int n) {
		switch (n) {
		case 0:
			return chineseFont.getFontData()[0];
		case 1:
			return pinyinFont.getFontData()[0];
		case 2:
			return englishFont.getFontData()[0];
		}
		return null;
	}

	public Color getColor(int n) {
		switch (n) {
		case 0:
			return ChColor;
		case 1:
			return PyColor;
		case 2:
			return EnColor;
		}
		return null;
	}

	/**
	 * Reads three lines in the order Chinese, pinyin, English, each as name,size,red,green,blue;
	 * for example "Arial,9,0,0,0" yields 9-point black Arial for pinyin.
	 */
	private boolean loadConfig() {
		Scanner src = null;
		try {
			src = new Scanner(new File(System.getProperty("user.dir") + "/data/dico.cfg"));
		} catch (FileNotFoundException e) {
			MessageBox msg = new MessageBox(shell);
			msg.setText("Error");
			msg.setMessage("The configuration file dico.cfg/nwas not found");
			msg.open();
			return false;
		}
		for (int i = 0; i < 3; i++) {
			String S = src.nextLine();
			String champs[] = S.split(",");
			String FontName = champs[0];
			int FontSize = Integer.valueOf(champs[1]);
			Color FontColor = new Color(display, Integer.valueOf(champs[2]), Integer.valueOf(champs[3]),
					Integer.valueOf(champs[4]));
			// créer une font et la passer à setFont()
			Font f = new Font(display, FontName, FontSize, SWT.NORMAL);
			// The temporary font exists only to produce FontData; setFont builds its own font from
			// it, so f can be disposed at once.
			setFont(i, f.getFontData()[0], FontColor);
			f.dispose();

		}
		src.close();
		return true;
	}

	/**
	 * Sauvegarde les fontes et couleurs utilisées (chinois, pinyin, anglais)
	 *
	 */
	public void writeConfig() {
		utf8File config = new utf8File();
		config.openWrite(System.getProperty("user.dir") + "/data/dico.cfg");
		for (int i = 0; i < 3; i++) {
			String S = String.format("%s,%d,%d,%d,%d", getFont(i).getName(), getFont(i).getHeight(),
					getColor(i).getRed(), getColor(i).getGreen(), getColor(i).getBlue());
			try {
				config.writeln(S);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		config.close();
	}

	// ===================== Write page to screen

	PaintListener paintFrame = new PaintListener() {

		Canvas canvas;
		GC gc;
		// y is the baseline of the current line: text is drawn at y minus leading and ascent.
		int x, y; // position d'écriture courante
		// Indent in pixels: 0 on a headword's first line and 15 on wrapped continuation lines.
		int offset;
		// left is true while the first column is being filled; fini turns true once both columns
		// are full and stops further printing.
		boolean left, fini, hyphenate, transp = true;
		// Hover position counted from the end of the string given to printIt, or -1 when the mouse
		// is not over it.
		int clicPos = -1;
		FontMetrics fm;
		// True only during the English pass, where it lets Chinese words in a definition be drawn
		// over the highlight background.
		boolean underline;

		// The metrics must be refreshed with each font change because lineHeight and the baseline
		// arithmetic read fm.
		void selectFont(Font f) {
			gc.setFont(f);
			fm = gc.getFontMetrics();
		}

		// Draws one line word by word and returns the hovered character's offset in S (0 for
		// none). With justify, spare pixels are handed out one at a time to the gaps in turn:
		// words 180 px wide with 3 gaps and 200 px available get gaps of 7, 7 and 6.
		int printJustified(String S, boolean justify) {
			int clicAt = 0;
			String[] words = S.split(" ");
			if (words.length == 0)
				return 0;
			// A line of exactly 100 words is drawn in one piece, with no spacing adjustment or
			// hover detection.
			if (words.length != 100) {
				int width = 0;
				for (String s : words)
					width += gc.stringExtent(s).x;
				// A single word has no gaps; the justify loop then only counts up totalblancs
				// until it exits.
				int[] blancs = new int[words.length - 1];
				// Space left in the 220-pixel column, measured from the column margin and
				// including the continuation indent.
				int totalwidth = 220 - (x + offset - base);
				int totalblancs = 0, i = 0;
				if (justify)
					while (width + totalblancs < totalwidth) {
						if (i < blancs.length)
							blancs[i++]++;
						totalblancs++;
						if (i >= blancs.length)
							i = 0;
					}
				else
					for (int b = 0; b < blancs.length; b++)
						blancs[b] = gc.stringExtent(" ").x;
				// A gap wider than four normal spaces is cut back to two, which stops a sparse
				// line from spreading too thinly.
				int normalSpace = gc.stringExtent(" ").x;
				for (i = 0; i < blancs.length; i++) // if 4 times normal space : reduce
					if (blancs[i] > 4 * normalSpace)
						blancs[i] = 2 * normalSpace;
				for (i = 0; i <= blancs.length; i++) {
					int newx;
					int k = 0; // offset of English word where clic : 0 means none
					if (i < blancs.length)
						newx = x + gc.stringExtent(words[i]).x + blancs[i];
					else
						newx = x + gc.stringExtent(words[i]).x;

					// mouse
					boolean mouseSelectLine = (x < Xdown) & (newx > Xdown) & (y - Ydown > 0) & (y - Ydown < lineHeight());
					boolean mouseSelectCol =  (Xup > base) & (y > Ydown + lineHeight()) & (y < Yup);
					if (mouseSelectLine | mouseSelectCol)
						transp = false;
					else
						transp = true;
					// searching clic offset on line
					if ((Ymouse < y + fm.getDescent()) & (Ymouse > y - fm.getLeading() - fm.getAscent())) {
						// Finds the first prefix of the word that reaches past the mouse x; k = 0
						// can never match, so a hit gives 1 to length, and no hit leaves length +
						// 1.
						for (k = 0; k <= words[i].length(); k++) {
							int xnext = x + gc.stringExtent(words[i].substring(0, k)).x;
							if ((x + offset < Xmouse) & (xnext + offset > Xmouse)) // avant épaisseur caractère
								break;
						}
						// Converts the position within the word into an offset in S by adding each
						// earlier word plus its separating space.
						if ((k != 0) && (k <= words[i].length())) {
							// compute real clic offset in S
							for (int j = 0; j < i; j++)
								clicAt += words[j].length() + 1;
							clicAt += k;
						}
					}
					if (words[i].length() > 0) {
					// Words starting with a CJK ideograph inside a definition get the opaque
					// highlight background, unless a click falls on that very word.
					if ((words[i].codePointAt(0) >= 0x4E00) & (! Clic | (k==0) ) & underline) {
						gc.drawText(words[i], x + offset, y - fm.getLeading() - fm.getAscent(),
								SWT.DRAW_MNEMONIC);
					} else {
						gc.drawText(words[i], x + offset, y - fm.getLeading() - fm.getAscent(),
								SWT.DRAW_MNEMONIC | SWT.DRAW_TRANSPARENT);
					}}
					x = newx;
				}
				return clicAt;
			} else {
				gc.drawString(S, x + offset, y - fm.getLeading() - fm.getAscent(), true);
				x += gc.stringExtent(S).x;
			}
			return 0;
		}

		/**
		 * @param S
		 *            String containing hyphens
		 * @return return the number of characters that make up a word starting from the
		 *         beginning of the S
		 */
		// retourne le n° du premier caractère terminateur : hyphen, space, "[" ou caractère chinois
		int nextBreakChar(String S) {
			// Returns the length of the first piece that can be split off: up to a soft hyphen, a
			// space or a '-' (a match at index 0 is ignored), the space before a '[', or the first
			// CJK character. For "ab", soft hyphen, "cd ef" it returns 2; when the text starts
			// with a Chinese character it returns 0, so printIt takes one character at a time.
			S = S.trim();
			int Ihyphen = S.indexOf("\u00AD") > 0 ? S.indexOf("\u00AD") : S.length();
			int Ispace = S.indexOf(" ") > 0 ? S.indexOf(" ") : S.length();
			int Ihyph = S.indexOf("-") > 0 ? S.indexOf("-") : S.length();
			// One before the bracket, so the break falls on the space paintControl inserts ahead
			// of each '['.
			int Ibrack = S.indexOf("[") > 0 ? S.indexOf("[") - 1 : S.length();
			int i = Math.min(Ihyphen, Ispace);
			i = Math.min(i, Ibrack);
			i = Math.min(i, Ihyph);
			// check if chinese character:
			for (int k = 0; k < S.length(); k++) {
				if (S.codePointAt(k) >= 0x4E00) {
					i = Math.min(i, k);
					break;
				}
			}
			return i;
		}

		/**
		 * @param S
		 *            String which may contain soft hyphens
		 * @return S without soft hyphens (except on the last character) and without
		 *         zero-width spaces
		 */
		String strip(String S) {
			// A trailing soft hyphen is kept because it marks a possible line-end break; the ones
			// inside are dropped, so "ex", soft hyphen, "am", soft hyphen becomes "exam" plus the
			// trailing soft hyphen.
			if (!S.isEmpty()) {
				char last = S.charAt(S.length() - 1);
				S = S.substring(0, S.length() - 1).replaceAll("\u00AD", "") + last;
				S = S.replaceAll("\u200B", "");
			}
			return S;
		}

		/**
		 * Page layout
		 * 
		 * @param toPrint
		 *            String to be printed can contain hyphens
		 * @param justify
		 *            if true the line is justified
		 * @return Unprinted remainder of the string
		 */
		String printIt(String toPrint, boolean justify) {
			// Lays out one line: pieces are added until the text no longer fits the column, the
			// last one is taken back, the line is drawn, and the trimmed remainder is returned for
			// the caller's next line.
			String S = "";
			if (fini)
				return S;
			String to = hyphenator.hyphenate(toPrint);
			// These two rewrites remove break points that would leave a single letter alone at the
			// end or start of a line.
			to = to.replaceAll("\u00AD([^ ][ \\.,;!?])", "$1"); // no hyphen before a last letter followed by punctuation
			to = to.replaceAll("( [^ ])\u00AD", "$1"); // no hyphen after a first letter
			int index = 0;
			String previousS = "";
			String previousto = to;
			boolean fitsInSpace = true;
			// Stops after the first piece that overflows, or once the text runs out.
			while (fitsInSpace & (to != "")) { // fitsInSpace False > 1 word more than S contains
				int i = nextBreakChar(to);
				if (i == to.length())
					index = to.length(); // separator not found
				else
					index = i + 1; // included trailing space or hyphen in nextword
				previousS = S;
				previousto = to;
				S += to.substring(0, index);
				S = strip(S);
				// Width is checked on the text with soft hyphens already stripped, i.e. as it will
				// look on screen.
				fitsInSpace = (x + offset - base + gc.stringExtent(S.trim()).x < 220);
				if (index < to.length())
					to = to.substring(index, to.length()); // next word
				else
					to = "";
			}
			// update to, is the substring after the line break
			if (!fitsInSpace & (previousS != "")) // check next to be sure next word dont fit in current line
			{
				S = previousS; // word didn't fit on current line, take off
				to = previousto;
			}
			int k;
			// A line broken inside a word shows its remaining soft hyphen as a visible '-' and is
			// justified; the last line of a text is not.
			if (to != "") {
				S = S.replaceAll("\u00AD", "-");
				k = printJustified(S, justify);
			} else
				k = printJustified(S, false);
			// Each input is a suffix of the full text, so counting from its end lets paintControl
			// map the hover back into the whole string as length - clicPos - 1.
			if (k != 0) {
				clicPos = toPrint.length() - k;
			} else
				clicPos = -1;
			return strip(to.trim());
		}

		// Moves to the next baseline; when that line's descent would pass the canvas bottom, moves
		// to the top of the right column, or marks the page full if already there.
		void newLine() {
			y += fm.getHeight();
			if (y + fm.getDescent() > canvas.getBounds().height) {
				if (left) {
					base = 280;
					y = lineHeight();
					left = false;
				} else {
					fini = true;
				}
			}
			x = 0 + base; // start left margin
		}

		int lineHeight() {
			return fm.getHeight();
		}

		/**
		 * Affiche les entrées sur deux colonnes : chinois, pinyin puis définition
		 */
		@Override
		public void paintControl(PaintEvent ev) {
			// Runs for every repaint, including the 1x1 hover repaints from mouseMove, so each one
			// lays out the whole page; drawing is limited to the region asked for, but the hover,
			// click, paging and pop-up results are recomputed each time.
			String link = "";
			char linkChar = 0;
			canvas = (Canvas) ev.widget;
			gc = ev.gc;
			int e = FirstEntry;
			x = 0;
			y = 0;
			left = true;
			fini = false;
			selectFont(chineseFont);
			y = lineHeight();
			base = 0;
			for (e = FirstEntry; e < NbEntries && !fini; e++) {
				// When filtering is on, entries matching fltSt are skipped.
				if ((!filterOn) || (filterOn && !Entries[e].matches(fltSt))) { // filterOn var de classe
					String toPrint = rectify(Entries[e]);
					String Chinese, Pinyin;
					// Splits "中文 [zhōng wén] Chinese language" into the headword before the space
					// preceding '[', the bracketed pinyin, and the text after "] ". Entries
					// without such a bracket are drawn as definition only.
					if (toPrint.indexOf('[') > 1) {
						Chinese = toPrint.substring(0, toPrint.indexOf('[') - 1);
						Pinyin = toPrint.substring(toPrint.indexOf('['), toPrint.indexOf(']') + 1);
						toPrint = toPrint.substring(toPrint.indexOf(']') + 2, toPrint.length());
					} else {
						Chinese = "";
						Pinyin = "";
					}
					// The inserted spaces give nextBreakChar a break point before each bracket.
					toPrint = toPrint.replaceAll("\\[", " [");
					/* Chinese */
					selectFont(chineseFont);
					gc.setForeground(ChColor);
					hyphenate = false;
					x = 0 + base;
					offset = 0;
					String C = Chinese;
					underline = false;
					do {
						Chinese = printIt(Chinese, false); // return la partie non imprimée
						if (!Chinese.isEmpty())
							newLine();
						if (fini) {
							Chinese = "";
						}
						// Hovering a headword character records it for the pop-up; no click is
						// needed.
						if (clicPos != -1)
							linkChar = C.charAt(C.length() - clicPos - 1);
					} while (!Chinese.isEmpty());

					/* Pinyin */
					selectFont(pinyinFont);
					gc.setForeground(PyColor);
					// One space between the headword and the pinyin, and again before the
					// definition.
					x += gc.stringExtent(" ").x;
					hyphenate = true;
					while (!(Pinyin = printIt(Pinyin, false)).isEmpty()) {
						newLine();
						offset = 15;
						if (fini)
							Pinyin = "";
					}

					x += gc.stringExtent(" ").x;

					/* English */
					underline = true;
					Color highlight = new Color(display, new RGB(0, 255, 255));
					selectFont(englishFont);
					gc.setForeground(EnColor);
					gc.setBackground(highlight);
					String def = toPrint;
					// A definition that does not fit the rest of the current line starts on a new,
					// indented line.
					if (x - base + gc.stringExtent(toPrint).x > 220) {
						newLine();
						offset = 15;
					}
					clicPos = -1;
					do {
						toPrint = printIt(toPrint, true);
						if (!toPrint.isEmpty()) {
							newLine();
							offset = 15;
							if (fini)
								toPrint = "";
						}
						// A click turns the hovered position into a lookup; without a click it
						// only sets cursorPosition.
						if (clicPos != -1)
							if (Clic) {
								Clic = false;
								// Expands over the CJK run containing the click; in "see 中文 x",
								// clicking 文 stops start on the space at 3 and stop on the space
								// at 6, so the word is "中文".
								int start = def.length() - clicPos - 1; // word to look up
								int stop = start;
								// find beginning of word
								while ((start > 0) & (def.codePointAt(start) >= 0x4E00))
									start--;
								// find end of word
								while ((stop < def.length()) & (def.codePointAt(stop) >= 0x4E00))
									stop++;
								if (stop > start)
									link = def.substring(start + 1, stop);
							} else
								cursorPosition = def.length() - clicPos - 1;
					} while (!toPrint.isEmpty());
					highlight.dispose();
					// Adds the descent as extra gap between entries.
					y += fm.getDescent(); // < descent
					selectFont(chineseFont);
					newLine();
				}
			}
			// e has already advanced past the entry being drawn when the page filled, so LastEntry
			// points back at it and the next page starts with that entry again.
			if (fini)
				LastEntry = e - 1; // permet d'écarter le cas ou la dernière entrée n'a pas pu être imprimée.
			else
				LastEntry = e;
			// link to dictionary
			if (link != "") {
				// The search field's Selection listeners then run on the clicked word.
				textSearch.setText(link);
				textSearch.notifyListeners(SWT.Selection, null);
			}
			// pop-up
			if (linkChar != 0) {
				// Shows the hovered character's definitions; with no hover the pop-up is hidden.
				singleCharDef(linkChar);
				popupDef.setVisible(true);
			} else
				popupDef.setVisible(false);
		}
	};

	/**
	 * redraw only queues a paint, so resetting the hover point after it still applies before the
	 * new page is laid out and keeps a stale hover from opening a pop-up.
	 */
	void showEntries(boolean On, String S) {
		filterOn = On;
		fltSt = S;
		shell.setText("DICO page" + String.valueOf(PageNo));
		lcanvas.redraw();
		Xmouse = 0;
		Ymouse = 0;
	}

	/**
	 * Moves forward only when the last paint left entries undrawn, saving the current start so
	 * previousPage can return to it.
	 */
	public void nextPage() {
		if (LastEntry < NbEntries) {
			stackFirstEntry.push(FirstEntry);
			FirstEntry = LastEntry;
			PageNo++;
			showEntries(filterOn, fltSt);
		}
	}

	public void previousPage() {
		if (!stackFirstEntry.isEmpty()) {
			FirstEntry = stackFirstEntry.pop();
			PageNo--;
			showEntries(filterOn, fltSt);
		}
	}

	// met en forme une entrée : choix traditionnel/simplifié, pinyin avec tons accentués
	private String rectify(String S) {
		// Expects an entry that begins with two headword forms separated by a space.
		if (S == null)
			return S;
		// Keeps the first headword form and drops the second, then removes each "|variant" up to
		// the next delimiter.
		if (FanSelected) // Traditional
		{
			S = S.replaceFirst(" \\S* ", " ");
			// supprime la variante après '|' jusqu'au délimiteur suivant
			S = S.replaceAll("\\|.*?([\\[,;.? ])", "$1");
		} else {
			// Drops the first headword form and keeps the part after '|' in each "x|y" pair.
			S = S.replaceFirst("^[^ ]* ", "");
			S = S.replaceAll("([: ])[^: ]*?\\|", "$1"); // x|y -> y
		}
		// Joins the erhua suffix to the syllable before it: "hua4 r5" becomes "hua4r" and then
		// "huàr".
		S = S.replace(" r5", "r");
		S = S.replaceAll("a1", "ā");
		S = S.replaceAll("a2", "á");
		S = S.replaceAll("a3", "ǎ");
		S = S.replaceAll("a4", "à");
		S = S.replace("a5", "a");
		S = S.replaceAll("ai1", "āi");
		S = S.replaceAll("ai2", "ái");
		S = S.replaceAll("ai3", "ǎi");
		S = S.replaceAll("ai4", "ài");
		S = S.replaceAll("ai5", "ai");
		S = S.replaceAll("an1", "ān");
		S = S.replaceAll("an2", "án");
		S = S.replaceAll("an3", "ǎn");
		S = S.replaceAll("an4", "àn");
		S = S.replaceAll("an5", "an");
		S = S.replaceAll("ang1", "āng");
		S = S.replaceAll("ang2", "áng");
		S = S.replaceAll("ang3", "ǎng");
		S = S.replaceAll("ang4", "àng");
		S = S.replaceAll("ang5", "ang");
		S = S.replaceAll("e1", "ē");
		S = S.replaceAll("e2", "é");
		S = S.replaceAll("e3", "ě");
		S = S.replaceAll("e4", "è");
		S = S.replaceAll("e5", "e");
		S = S.replaceAll("ei1", "ēi");
		S = S.replaceAll("ei2", "éi");
		S = S.replaceAll("ei3", "ěi");
		S = S.replaceAll("ei4", "èi");
		S = S.replaceAll("ei5", "ei");
		S = S.replaceAll("eng1", "ēng");
		S = S.replaceAll("eng2", "éng");
		S = S.replaceAll("eng3", "ěng");
		S = S.replaceAll("eng4", "èng");
		S = S.replaceAll("eng5", "eng");
		S = S.replaceAll("en1", "ēn");
		S = S.replaceAll("en2", "én");
		S = S.replaceAll("en3", "ěn");
		S = S.replaceAll("en4", "èn");
		S = S.replaceAll("en5", "en");
		S = S.replaceAll("er1", "ēr");
		S = S.replaceAll("er2", "ér");
		S = S.replaceAll("er3", "ěr");
		S = S.replaceAll("er4", "èr");
		S = S.replaceAll("er5", "er");
		S = S.replaceAll("i1", "ī");
		S = S.replaceAll("i2", "í");
		S = S.replaceAll("i3", "ǐ");
		S = S.replaceAll("i4", "ì");
		S = S.replaceAll("i5", "i");
		S = S.replaceAll("in1", "īn");
		S = S.replaceAll("in2", "ín");
		S = S.replaceAll("in3", "ǐn");
		S = S.replaceAll("in4", "ìn");
		S = S.replaceAll("in5", "in");
		S = S.replaceAll("ing1", "īng");
		S = S.replaceAll("ing2", "íng");
		S = S.replaceAll("ing3", "ǐng");
		S = S.replaceAll("ing4", "ìng");
		S = S.replaceAll("ing5", "ing");
		S = S.replaceAll("un1", "ūn");
		S = S.replaceAll("un2", "ún");
		S = S.replaceAll("un3", "ǔn");
		S = S.replaceAll("un4", "ùn");
		S = S.replaceAll("un5", "un");
		S = S.replaceAll("u:1", "ǖ");
		S = S.replaceAll("u:2", "ǘ");
		S = S.replaceAll("u:3", "ǚ");
		S = S.replaceAll("u:4", "ǜ");
		S = S.replaceAll("u:5", "ü");
		S = S.replaceAll("u:n1", "ǖn");
		S = S.replaceAll("u:n2", "ǘn");
		S = S.replaceAll("u:n3", "ǚn");
		S = S.replaceAll("u:n4", "ǜn");
		S = S.replaceAll("u:n5", "ün");
		S = S.replaceAll("u:", "ü"); // cas ou n'est pas suivi d'un chiffre
		S = S.replaceAll("ao1", "āo");
		S = S.replaceAll("ao2", "áo");
		S = S.replaceAll("ao3", "ǎo");
		S = S.replaceAll("ao4", "ào");
		S = S.replaceAll("ao5", "ao");
		// The "ou" rules must run before the plain "u" ones, or "ou1" would become "oū" instead of
		// "ōu".
		S = S.replaceAll("ou1", "ōu");
		S = S.replaceAll("ou2", "óu");
		S = S.replaceAll("ou3", "ǒu");
		S = S.replaceAll("ou4", "òu");
		S = S.replaceAll("ou5", "ou");
		S = S.replaceAll("u1", "ū");
		S = S.replaceAll("u2", "ú");
		S = S.replaceAll("u3", "ǔ");
		S = S.replaceAll("u4", "ù");
		S = S.replaceAll("u5", "u");
		S = S.replaceAll("ong1", "ōng");
		S = S.replaceAll("ong2", "óng");
		S = S.replaceAll("ong3", "ǒng");
		S = S.replaceAll("ong4", "òng");
		S = S.replaceAll("ong5", "ong");
		S = S.replaceAll("uo1", "uō");
		S = S.replaceAll("uo2", "uó");
		S = S.replaceAll("uo3", "uǒ");
		S = S.replaceAll("uo4", "uò");
		S = S.replaceAll("uo5", "uo");
		// majuscules
		S = S.replaceAll("A1", "Ā");
		S = S.replaceAll("A2", "Á");
		S = S.replaceAll("A3", "Ǎ");
		S = S.replaceAll("A4", "À");
		S = S.replace("A5", "A");
		S = S.replaceAll("Ao1", "Āo");
		S = S.replaceAll("Ao2", "Áo");
		S = S.replaceAll("Ao3", "Ǎo");
		S = S.replaceAll("Ao4", "Ào");
		S = S.replace("Ao5", "Ao");
		S = S.replaceAll("Ai1", "Āi");
		S = S.replaceAll("Ai2", "Ái");
		S = S.replaceAll("Ai3", "Ǎi");
		S = S.replaceAll("Ai4", "Ài");
		S = S.replaceAll("Ai5", "Ai");
		S = S.replaceAll("An1", "Ān");
		S = S.replaceAll("An2", "Án");
		S = S.replaceAll("An3", "Ǎn");
		S = S.replaceAll("An4", "Àn");
		S = S.replaceAll("An5", "An");
		S = S.replaceAll("Ang1", "Āng");
		S = S.replaceAll("Ang2", "Áng");
		S = S.replaceAll("Ang3", "Ǎng");
		S = S.replaceAll("Ang4", "Àng");
		S = S.replaceAll("Ang5", "Ang");
		S = S.replaceAll("O1", "Ō");
		S = S.replaceAll("O2", "Ó");
		S = S.replaceAll("O3", "Ǒ");
		S = S.replaceAll("O4", "Ò");
		S = S.replaceAll("O5", "O");
		S = S.replaceAll("E1", "Ē");
		S = S.replaceAll("E2", "É");
		S = S.replaceAll("E3", "Ě");
		S = S.replaceAll("E4", "È");
		S = S.replaceAll("E5", "E");
		S = S.replaceAll("Ei1", "Ēi");
		S = S.replaceAll("Ei2", "Éi");
		S = S.replaceAll("Ei3", "Ěi");
		S = S.replaceAll("Ei4", "Èi");
		S = S.replaceAll("Ei5", "Ei");
		S = S.replaceAll("Eng1", "Ēng");
		S = S.replaceAll("Eng2", "Éng");
		S = S.replaceAll("Eng3", "Ěng");
		S = S.replaceAll("Eng4", "Èng");
		S = S.replaceAll("Eng5", "Eng");
		S = S.replaceAll("En1", "Ēn");
		S = S.replaceAll("En2", "Én");
		S = S.replaceAll("En3", "Ěn");
		S = S.replaceAll("En4", "Èn");
		S = S.replaceAll("En5", "En");
		S = S.replaceAll("Er1", "Ēr");
		S = S.replaceAll("Er2", "Ér");
		S = S.replaceAll("Er3", "Ěr");
		S = S.replaceAll("Er4", "Èr");
		S = S.replaceAll("Er5", "Er");
		S = S.replaceAll("o1", "ō");
		S = S.replaceAll("o2", "ó");
		S = S.replaceAll("o3", "ǒ");
		S = S.replaceAll("o4", "ò");
		S = S.replaceAll("o5", "o");
		// Runs after every "u:" rule; otherwise "u:3" would become "u: 3" and lose its tone.
		S = S.replaceAll(":([^ ])", ": $1"); // put space after ":"
		S = S.replaceAll(",([^ ])", ", $1"); // put space after ","
		return S;
	}

	// ================== gestion souris
	MouseListener mouseListener = new MouseListener() {
		// A double click minimizes the window and ends any drag in progress.
		@Override
		public void mouseDoubleClick(MouseEvent e) {
			// Minimize
			shell.setMinimized(true);
			MouseDown = false;
		}

		// Only the left button starts a press or drag.
		@Override
		public void mouseDown(MouseEvent e) {
			if (e.button == 1) {
				MouseDown = true;
				Xdown = e.x;
				Ydown = e.y;
				Xup = e.x;
				Yup = e.y;
				Xmouse = e.x;
				Ymouse = e.y;
				lcanvas.redraw();
				// Set after redraw because the paint runs later, so that paint sees the click.
				Clic = true;
			}
		}

		@Override
		public void mouseUp(MouseEvent e) {
			MouseDown = false;
		}
	};

	MouseMoveListener mouseMoveListener = new MouseMoveListener() {
		@Override
		public void mouseMove(MouseEvent e) {
			if (MouseDown) {
				Xup = e.x;
				Yup = e.y;
				Clic = false;
				lcanvas.redraw();
			} else {
				Xmouse = e.x;
				Ymouse = e.y;
				Clic = false;
				// Hover repaints only the single pixel at the column margin; that still runs
				// paintControl, which recomputes the hover lookup for the pop-up.
				lcanvas.redraw(base, Ymouse, 1, 1, false);
			}
		}
	};

	// ============= pop-up

	static char oldC = 0;

	/**
	 * Returns at once when the character is the same as last time, so paintControl's
	 * setVisible(true) shows the existing text again without a new search.
	 */
	void singleCharDef(char C) {
		if (C == oldC)
			return;
		else
			oldC = C;
		popupDef.setVisible(false);
		String S = String.valueOf(C); // look up
		// Searches again unless the cached first result already has C as both its first and third
		// characters.
		if ((search.NbEntries <= 0) || (search.Entries[0].charAt(0) != C) || (search.Entries[0].charAt(2) != C)) {
			search.search(S, Dict, DictSize, variants, variantSize, true);
		}
		// transform to entry
		popupDef.setText("");
		// Joins the rectified results, one per line.
		for (int e = 0; e < search.NbEntries; e++) {
			popupDef.setText(popupDef.getText() + rectify(search.Entries[e]));
			if (e < search.NbEntries - 1)
				popupDef.setText(popupDef.getText() + Text.DELIMITER);
		}
		// adjust size
		int xSize = 200;
		int Xpos, Ypos;
		// Starts 200 px wide, centred on the mouse and 20 px below it, clamped to the 520-pixel
		// width; it moves above the mouse when it would pass 380, and widens by 1 px until its top
		// is at 0 or lower. At mouse x 500 the left edge goes from 400 to 320.
		do {
			int ywidth = popupDef.computeSize(xSize, SWT.DEFAULT).y;
			popupDef.setSize(xSize, ywidth);
			Xpos = Xmouse - xSize / 2;
			Ypos = Ymouse + 20;
			if (Xpos + xSize > 520)
				Xpos = 520 - xSize;
			if (Xpos < 0)
				Xpos = 0;
			if (Ypos + popupDef.getSize().y > 380)
				Ypos = Ymouse - 20 - popupDef.getSize().y;
			xSize += 1;
		} while (Ypos < 0);
		popupDef.setLocation(Xpos, Ypos);
		popupDef.setVisible(true);
	}

	/**
	 * Releases the three fonts and three colours this class holds.
	 */
	public void dispose() {
		chineseFont.dispose();
		pinyinFont.dispose();
		englishFont.dispose();
		ChColor.dispose();
		PyColor.dispose();
		EnColor.dispose();
	}
}
