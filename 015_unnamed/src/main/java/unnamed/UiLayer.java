package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The root of the table's widgets: holds the groups in order, one of them focused, passes keys
 * to it and repaints through the canvas.
 */
public final class UiLayer extends SpriteGroup {
	public PokerCanvas canvas;

	public UiLayer(PokerCanvas canvas) {
		super(new Game(0, 0, 240, 320));
		this.canvas = canvas;
	}

	public final boolean isFocused() {
		return true;
	}

	public final void addGroup(SpriteGroup group) {
		add(group);
		group.layer = this;
	}

	public final void removeGroup(SpriteGroup group) {
		remove(group);
	}

	/** Focuses the next group that has a child able to take focus. */
	public final void focusNext() {
		step(1);
	}

	public final void focusPrevious() {
		step(-1);
	}

	private final void step(int dir) {
		for (int n = 1; n <= childCount; n++) {
			int i = ((position + dir * n) % childCount + childCount) % childCount;
			if (((SpriteGroup) children[i]).hasReadyChild()) {
				update((SpriteGroup) children[i]);
				return;
			}
		}
	}

	/** Focuses the group and a child of it that can take focus. */
	public final void update(SpriteGroup group) {
		for (int i = 0; i < childCount; i++) {
			if (children[i] == group) {
				position = i;
			}
		}
		Button child = group.getFocused();
		if (child == null || !child.isReady()) {
			group.focusFrom(0, 1);
		}
		canvas.repaint();
	}

	/** Re-checks the focus after widgets were hidden or disabled. */
	public final void refresh() {
		SpriteGroup group = (SpriteGroup) getFocused();
		if (group == null || !group.hasReadyChild()) {
			focusNext();
		} else if (group.getFocused() == null || !group.getFocused().isReady()) {
			group.focusFrom(group.position + 1, 1);
		}
		canvas.repaint();
	}

	/** Focuses the action buttons (group 0). */
	public final void focusActionGroup() {
		update((SpriteGroup) children[0]);
	}

	public final void handleKey(int key) {
		SpriteGroup group = (SpriteGroup) getFocused();
		if (group == null || !group.hasReadyChild()) {
			refresh();
			group = (SpriteGroup) getFocused();
		}
		if (group != null) {
			group.keyPressed(key);
		}
		canvas.repaint();
	}

	public final void paint(Graphics g) {
		super.paint(g);
	}
}
