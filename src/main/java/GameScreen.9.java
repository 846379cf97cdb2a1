import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas
		implements PlayerListener, Runnable, CommandListener {

	public GameMIDlet midlet;
	public int mode;

	boolean compact;

	public static int bestRank;

	public int mode2;

	public static int[] colorTable;

	static Font font;

	int canvasWidth, canvasHeight;

	static int[] frameTable;

	long creditsTimer;

	static int bgColor;

	static int[] drawList;

	static int lineHeight;

	int clipX, clipY, clipW, clipH;

	Vector lines;

	int dataOffsetF;


	private void showMessage(int intro, int data) {

		String text = getLabelText(data);
		getLabelText(intro);

		// this text gets the application version and build date inserted after its first colon
		if (data == 42) {
			int versionIndex = text.indexOf(":") + 2;
			text = text.substring(0, versionIndex) + ((MIDlet) midlet).getAppProperty("MIDlet-Version")
					+ "\n(2006/03/14 12:30h)" + text.substring(versionIndex);
		}

		releaseObjectList(drawList, 0, false);

		if (compact) {
			final int modelIndex = addSimpleObject(drawList, 0, 0);
			// The upper half of frame 465's packed value is used as its height, so copies of it
			// are tiled down the whole canvas.
			for (int i = 0; i < canvasHeight; i += frameTable[465] >> 16) {
				addLinkedObject(drawList, 0, i, modelIndex, 461, 917761, 1);
			}

		} else {

			addSimpleItem(drawList, 0, 0, 0, canvasWidth, canvasHeight, 0, 1);
			addTypedObject(drawList, bgColor, 917761, 1);

		}

		int t = canvasHeight - (frameTable[215] >> 16);
		addLinkedObject(drawList, 0, t, 0, 211, 917761, 1);


		t = addTypedObject(drawList, 121, 917762, 33);
		int tt = drawList[t + 11];
		addTextItem(drawList, canvasWidth >>  1, (tt - lineHeight) >> 1, 0, intro, 0, 17, 1);

		// split the text into lines that fit the text area
		lines.removeAllElements();

		clipW = canvasWidth - 16;
		clipH = canvasHeight - tt - 4;
		clipH -= (frameTable[215] >> 16);
		int leftBorder = 0;
		clipY = tt + 2 - leftBorder;
		clipX = 8;

		// Widest pixel width a line may reach before it is broken; the text starts two pixels
		// inside the clip rectangle.
		final int maxLine = clipW - 2 - leftBorder;

		int startLine = 0;
		int lastWhiteSpace = 0;
		char[] temp = new char[text.length()];
		text.getChars(0, temp.length, temp, 0);

		for (int i = 0; i < temp.length; ++i) {

			final int testLine = font.substringWidth(text, startLine, i - startLine + 1);

			// a space followed by punctuation does not count as a break point
			if (temp[i] == '\n' ||
							(temp[i] == ' ' && (i == temp.length - 1 || !(temp[i + 1] == '.' || temp[i + 1] == '!' || temp[i + 1] == '?' || temp[i + 1] == ':' || temp[i + 1] == ';' || temp[i + 1] == '/')))) {
				// At a break point, an overflowing line is cut just before the current character,
				// so the overflowing word stays on the same line.
				if (testLine > maxLine) {
					lines.addElement(text.substring(startLine, i));
					startLine = i + 1;
				} else {
					if (temp[i] == '\n') {
						final String aux = text.substring(startLine, i).replace('\n', ' ');
						lines.addElement(aux);
						startLine = i + 1;
					} else {
						lastWhiteSpace = i;
					}
				}

			} else {

				// A line that overflows with no break point since startLine is cut at the last
				// accepted space, so that space is dropped and the next line starts after it.
				if (testLine > maxLine) {
					lines.addElement(text.substring(startLine, lastWhiteSpace));
					startLine = lastWhiteSpace + 1;
				}
			}
		}

		// Whatever follows the last break becomes the final line, unless the text ended on a
		// break.
		if (startLine < temp.length) {
			lines.addElement(text.substring(startLine));
		}

		// Scroll range in pixels: each line takes lineHeight plus two, and text that fits the clip
		// height gives zero, so no scrolling.
		dataOffsetF = lines.size() * (lineHeight + 2) - clipH;
		if (dataOffsetF < 0) {
			dataOffsetF = 0;
		}

		creditsTimer = 0;

		resetFrameTime();
	}


}
