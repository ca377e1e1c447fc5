package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * a short example of FocusPanel: a canvas holds a panel of three labels and a nested panel of two.
 * left/right (and up/down) move the focus, fire or 5 enters the nested panel, clear leaves it, every
 * key reaches the listener, which shows the last one. the right soft key exits.
 */
public class FocusExample extends MIDlet implements FocusListener
{
	Canvas canvas;
	FocusPanel root;
	FocusPanel nested;
	String lastEvent = "";

	public void startApp()
	{
		if (canvas == null)
		{
			canvas = new Canvas()
			{
				protected void paint(Graphics g)
				{
					g.setColor(0);
					g.fillRect(0, 0, getWidth(), getHeight());
					root.paint(g);
					// the nested panel shows no focus of its own until entered: it is framed while focused.
					g.setColor(nested.isFocused() ? 0xFFFF00 : 0);
					g.drawRect(nested.bounds.x, nested.bounds.y, nested.bounds.width, nested.bounds.height);
					g.setColor(0xFFFFFF);
					g.drawString(lastEvent, 4, 200, Graphics.TOP | Graphics.LEFT);
				}

				protected void keyPressed(int key)
				{
					if (key == -7)
						notifyDestroyed();
					else
						root.processKey(key);
				}
			};
			canvas.setFullScreenMode(true);
			root = new FocusPanel(new Style(0, 0, 240, 320))
			{
				// the root asks the canvas to repaint what its children report.
				public void forwardEvent(int x, int y, int width, int height)
				{
					canvas.repaint(x, y, width, height);
				}
			};
			root.flags |= 0x20000;
			for (int i = 0; i < 3; i++)
				root.append(new Label("item " + i, 10, 10 + 30 * i));
			nested = new FocusPanel(new Style(10, 100, 200, 60));
			nested.append(new Label("inner 0", 20, 105));
			nested.append(new Label("inner 1", 20, 135));
			root.append(nested);
			root.setListener(this);
			root.focusFirst();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public void onKey(Object source, int key)
	{
		lastEvent = (source == nested ? "inner " : source == root ? "root " : "item ") + key;
		canvas.repaint();
	}

	static class Label extends Widget
	{
		String text;

		Label(String text, int x, int y)
		{
			super(new Style(x, y, 180, 24));
			this.text = text;
		}

		public void paint(Graphics g)
		{
			g.setColor(isFocused() ? 0xFFFF00 : 0x808080);
			g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
			g.drawString(text, bounds.x + 4, bounds.y + 4, Graphics.TOP | Graphics.LEFT);
		}
	}
}
