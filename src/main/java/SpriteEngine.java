import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

import cylalio.mobile.TileRenderer;

/**
 * The game's animation engine: loads the animation file, plays sprites and draws their parts
 * through the host's callbacks.
 * <p>
 * The file is UTF-8 text, one record a line; a line starting with '#' is a comment and blank lines
 * are skipped. Words are separated by spaces. A number is decimal, or hexadecimal after "0x"; a
 * colour "#RRGGBB" takes two slots of a part (high and low 16 bits).
 *
 * <pre>
 * image ID PATH                  an image of the jar
 * text TABLE ITEM WORDS...       texts[TABLE][ITEM], the rest of the line (may be empty)
 * anim ID                        starts an animation
 * set ID                         starts a set of the current animation
 * frame TICKS                    starts a frame of the current set, shown for TICKS draws
 * </pre>
 *
 * The parts of the current frame follow, each a short[] of its kind and then its numbers in the
 * order written:
 *
 * <pre>
 * cell X Y W H IMAGE SRCX SRCY [FLIP]   kind 0: a W x H cell of an image (flip 0x2000, 0x4000)
 * string X Y TABLE ITEM STYLE FONT #COLOR #COLOR2 ANCHOR                      kind 1: texts[TABLE][ITEM]
 * field X Y W H TABLE ITEM STYLE FONT #COLOR #COLOR2 ANCHOR TYPE              kind 2: host.drawLayer
 * slot X Y SLOT INDEX            kind 3: host.drawTileRow
 * key X Y KEYID                  kind 4: host.drawFrame
 * box X Y W H                    kind 17: not drawn; a hit box or a marker
 * </pre>
 *
 * A sprite is a short[]: [1] x, [2] y, [3] animation, [4] set, [5] mode, [6] frame in the set, [7]
 * global frame id (-1 when none), [8] draws of the frame so far, [9] first frame, [10] last frame,
 * [11] rounds left (0 for ever), [12] 1 once the play has ended, [13] the set's first global frame;
 * from [16] on the slots are the game's.
 */
public final class SpriteEngine
{
	private static final int PART_CELL = 0, PART_STRING = 1, PART_FIELD = 2, PART_SLOT = 3, PART_KEY = 4, PART_BOX = 17;

	private static final String[] PART_NAMES = { "cell", "string", "field", "slot", "key" };

	// every part, frames back to back
	public short[][] parts;

	// index in parts of each frame's first part; one more entry closes the last frame
	public int[] frameStarts;

	// the text tables
	public String[][] texts;

	// draws each frame is shown for
	private short[] ticks;

	// per animation, per set: { first global frame, frame count }
	private short[][][] sets;

	private Image[] images;

	private TileRenderer host;

	private int clipX, clipY, clipW = 176, clipH = 208;

	public SpriteEngine(TileRenderer host)
	{
		this.host = host;
	}

	/**
	 * Loads the file; a missing image is left null.
	 */
	public void load(String path)
	{
		String text;
		try
		{
			InputStream in = getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			text = new String(out.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			throw new RuntimeException("cannot read " + path);
		}

		Vector imageList = new Vector(), textList = new Vector(), setList = new Vector(), partList = new Vector(), frameList = new Vector(), tickList = new Vector();
		int anim = -1, maxAnim = -1, maxTable = -1;
		short[] current = null;
		for (int start = 0, end; start < text.length(); start = end + 1)
		{
			end = text.indexOf('\n', start);
			if (end == -1)
				end = text.length();
			String line = text.substring(start, end).trim();
			if (line.length() == 0 || line.charAt(0) == '#')
				continue;

			String[] w = words(line);
			if (w[0].equals("image"))
				imageList.addElement(new Object[] { new Integer(number(w[1])), w[2] });
			else if (w[0].equals("text"))
			{
				// the text is the rest of the line after the item number
				int at = 0;
				for (int i = 0; i < 3; i++)
					at = line.indexOf(w[i], at) + w[i].length();
				textList.addElement(new Object[] { new int[] { number(w[1]), number(w[2]) }, line.substring(at).trim() });
				maxTable = Math.max(maxTable, number(w[1]));
			}
			else if (w[0].equals("anim"))
			{
				anim = number(w[1]);
				maxAnim = Math.max(maxAnim, anim);
			}
			else if (w[0].equals("set"))
			{
				current = new short[] { (short) anim, (short) number(w[1]), (short) frameList.size(), 0 };
				setList.addElement(current);
			}
			else if (w[0].equals("frame"))
			{
				current[3]++;
				frameList.addElement(new Integer(partList.size()));
				tickList.addElement(new Integer(number(w[1])));
			}
			else
				partList.addElement(part(w));
		}

		images = new Image[imageList.size()];
		for (int i = 0; i < imageList.size(); i++)
		{
			Object[] entry = (Object[]) imageList.elementAt(i);
			try
			{
				images[((Integer) entry[0]).intValue()] = Image.createImage((String) entry[1]);
			}
			catch (Exception e)
			{
			}
		}

		texts = new String[maxTable + 1][0];
		for (int i = 0; i < textList.size(); i++)
		{
			Object[] entry = (Object[]) textList.elementAt(i);
			int[] at = (int[]) entry[0];
			if (texts[at[0]].length <= at[1])
			{
				String[] grown = new String[at[1] + 1];
				System.arraycopy(texts[at[0]], 0, grown, 0, texts[at[0]].length);
				texts[at[0]] = grown;
			}
			texts[at[0]][at[1]] = (String) entry[1];
		}

		sets = new short[maxAnim + 1][0][];
		for (int i = 0; i < setList.size(); i++)
		{
			short[] entry = (short[]) setList.elementAt(i);
			if (sets[entry[0]].length <= entry[1])
			{
				short[][] grown = new short[entry[1] + 1][];
				System.arraycopy(sets[entry[0]], 0, grown, 0, sets[entry[0]].length);
				sets[entry[0]] = grown;
			}
			sets[entry[0]][entry[1]] = new short[] { entry[2], entry[3] };
		}

		parts = new short[partList.size()][];
		partList.copyInto(parts);
		frameStarts = new int[frameList.size() + 1];
		ticks = new short[frameList.size()];
		for (int i = 0; i < ticks.length; i++)
		{
			frameStarts[i] = ((Integer) frameList.elementAt(i)).intValue();
			ticks[i] = (short) ((Integer) tickList.elementAt(i)).intValue();
		}
		frameStarts[ticks.length] = parts.length;
	}

	private static String[] words(String line)
	{
		Vector list = new Vector();
		for (int start = 0, end; start < line.length(); start = end + 1)
		{
			end = line.indexOf(' ', start);
			if (end == -1)
				end = line.length();
			if (end > start)
				list.addElement(line.substring(start, end));
		}
		String[] result = new String[list.size()];
		list.copyInto(result);
		return result;
	}

	private static int number(String word)
	{
		if (word.startsWith("0x"))
			return Integer.parseInt(word.substring(2), 16);
		return Integer.parseInt(word);
	}

	private static short[] part(String[] w)
	{
		short[] values = new short[2 * w.length];
		int n = 0;
		values[n++] = (short) (w[0].equals("box") ? PART_BOX : -1);
		for (int i = 0; i < PART_NAMES.length; i++)
			if (PART_NAMES[i].equals(w[0]))
				values[0] = (short) i;
		if (values[0] == -1)
			throw new RuntimeException("unknown record " + w[0]);

		for (int i = 1; i < w.length; i++)
		{
			if (w[i].charAt(0) == '#')
			{
				int color = Integer.parseInt(w[i].substring(1), 16);
				values[n++] = (short) (color >> 16);
				values[n++] = (short) color;
			}
			else
				values[n++] = (short) number(w[i]);
		}

		short[] result = new short[n];
		System.arraycopy(values, 0, result, 0, n);
		return result;
	}

	private static int color(short[] part, int at)
	{
		return (part[at] << 16) | (part[at + 1] & 0xFFFF);
	}

	private short[] set(int anim, int set)
	{
		if (anim < sets.length && set < sets[anim].length)
			return sets[anim][set];
		return null;
	}

	public short[] getPart(int anim, int set, int frame, int part)
	{
		return parts[frameStarts[set(anim, set)[0] + frame] + part];
	}

	public int getField(short[] part, int field)
	{
		return part[field];
	}

	public short[] createSprite(int x, int y, int anim, int set, int mode, int first, int last, int repeat)
	{
		return createSprite(x, y, anim, set, mode, first, last, repeat, 0);
	}

	public short[] createSprite(int x, int y, int anim, int set, int mode, int first, int last, int repeat, int extra)
	{
		short[] sprite = new short[16 + extra];
		sprite[1] = (short) x;
		sprite[2] = (short) y;
		sprite[3] = (short) anim;
		play(sprite, set, mode, first, last, repeat);
		return sprite;
	}

	/**
	 * Modes: 0 holds the first frame, 1 plays first..last once, -1 plays last..first once, 2 loops
	 * (ending after repeat rounds when repeat is above 0). last -1 is the set's last frame. A set
	 * with no frames leaves [7] at -1 and counts as ended.
	 */
	public void play(short[] sprite, int set, int mode, int first, int last, int repeat)
	{
		short[] frames = set(sprite[3], set);
		int count = frames == null ? 0 : frames[1];
		if (last < 0 || last >= count)
			last = count - 1;

		sprite[4] = (short) set;
		sprite[5] = (short) mode;
		sprite[6] = (short) (mode == -1 ? last : first);
		sprite[8] = 0;
		sprite[9] = (short) first;
		sprite[10] = (short) last;
		sprite[11] = (short) repeat;
		sprite[12] = (short) (count == 0 ? 1 : 0);
		sprite[13] = (short) (count == 0 ? -1 : frames[0]);
		sprite[7] = (short) (count == 0 ? -1 : sprite[13] + sprite[6]);
	}

	/**
	 * True when the sprite is not playing: mode 0, or its play has ended.
	 */
	public static boolean isStopped(short[] sprite)
	{
		return sprite[5] == 0 || sprite[12] != 0;
	}

	private void advance(short[] sprite, int count)
	{
		for (; count > 0 && !isStopped(sprite); count--)
		{
			if (++sprite[8] < ticks[sprite[7]])
				continue;

			sprite[8] = 0;
			if (sprite[5] == -1)
			{
				if (sprite[6] > sprite[9])
					sprite[6]--;
				else
					sprite[12] = 1;
			}
			else if (sprite[6] < sprite[10])
				sprite[6]++;
			else if (sprite[5] == 1 || sprite[11] > 0 && --sprite[11] == 0)
				sprite[12] = 1;
			else
				sprite[6] = sprite[9];

			sprite[7] = (short) (sprite[13] + sprite[6]);
		}
	}

	public void drawSprite(Graphics g, short[] sprite)
	{
		drawSprite(g, sprite, 0, 0, true, false);
	}

	public void drawSprite(Graphics g, short[] sprite, int dx, int dy)
	{
		drawSprite(g, sprite, dx, dy, true, false);
	}

	public void drawSprite(Graphics g, short[] sprite, int dx, int dy, boolean visible, boolean hold)
	{
		if (visible)
			draw(g, sprite, sprite[1] + dx, sprite[2] + dy, 0, 0);
		if (!hold)
			advance(sprite, 1);
	}

	/**
	 * Text fields get their size less the margins. With g null only the text-field callbacks run.
	 */
	public void drawSprite(Graphics g, short[] sprite, int dx, int dy, int marginX, int marginY, int ticks)
	{
		draw(g, sprite, sprite[1] + dx, sprite[2] + dy, marginX, marginY);
		advance(sprite, ticks);
	}

	private void draw(Graphics g, short[] sprite, int x, int y, int marginX, int marginY)
	{
		if (sprite[7] == -1)
			return;

		for (int i = frameStarts[sprite[7]]; i < frameStarts[sprite[7] + 1]; i++)
		{
			short[] p = parts[i];
			if (g != null)
				g.setClip(clipX, clipY, clipW, clipH);

			if (p[0] == PART_FIELD)
				host.drawLayer(g, p[5], sprite, p[6], x, y, p[1], p[2], p[3] - marginX, p[4] - marginY, p[7], p[8], color(p, 9), color(p, 11), p[13], p[14]);
			else if (g == null)
				continue;
			else if (p[0] == PART_CELL)
				host.drawImageCell(g, images[p[5]], x + p[1], y + p[2], p[6], p[7], p[3], p[4], p.length > 8 ? p[8] : 0);
			else if (p[0] == PART_STRING)
				drawText(g, texts[p[3]][p[4]], x + p[1], y + p[2], p[5], p[6], color(p, 7), color(p, 9), p[11]);
			else if (p[0] == PART_SLOT)
				host.drawTileRow(g, sprite, x, y, p[1], p[2], p[3], p[4]);
			else if (p[0] == PART_KEY)
				host.drawFrame(g, x, y, p[1], p[2], -1, p[3]);
		}
	}

	public void setClip(int x, int y, int w, int h)
	{
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}

	/**
	 * style 0 plain, 1 outlined in color2; font is a Font style in the current face and size.
	 * VCENTER centres the text's height on y.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int style, int font, int color, int color2, int anchor)
	{
		if (s == null)
			return;

		Font old = g.getFont();
		Font f = Font.getFont(old.getFace(), font, old.getSize());
		g.setFont(f);
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= f.getHeight() / 2;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
			anchor |= Graphics.TOP;
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0)
			anchor |= Graphics.LEFT;

		if (style == 1)
		{
			g.setColor(color2);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
		g.setFont(old);
	}

	/**
	 * lines[from..from+count), one under another a font height apart.
	 */
	public void drawLines(Graphics g, String[] lines, int x, int y, int from, int count, int style, int font, int color, int color2, int anchor)
	{
		int height = Font.getFont(g.getFont().getFace(), font, g.getFont().getSize()).getHeight();
		for (int i = from; i < from + count && i < lines.length; i++)
			drawText(g, lines[i], x, y + (i - from) * height, style, font, color, color2, anchor);
	}

	/**
	 * The lines in count equal rows of the box, each placed in its row by anchor.
	 */
	public void drawLines(Graphics g, String[] lines, int x, int y, int w, int h, int from, int count, int style, int font, int color, int color2, int anchor)
	{
		int row = h / count;
		if ((anchor & Graphics.HCENTER) != 0)
			x += w / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x += w;
		if ((anchor & Graphics.VCENTER) != 0)
			y += row / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y += row;

		for (int i = from; i < from + count && i < lines.length; i++)
			drawText(g, lines[i], x, y + (i - from) * row, style, font, color, color2, anchor);
	}

	/**
	 * Plays an MMAPI tone sequence; null plays nothing.
	 */
	public void playTones(byte[] tones)
	{
		if (tones == null)
			return;
		try
		{
			Player player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
			player.realize();
			((ToneControl) player.getControl("ToneControl")).setSequence(tones);
			player.start();
		}
		catch (Exception e)
		{
		}
	}
}
