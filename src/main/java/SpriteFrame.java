/*
 * Parses one frame's data from GameCanvas.resourceBuffer at GameCanvas.offsets[i] into cell
 * records and grouped segments, then draws a chosen cell by clipping to its rectangle and shifting
 * the whole image so that cell's strip shows. Each 6-byte cell record ends with the cell's x start
 * inside the image, which is the sum of the widths of all earlier cells. A static pool built by
 * initRange covers an inclusive index range, and preload and getFrame take absolute indices mapped
 * into it. initRange must run before either is called.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame {

	// Offsets within a 6-byte cell record
	private static final int CELL_WIDTH = 0;
	private static final int CELL_HEIGHT = 1;
	private static final int CELL_XPOS = 2;
	private static final int CELL_YPOS = 3;
	/**
	 * These bytes are filled in by load rather than read, as a running total that drawing uses as
	 * the image x offset.
	 */
	private static final int CELL_SEGMENT_OFFSET_HI = 4;
	private static final int CELL_SEGMENT_OFFSET_LO = 5;

	private static final int MINIMUM_X_OFFSET = 4;
	private static final int LCD_WIDTH = 120;
	private static final int LCD_HEIGHT = 128;

	public static int firstIndex;
	public static int count;
	public static SpriteFrame[] instances;

	public Image image;
	public byte[] cells;
	public byte[] segments;
	public short[] groups;

	public int frameIndex;

	public SpriteFrame()
	{
		cells = null;
		image = null;
		frameIndex = -1;
	}

	/**
	 * Reads a little-endian segment count, then 4-byte cells; for widths 10, 12 and 8, the stored
	 * starts are 0, 10 and 22.
	 */
	public boolean load(int i)
	{
		frameIndex = i;

		int j = 0;
		int pos = GameCanvas.offsets[frameIndex];

		short totalWidth = 0;

		byte[] buffer = GameCanvas.resourceBuffer;

		short nbSegments = (short)((buffer[pos] & 0xff) + (buffer[pos + 1] & 0xff) * 256);
		pos += 2;

		cells = new byte[nbSegments * 6];

		for (short j1 = 0; j1 < nbSegments * 6; j1 += 6)
		{
			cells[j1] = (byte)(buffer[pos++] & 0xff);
			cells[j1 + 1] = (byte)(buffer[pos++] & 0xff);
			cells[j1 + 2] = buffer[pos++];
			cells[j1 + 3] = buffer[pos++];
			cells[j1 + 4] = (byte)((totalWidth & 0xff00) >> 8);
			cells[j1 + 5] = (byte)(totalWidth & 0xff);
			totalWidth += (short)cells[j1];
		}

		// One byte gives the group count and the next gives the total segment count, which sizes
		// segments at four bytes per entry.
		short nbGroups = (short)(buffer[pos++] & 0xff);
		groups = new short[nbGroups * 2];
		
		short nbPixels = (short)(buffer[pos++] & 0xff);
		segments = new byte[nbPixels * 4];

		short k = 0;

		while (j < nbGroups)
		{
			groups[j * 2] = (short)(buffer[pos++] & 0xff);
			// Each group is stored as a pair: its segment count, then the index of its first entry
			// in segments.
			groups[j * 2 + 1] = k;
			
			short n = 0;
			while (n < groups[(j * 2)])
			{
				// Source records are 5 bytes; the byte at pos + 1 is skipped.
				segments[(k * 4)] = (byte)(buffer[pos] & 0xff);
				segments[(k * 4) + 1] = (byte)(buffer[pos + 2] & 0xff);
				segments[(k * 4) + 2] = (byte)(buffer[pos + 3] & 0xff);
				segments[(k * 4) + 3] = (byte)(buffer[pos + 4] & 0xff);
				pos += 5;
				
				// Rounds up a division by 6, so 13 becomes (13 + 5) / 6 = 3.
				segments[(k * 4) + 1] = (byte)((((segments[(k * 4) + 1] & 0xff) + 5) / 6));

				n++; k++;
			}
			j++;
		}

		System.gc();
		
		// Frame 0 keeps no image; it loads /0 to /3 into Player2.frames and returns false if
		// any load throws.
		if (frameIndex != 0)
		{
			image = GameCanvas.loadImage(frameIndex);
		}
		else
		{
			try
			{
				for (int l = 0; l < 4; l++)
					Player2.frames[l] = Image.createImage("/" + l);
			}
			catch (Exception exception)
			{
				return false;
			}
		}
		return true;
	}

	public void drawAt(Graphics g, int index, int xpos, int ypos, int flags) {
		if((flags & 1) != 0) {
			this.drawFlipped(g, index, xpos, ypos);
		} else {
			this.drawPlain(g, index, xpos, ypos);
		}
	}

	public void drawPlain(Graphics g, int index, int xpos, int ypos)
	{
		int x = xpos - cells[(index + CELL_XPOS)];
		int y = ypos - cells[(index + CELL_YPOS)];
		// Rebuilds the cell's x start inside the image from its two stored bytes.
		int segmentOffset = (cells[(index + CELL_SEGMENT_OFFSET_HI)] << 8 & 0xff00) | (cells[(index + CELL_SEGMENT_OFFSET_LO)] & 0xff);
		
		g.setClip(0, 1, LCD_WIDTH, LCD_HEIGHT);

		// If the clip's left edge would go below zero, it starts at 0 and its width shrinks by the
		// overhang; for x = 2, width becomes width - 2.
		if (x - MINIMUM_X_OFFSET >= 0)
		{
			g.clipRect(x - MINIMUM_X_OFFSET,
					1 + y,
					cells[(index + CELL_WIDTH)],
					cells[(index + CELL_HEIGHT)]);
		}
		else
		{
			g.clipRect(0,
					1 + y,
					cells[(index + CELL_WIDTH)] + x - MINIMUM_X_OFFSET,
					cells[(index + CELL_HEIGHT)]);
		}

		g.drawImage(image,
				x - segmentOffset - MINIMUM_X_OFFSET,
				1 + y,
				0);		
	}

	public void drawFlipped(Graphics g, int index, int xpos, int ypos)
	{
		// Measures x from the cell's right edge, so the anchor point mirrors.
		int x = xpos - (cells[(index + CELL_WIDTH)] - cells[(index + CELL_XPOS)]);
		int y = ypos - cells[(index + CELL_YPOS)];
		int segmentOffset = (cells[(index + CELL_SEGMENT_OFFSET_HI)] << 8 & 0xff00) | (cells[(index + CELL_SEGMENT_OFFSET_LO)] & 0xff);

		g.setClip(0, 1, LCD_WIDTH, LCD_HEIGHT);

		if (x - MINIMUM_X_OFFSET >= 0)
		{
			g.clipRect(x - MINIMUM_X_OFFSET,
					1 + y,
					cells[(index + CELL_WIDTH)],
					cells[(index + CELL_HEIGHT)]);
		}
		else
		{
			g.clipRect(0,
					1 + y,
					cells[(index + CELL_WIDTH)] + x - MINIMUM_X_OFFSET,
					cells[(index + CELL_HEIGHT)]);
		}

		// Drawing half the image height higher makes the clip expose rows from the middle down, so
		// the lower half of the image supplies flipped cells.
		g.drawImage(image,
				x - segmentOffset - MINIMUM_X_OFFSET,
				1 + y - image.getHeight() / 2,
				0);		
	}

	public static void initRange(int min, int max)
	{
		firstIndex = min;
		// The range is inclusive: initRange(5, 9) makes 5 instances.
		count = max - min + 1;
		instances = new SpriteFrame[count];
		for (int i = 0; i < count; i++)
			instances[i] = new SpriteFrame();
		System.gc();
	}

	public static void preload(int i)
	{
		instances[i - firstIndex].load(i);
	}

	public static SpriteFrame getFrame(int index)
	{
		index -= firstIndex;
		// Indices outside the range give null; with firstIndex 5 and count 5, getFrame(12) maps to
		// 7 and returns null.
		if (index < 0 || index >= count) index = -1;
		else if (instances[index] == null) preload(index + firstIndex);
		return (index == -1) ? null : instances[index];
	}

}
