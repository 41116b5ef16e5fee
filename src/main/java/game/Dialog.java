package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog {
	public int contentY;
	public int gap;
	public int textX;
	public int textY;
	public int textWidth;
	public int textHeight;
	public int hintY;
	public int scrollDirection;
	public boolean scrollable;
	public int scrollOffset;
	public int linesPerPage;
	public short[][] lines;
	public BitmapFont font;
	public char[] text;
	public char[] title;
	public GameCanvas canvas;
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;
	public int result;
	public int hintFlags;
	public int mode;
	public int layout;
	private int selectedItem;
	private int itemY;
	private int[] itemKeys;
	private byte itemCount;
	private boolean needsBackground;
	private boolean running;

	private Dialog(
			int mode, int layout, char[] text, char[] title,
			BitmapFont font, GameCanvas canvas, int hintFlags) {
		this.result = 0;
		this.mode = 0;
		this.layout = 0;
		this.text = new char[0];
		this.title = new char[0];
		this.offsetX = 0;
		this.offsetY = 0;
		this.width = 0;
		this.height = 0;
		this.contentY = 0;
		this.gap = 0;
		this.textX = 0;
		this.textY = 0;
		this.textWidth = 0;
		this.textHeight = 0;
		this.hintY = 0;
		this.scrollDirection = -1;
		this.scrollable = false;
		this.scrollOffset = 0;
		this.linesPerPage = 0;
		this.itemKeys = new int[]{29, 30};
		this.mode = mode;
		this.layout = layout;
		this.text = text;
		this.title = title;
		this.font = font;
		this.canvas = canvas;
		this.hintFlags = (byte) hintFlags;
		switch (layout) {
			case 0:
				this.offsetX = 0;
				this.offsetY = 0;
				this.width = 128 - this.offsetX*2;
				this.height = 149 - this.offsetY- 10;
				break;
			case 1:
			case 2:
				this.offsetX = 0;
				this.offsetY = 20;
				this.width = 128 - this.offsetX*2;
				this.height = 149 - this.offsetY- 10;
				break;
			case 3:
				this.offsetX = 0;
				this.offsetY = 37;
				this.width = 128;
				this.height = 37;

				if (text != null) {
					this.itemCount = 1;
				} else {
					this.itemCount = (byte) this.itemKeys.length;
				}

				int totalMenuHeight = this.itemCount*(font.lineHeight + 3) - 3;
				// center the menu items in the box below the title line
				this.itemY = 37 + font.lineHeight + (74 - font.lineHeight - totalMenuHeight >> 1);
				this.selectedItem = 0;
				this.needsBackground = true;
				break;
			case 5:
				this.offsetX = 0;
				this.offsetY = 74;
				this.width = 128 - this.offsetX*2;
				this.height = 149 - this.offsetY- 10;
		}

		this.contentY = this.offsetY + 2;
		this.gap = 5;
		this.textX = this.offsetX + 2;
		this.textY = this.contentY + this.gap+2;
		this.textWidth = this.width - 4;
		this.textHeight = this.height - 4- this.gap*2 - 4;
		int textActualHeight = 0;
		if (text != null) {
			this.lines = font.paginate(text, this.textWidth);
			textActualHeight = this.lines.length*(font.lineHeight + font.leading) - font.leading;
			this.scrollDirection = -1;
			if (textActualHeight >= this.textHeight) {
				this.scrollable = true;
			}
		}

		this.linesPerPage = this.textHeight / (font.lineHeight + font.leading);
		switch (layout) {
			case 2:
				this.textY += (this.textHeight - textActualHeight - 16)- 8>> 1;
				this.hintY = this.textY + textActualHeight + 8;
		}

	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 128, 149);
		switch (this.layout) {
			case 0:
				GameCanvas.fillArea(g, 0, 0, 128, 149, 0xff000000);
				break;
			case 3:
				this.drawMenu(g);
				return;
			case 4:
				return;
			case 5:
				g.setColor(0);
				g.fillRect(0, 0, 128, 149);
				break;
			default:
				g.setColor(0xff000000);
				g.fillRect(0, 0, 128, 149);
				GameCanvas.fillArea(g, this.offsetX, this.offsetY, this.width, this.height, 0xff000000);
				GameCanvas.drawFrame(g, this.offsetX, this.offsetY, this.width, this.height);
		}

		if (this.title != null && this.title.length > 0) {
			this.font.drawStringInBox(g, this.title, 0, 0, 128, 20, 3);
		}

		g.setClip(0, 0, 128, 149);
		g.setClip(this.textX, this.textY, this.textWidth, this.textHeight);
		switch (this.mode) {
			case 0:
			case 1:
			case 2:
				if (this.scrollable) {
					this.font.drawPaged(g, this.text, this.lines, this.textX, this.textY - this.scrollOffset%(this.font.lineHeight + this.font.leading), this.textWidth, 1, this.scrollOffset/(this.font.lineHeight + this.font.leading), this.linesPerPage + 1);
				} else {
					this.font.drawStringInBox(g, this.text, this.textX, this.textY, this.textWidth, this.textHeight, 3);
				}
			default:
				break;
			case 3:
				this.font.drawStringInBox(g, this.text, this.textX, this.textY, this.textWidth, this.textHeight, 17);
		}

		g.setClip(0, 0, 128, 149);
		switch (this.mode) {
			default:
				break;
			case 3:
				g.drawRect(4, this.hintY, 119, 15);
				this.font.drawStringInBox(g, GameCanvas.input.text.toString(), 4, this.hintY, 120, 16, 3);
		}

		if (this.scrollable) {
			drawArrowHeads(g, 0xffff0000);
		}

		if (this.mode != 2) {
			GameCanvas.showHintA = true;
			GameCanvas.showHintB = true;
			GameCanvas.drawHints(g, this.hintFlags);
		}

	}

	private static void drawCheckerboard(Graphics g) {
		g.setClip(0, 0, 128, 149);
		g.setColor(0xff000000);

		for (int y = 0; y < 149; ++y) {
			for (int x = y%2 == 0 ? 0 : 1; x < 128; x += 2) {
				g.fillRect(x, y, 1, 1);
			}
		}

	}

	private void drawMenu(Graphics g) {
		int y = this.itemY;
		int offset = 0;
		if (this.needsBackground) {
			drawCheckerboard(g);
			this.needsBackground = false;
		}

		GameCanvas.fillArea(g, 0, 37, 128, 74, 0xff000000);
		GameCanvas.drawFrame(g, 0, 37, 128, 74);
		if (this.title != null && this.title.length > 0) {
			this.font.drawStringInBox(g, this.title, 0, 37, 128, 20, 3);
		}

		for (int i = 0; i < this.itemCount; ++i) {
			String label = GameCanvas.langStrings[this.itemKeys[i]];
			if (i == this.selectedItem) {
				int textWidth = this.font.charsWidth(label.toCharArray());
				int barWidth = textWidth + 2;
				offset = 4;
				GameCanvas.drawSelectBar(g, 128 - barWidth >> 1, y, barWidth, (byte) 0);
			}

			g.setClip(0, 37, 128, 74);
			this.font.drawStringInBox(g, label, 0, y, 128, 74, 17);
			y += this.font.lineHeight + 3;
		}

		this.font.drawString(g, GameCanvas.langStrings[31], offset, 37 + (74 - this.font.lineHeight - 4), 20);
	}

	public static final void drawArrowHeads(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, 128, 149);

		for (int i = 0; i < 3; ++i) {
			int len = 5 - 2*i;
			int x = 128 - (len + 2) >> 1;
			x -= 2;
			g.drawLine(x, 144 - i + 3, x + len, 144 - i + 3);
			g.drawLine(x + 7, 144 + i, x + len + 7, 144 + i);
		}

	}

	public static int showPage(int mode, int layout, char[] text, char[] title, BitmapFont font, GameCanvas canvas, int hintFlags) {
		canvas.dialog = new Dialog(mode, layout, text, title, font, canvas, hintFlags);
		canvas.dialog.runLoop();
		int result = canvas.dialog.result;
		canvas.dialog = null;
		System.gc();
		return result;
	}

	public static int showPage(int mode, int layout, char[] text, char[] title, BitmapFont font, GameCanvas canvas, int hintFlags, Image image) {
		canvas.dialog = new Dialog(mode, layout, text, title, font, canvas, hintFlags);
		canvas.dialog.runLoop();
		int result = canvas.dialog.result;
		canvas.dialog = null;
		System.gc();
		return result;
	}

	private void updateState() {
		if (this.scrollable) {
			if (this.scrollDirection == 1) {
				this.scrollUp();
			} else if (this.scrollDirection == 2) {
				this.scrollDown();
			}
		}

		switch (this.mode) {
			case 3:
				if (GameCanvas.input.text.length() == 0) {
					this.hintFlags = 4;
				} else if (GameCanvas.input.text.length() < 3) {
					this.hintFlags = 8;
				} else {
					this.hintFlags = 9;
				}
		}

	}

	private void handleKeys() {
		if (GameCanvas.input != null) {
			while (GameCanvas.input.hasChar) {
				this.scrollDirection = -1;
				char ch = GameCanvas.input.nextChar();
				switch (GameCanvas.input.kind) {
					case 0:
						switch (ch) {
							case '\u0000':
							case '\u0002':
							case '5':
								switch (this.mode) {
									case 0:
										if ((this.hintFlags&1) == 1) {
											this.running = false;
										}
										break;
									case 1:
										this.result = 1;
										this.running = false;
										break;
									case 5:
										this.result = this.selectedItem;
										this.running = false;
										break;
									default:
										break;
								}
								break;
							case '\u0001':
								switch (this.mode) {
									case 0:
										if ((this.hintFlags&4) == 4) {
											this.running = false;
										}
										break;
									case 1:
										this.result = 2;
										this.running = false;
										break;
									case 3:
										this.deleteChar();
										break;
									default:
										break;
								}
								break;
							case '\u0005':
							case '2':
								switch (this.mode) {
									case 5:
										this.selectedItem--;
										if (this.selectedItem < 0) {
											this.selectedItem = this.itemCount - 1;
										}
										break;
									default:
										if (this.scrollable) {
											this.scrollDirection = 1;
											this.scrollUp();
										}
										break;
								}
								break;
							case '\u0006':
							case '8':
								switch (this.mode) {
									case 5:
										this.selectedItem = (this.selectedItem + 1)%this.itemCount;
										break;
									default:
										if (this.scrollable) {
											this.scrollDirection = 2;
											this.scrollDown();
										}
										break;
								}
								break;
							case '\t':
								this.deleteChar();
								break;
							default:
								break;
						}
						break;

					case 1:
						this.scrollDirection = -1;
						break;

					default:
						break;
				}
			}

			GameCanvas.input.kind = -100;
		}
	}

	private void deleteChar() {
		if (GameCanvas.input.text.length() > 0) {
			GameCanvas.input.text.deleteCharAt(GameCanvas.input.text.length() - 1);
		} else {
			this.running = false;
		}
	}

	private void scrollDown() {
		this.scrollOffset += 2;
		if (this.scrollOffset >= (this.lines.length - this.linesPerPage) * (this.font.lineHeight + this.font.leading)) {
			this.scrollOffset = (this.lines.length - this.linesPerPage) * (this.font.lineHeight + this.font.leading);
		}

	}

	private void scrollUp() {
		this.scrollOffset -= 2;
		if (this.scrollOffset < 0) {
			this.scrollOffset = 0;
		}

	}

	private void runLoop() {
		GameCanvas.input.resetRead();
		GameCanvas.lastTickTime = System.currentTimeMillis();
		GameCanvas.frameAccumulator = 0;
		this.running = true;
		while (this.running) {
			GameCanvas.tickRan = false;

			GameCanvas.frameAccumulator = (int) (GameCanvas.frameAccumulator + GameCanvas.computeFrameDelta());

			// run fixed 80 ms logic steps for the elapsed time
			while (GameCanvas.frameAccumulator > 80 && this.running) {
				GameCanvas.tickRan = true;
				this.updateState();
				GameCanvas.frameAccumulator -= 80;
			}

			if (GameCanvas.tickRan) {
				this.canvas.repaint();
				this.canvas.serviceRepaints();
			}

			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.handleKeys();
		}

		GameCanvas.input.resetRead();
	}
}
