/*
 * Keeps an ordered list of Curve layers plus groups of layer indices that act as frame sequences,
 * where showing a frame makes the chosen member visible and hides the others. Painting walks
 * layers from the highest index down to 0, so index 0 is drawn last and ends up on top;
 * paintLayersWithSprites interleaves Actors by their layerIndex and puts the game's hero and enemy
 * into the given MonsterManager only for that call. An optional clip rectangle decides what is
 * drawn, and translate moves the origin and every layer together. collidesWith and
 * findBlockingLayer test an Actor against visible, valid layers.
 */
import javax.microedition.lcdui.Graphics;

public class LayerManager {

	private GameCanvas game;
	
	/**
	 * Slots past layerCount are null or unused; capacity grows in steps of 4.
	 */
	private Curve[] layers; // 层
	private int layerCount; // 层数量
	private int clipX; // 裁剪X
	private int clipY; // 裁剪Y
	private int clipWidth; // 裁剪宽
	private int clipHeight; // 裁剪高
	private boolean clipping; // 是否裁剪标志
	public int originX; // 原点X
	public int originY; // 原点Y
	private int groupCount; // 组数量
	/**
	 * Each entry lists layer indices, not references, so inserting, removing or moving layers
	 * changes which layers an existing group points to.
	 */
	private int[][] groups; // 组数组

	public LayerManager(GameCanvas game) {
		// reset runs before game is stored; it leaves the clip settings untouched.
		this.reset();
		this.game = game;
	}

	public void reset() {
		this.layers = null;
		this.layers = new Curve[4];
		this.groups = (int[][]) null;
		this.groups = new int[2][];
		this.originX = this.originY = 0;
		this.layerCount = (this.groupCount = 0);
	}
	
	/**
	 * 给新建的group加入第一个动画类（已在LayerManager中有的动画类序数）
	 * return 新建group的序数
	 *
	 */
	public int createGroup(int animaLableIndex) {
		if (animaLableIndex < 0 || animaLableIndex >= this.layerCount) {
			throw new ArrayIndexOutOfBoundsException();
		}
		// Full: grow by two slots and copy the existing group arrays over.
		if (this.groupCount == this.groups.length) {
			int[][] newGroups = new int[this.groupCount + 2][];
			for (int i = 0; i < this.groupCount; i++) {
				newGroups[i] = this.groups[i];
			}
			this.groups = newGroups;
		}
		// Slots of a new array are null; the group starts as a one-element array holding the given
		// layer index.
		if (this.groups[this.groupCount] == null) {
			this.groups[this.groupCount] = new int[1];
		}
		this.groups[this.groupCount][0] = animaLableIndex;
		this.groupCount++;
		return this.groupCount - 1;
	}
	
	/**
	 * 给groupIndex(组序数）的group加入一个动画类（已在LayerManager中有的动画类序数），并显示组的第一帧
	 */
	public void addToGroup(int animaLableIndex, int groupIndex) {
		if (animaLableIndex < 0 || animaLableIndex >= this.layerCount) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if (groupIndex < 0 || groupIndex >= this.groupCount) {
			throw new ArrayIndexOutOfBoundsException("this animaLableIndex is invalid!");
		}
		// Arrays are fixed size, so the group is copied into one a slot longer and the new index
		// appended.
		int curLength = this.groups[groupIndex].length;
		int[] newGroup = new int[curLength + 1];
		System.arraycopy(this.groups[groupIndex], 0, newGroup, 0, curLength);
		this.groups[groupIndex] = newGroup;
		this.groups[groupIndex][curLength] = animaLableIndex;
		// The group is reset to show its first member, whatever frame was showing before.
		this.showGroupFrame(0, groupIndex);
	}
	
	// 显示组帧
	public void showGroupFrame(int newFrame, int group) { 
		if (group < 0 || group >= this.groupCount) {
			throw new ArrayIndexOutOfBoundsException("this animaLableIndex is invalid!");
		}
		if (newFrame < 0) {
			throw new ArrayIndexOutOfBoundsException("this newFrame is invalid!");
		}
		int curLength = this.groups[group].length;
		// Frame numbers wrap: a group of 3 with newFrame 4 shows member 1.
		int realFrame = newFrame % curLength;
		// getLayer throws if a stored index no longer names a layer.
		for (int i = curLength - 1; i >= 0; i--) {
			if (i == realFrame) {
				this.getLayer(this.groups[group][i]).setVisible(true);
			} else {
				this.getLayer(this.groups[group][i]).setVisible(false);
			}
		}
	}
	
	/**
	 * 获取当前显示帧
	 */
	public final int getVisibleIndex(int group) { // 获取当前帧
		if (group < 0 || group >= this.groupCount) {
			throw new ArrayIndexOutOfBoundsException("this animaLableIndex is invalid!");
		} else {
			int curLength = this.groups[group].length;
			// Scans from the last member, so if several are visible the highest position wins;
			// none visible throws IllegalArgumentException.
			for (int i = curLength - 1; i >= 0; i--) {
				if (this.getLayer(this.groups[group][i]).visible) {
					return i;
				}
			}
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * 获取此组的总帧数
	 */
	public final int getGroupSize(int group) { // 获取组大小
		if (group < 0 || group >= this.groupCount) {
			throw new ArrayIndexOutOfBoundsException("this animaLableIndex is invalid!");
		}
		return this.groups[group].length;
	}
	
	/**
	 * 获取组的数量
	 */
	public final int getGroupCount() {
		return this.groupCount;
	}
	
	/**
	 * 下一帧
	 * group 第几组动画
	 */
	public void nextFrame(int group) {
		if (group < 0 || group >= this.groupCount) {
			throw new ArrayIndexOutOfBoundsException("this animaLableIndex is invalid!");
		}
		// May equal the group size; the modulo in showGroupFrame wraps it to 0.
		int curFrame = this.getVisibleIndex(group) + 1;
		this.showGroupFrame(curFrame, group);
	}
	
	/**
	 * 上一帧
	 * group 第几组动画
	 */
	public void previousFrame(int group) {
		if (group < 0 || group >= this.groupCount) {
			throw new ArrayIndexOutOfBoundsException("this animaLableIndex is invalid!");
		}
		int curFrame = this.getVisibleIndex(group) - 1;
		// showGroupFrame rejects negative frames, so stepping back from 0 wraps here to the last
		// member.
		curFrame = (curFrame < 0) ? (this.getGroupSize(group) - 1) : curFrame;
		this.showGroupFrame(curFrame, group);
	}
	
	// 添加层
	public void addLayer(Curve lay) { 
		if (this.layerCount == this.layers.length) {
			Curve[] newLayers = new Curve[this.layerCount + 4];
			System.arraycopy(this.layers, 0, newLayers, 0, this.layerCount);
			this.layers = newLayers;
		}
		// Appended at the highest index, which the paint loops draw first, so it sits beneath
		// layers added earlier.
		this.layers[this.layerCount] = lay;
		this.layerCount++;
	}
	
	// 添加p位置的层
	public int addPositionedLayer(Curve lay, int px, int py) { 
		// Position is set before adding; the return value is the new layer's index.
		lay.moveTo(px, py);
		this.addLayer(lay);
		return this.layerCount - 1;
	}
	
	// 插入层
	public void insertLayer(Curve lay, int index) { 
		// Checked against the count before removal; an index equal to layerCount appends.
		if (index > this.layerCount) {
			throw new IndexOutOfBoundsException("unable to insert layer at index [" + index + "] when the size is [" + this.layerCount + "].");
		}
		// Removes lay if already present, which lowers layerCount and can leave index past the
		// end; the clamp handles that, e.g. three layers with lay at 1 inserted at 3 end up at
		// index 2.
		this.removeLayer(lay);
		if (index > this.layerCount) {
			index = this.layerCount;
		}
		Curve[] newLayers = this.layers;
		// A new array is made when full or when index equals capacity, so the slot written below
		// always exists.
		if (this.layerCount == newLayers.length || index == newLayers.length) {
			newLayers = new Curve[this.layerCount + 4];
			System.arraycopy(this.layers, 0, newLayers, 0, this.layerCount);
		}
		// Shifts entries at index and above up one slot, working from the end so none is
		// overwritten.
		for (int i = this.layerCount; i > index; i--) {
			newLayers[i] = newLayers[i - 1];
		}
		newLayers[index] = lay;
		this.layers = newLayers;
		this.layerCount++;
	}
	
	// 获取指定下标的层
	public Curve getLayer(int index) { 
		// Only the upper bound is checked; a negative index fails in the array access.
		if (index >= this.layerCount) {
			throw new IndexOutOfBoundsException("unable to get layer at [" + index + "] of LayerManager with a size of [" + this.layerCount + "] layers.");
		}
		return this.layers[index];
	}
	
	// 获取指定层的下标
	public int indexOfLayer(Curve lay) { 
		// Identity comparison, not equals.
		for (int i = this.layerCount - 1; i >= 0; i--) {
			if (this.layers[i] == lay) {
				return i;
			}
		}
		throw new IndexOutOfBoundsException("The layer is not at this LayerManager.");
	}
	
	// 获取当前层数量
	public final int getLayerCount() { 
		return this.layerCount;
	}
	
	// 删除层
	public void removeLayer(Curve lay) { 
		Curve[] newLayers = this.layers;
		boolean foundIt = false;
		// Once found, layerCount is already one less, so the loop ends one slot earlier and i + 1
		// stays within the old count while each later entry moves down. Only the first identical
		// match is removed; an absent layer changes nothing.
		for (int i = 0; i < this.layerCount; i++) {
			Curve l = newLayers[i];
			if (foundIt) {
				newLayers[i] = newLayers[i + 1];
			} else {
				if (l != lay) {
					continue;
				}
				foundIt = true;
				this.layerCount--;
				if (i != this.layerCount) {
					newLayers[i] = newLayers[i + 1];
				}
			}
		}
		if (foundIt) {
			// Clears the last slot, which now holds a duplicate.
			newLayers[this.layerCount] = null;
		}
	}
	
	// 移动层的位置
	public void moveLayer(int oldIndex, int newIndex) { 
		if (oldIndex == newIndex || oldIndex >= this.layerCount || newIndex >= this.layerCount) {
			throw new IndexOutOfBoundsException("The index is out of bounds.");
		}
		// Because insertLayer removes first, newIndex is a position in the list without the moved
		// layer: [A,B,C] with moveLayer(0, 2) becomes [B,C,A].
		this.insertLayer(this.getLayer(oldIndex), newIndex);
	}
	
	// 绘制层
	public void paintLayers(Graphics g, int x, int y) {
		// The incoming clip is kept so it can be restored after a clipped paint.
		int clpx = g.getClipX(), clpy = g.getClipY(), clpw = g.getClipWidth(), clph = g.getClipHeight();
		int minx, maxx, miny, maxy;
		// Clipping sets the screen clip to x, y, clipWidth, clipHeight and culls against
		// clipX..clipX+clipWidth in layer coordinates; otherwise the window starts at x, y and
		// spans the current clip size.
		if (this.clipping) {
			g.setClip(x, y, this.clipWidth, this.clipHeight);
			minx = this.clipX;
			maxx = minx + this.clipWidth;
			miny = this.clipY;
			maxy = miny + this.clipHeight;
		} else {
			minx = x;
			maxx = x + clpw;
			miny = y;
			maxy = y + clph;
		}
		// Maps layer point (clipX, clipY) onto screen point (x, y); undone after painting.
		g.translate(x - this.clipX, y - this.clipY);
		for (int i = this.layerCount - 1; i >= 0; i--) {
			Curve l = this.layers[i];
			if (!l.visible) {
				continue;
			}
			int lx = l.x, ly = l.y, lw = l.width, lh = l.height;
			// Skips layers whose bounds miss the window; touching edges still paint.
			if (lx + lw < minx || lx > maxx || ly + lh < miny || ly > maxy) {
				continue;
			}
			l.paint(g);// 绘制此层
		}
		g.translate(-(x - this.clipX), -(y - this.clipY));
		// Clip is restored only when it was changed.
		if (this.clipping) {
			g.setClip(clpx, clpy, clpw, clph);
		}
	}

	// 绘制层和精灵
	public void paintLayersWithSprites(Graphics g, int x, int y, MonsterManager spriteManager) {
		int clpx = g.getClipX(), clpy = g.getClipY(), clpw = g.getClipWidth(), clph = g.getClipHeight();
		int minx, maxx, miny, maxy;
		if (this.clipping) {
			g.setClip(x, y, this.clipWidth, this.clipHeight);
			minx = this.clipX;
			// Here maxx and maxy hold a width and height, because Element.liesOutside takes a size
			// rather than a far edge.
			maxx = this.clipWidth;
			miny = this.clipY;
			maxy = this.clipHeight;
		} else {
			minx = x;
			maxx = clpw;
			miny = y;
			maxy = clph;
		}
		g.translate(x - this.clipX, y - this.clipY);
		// Hero and enemy are added for this call only and removed at the end, so the manager holds
		// them just while painting.
		Actor characterSprite = this.game.hero;
		spriteManager.add(characterSprite);
		// 更多的精灵可以添加在这里
		Actor enemySprite = this.game.enemySprite;
		spriteManager.add(enemySprite);
		spriteManager.sortByDepth();
		for (int i = spriteManager.getCount() - 1; i >= 0; i--) {
			Actor sprite = spriteManager.getSprite(i);
			// First pass: only sprites whose layerIndex is at or beyond layerCount are painted,
			// before any layer, so every layer draws over them.
			if (sprite.layerIndex < this.layerCount) {
				continue;
			}
			if (!sprite.blinking) {
				sprite.paint(g);
			} else {
				// A blinking sprite is drawn only when game.frameCounter is even, and stops blinking
				// 2000 ms after blinkStart, measured against game.frameTime.
				if (this.game.frameCounter % 2 == 0) {
					sprite.paint(g);
				}
				if (this.game.frameTime - sprite.blinkStart >= 2000L) {
					sprite.blinking = false;
				}
			}
			// Type 2 sprites also draw the game's dialogAnim right after themselves.
			if(sprite.type == 2){
				this.game.dialogAnim.paint(g);
			}
		}
		// Second pass: each layer, then the sprites whose layerIndex equals it, so those sprites
		// cover their layer and are covered by layers with lower indices.
		for (int i = this.layerCount - 1; i >= 0; i--) {
			Curve l = this.layers[i];
			// !liesOutside means the layer overlaps the visible area.
			if (l.visible && !l.liesOutside(minx, miny, maxx, maxy)) {
				l.paint(g);
			}
			// Every sprite is scanned for every layer, so the work grows with layers times
			// sprites.
			for (int m = spriteManager.getCount() - 1; m >= 0; m--) {
				Actor sprite = spriteManager.getSprite(m);
				if (sprite.layerIndex == i) {
					if (!sprite.blinking) {
						sprite.paint(g);
					} else {
						if (this.game.frameCounter % 2 == 0) {
							sprite.paint(g);
						}
						if (this.game.frameTime - sprite.blinkStart >= 2000L) {
							sprite.blinking = false;
						}
					}
					if(sprite.type == 2){
						this.game.dialogAnim.paint(g); // 画对话
					}
				}
			}
		}
		g.translate(-(x - this.clipX), -(y - this.clipY));
		spriteManager.remove(characterSprite);
		spriteManager.remove(enemySprite);
		if (this.clipping) {
			g.setClip(clpx, clpy, clpw, clph);
		}
	}
	
	// 设置裁剪
	public void setClip(int x, int y, int width, int height) { 
		// Enables clipping for every later paint; nothing in this class turns it off.
		this.clipping = true;
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;
	}
	
	// 设置原点
	public void setOrigin(int x, int y) { 
		// Turns an absolute origin into a delta: origin (10, 0) with setOrigin(4, 0) translates by
		// (-6, 0).
		this.translate(x - this.originX, y - this.originY);
	}

	// 背景平移
	public void translate(int x, int y) { 
		// Origin and every layer move by the same delta through each layer's moveBy.
		this.originX += x;
		this.originY += y;
		for (int i = this.layerCount - 1; i >= 0; i--) {
			this.layers[i].moveBy(x, y);
		}
	}
	
	/**
	 * 如果给定的sprite碰到了该图层管理器的一个可见层，则返回true，否则返回false。
	 * 
	 */
	public final boolean collidesWith(Actor sprite) {
		for (int i = this.layerCount - 1; i >= 0; i--) {
			Curve l;
			// Only layers that are visible and have isValid set count; the first hit returns true.
			if ((l = this.layers[i]).visible && l.isValid && sprite.overlapsLayer(l)) {
				return true;
			}
		}
		return false;
	}
	
	// 返回最上面一个未被sprite穿过的可见层的下一个下标，没有则返回0
	public int findBlockingLayer(Actor sprite) {
		// The result ranges from 0 to layerCount.
		for (int i = this.layerCount - 1; i >= 0; i--) {
			Curve l;
			if ((l = this.layers[i]).visible && l.isValid && !sprite.crossesLayer(l)) {
				return i + 1;
			}
		}
		return 0;
	}
}
