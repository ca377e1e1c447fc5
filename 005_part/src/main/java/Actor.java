/*
 * Extends a sprite with a diamond-shaped collision outline of four vertices held in the same
 * coordinates as the sprite position, plus facing, state, type, blinking and enemy range/reach
 * data. setShape builds the outline from position-relative offsets, and moveBy and moveTo then
 * shift the position and outline together, so they stay aligned only while position changes go
 * through them. The overlap, crossing, side and nearness queries compare these vertices with
 * another Actor's or a Curve's points, using the inherited overlaps box test and
 * ImageLoader.segmentCode.
 */
import javax.microedition.lcdui.Image;

public class Actor extends Sprite {
	public int facing; // 动画类朝向
	public int state; // 精灵Sprite状态
	public int leftX;// 动画类最左X
	public int topY;// 动画类最左点的Y
	public int apexX;// 动画类最低X
	public int bottomY;// 动画类最低Y
	public int rightX;// 动画类最右X
	public int apexY;// 动画类最右Y
	public int cornerX;// 动画类最顶点的X
	public int cornerY;// 动画类最顶Y
	public int type; // 动画类类型
	public boolean blinking;// 是否处于闪烁状态
	public long blinkStart;// 闪烁开始的时间
	/**
	 * Margin added to every side of the outline's bounding box in isNear.
	 */
	public int range; // 敌人的警戒范围
	/**
	 * In isNearWithReach, grows the bounding box on every side and pushes the left and right test
	 * vertices outward horizontally.
	 */
	public int reach; // 敌人的攻击范围
	public int speed;
	public int delay;
	/**
	 * LayerManager.paintLayersWithSprites compares this with layer indices; a value of layerCount
	 * or more paints the actor before any layer, beneath all of them.
	 */
	public int layerIndex; // 所在的层

	public Actor(Image sourceImage, int width, int height, int state, int type) {
		super(sourceImage, width, height);
		this.state = state;
		this.type = type;
	}
	
	public Actor(Image sourceImage, int width, int height, int state, int type, int range, int reach, int speed, int delay) {
		super(sourceImage, width, height);
		this.state = state;
		this.type = type;
		this.range = range;
		this.reach = reach;
		this.speed = speed;
		this.delay = delay;
	}
	
	// true:成功改变方向
	public boolean setFacing(int direction) {
		// Returns false without writing when the direction is already set, so a caller can tell
		// whether anything changed.
		if (direction != this.facing) {
			this.facing = direction;
			return true;
		}
		return false;
	}
	
	// true:成功改变状态
	public boolean setState(int state) {
		if (state != this.state) {
			this.state = state;
			return true;
		}
		return false;
	}
	
	// 设置动画类碰撞边缘的4个顶点
	public void setShape(int leftX, int topY, int bottomY, int rightX) {
		// Equal left and right X, or equal top and bottom Y, would give a flat outline, so they
		// are rejected.
		if(leftX == rightX || topY == bottomY){
			throw new IllegalArgumentException("Such coordinates can't be accept!");
		}
		this.leftX = leftX;
		this.topY = topY;
		this.bottomY = bottomY;	
		// Edges have a 2:1 slope: the bottom vertex lies twice the top-to-bottom drop to the right
		// of the left vertex, e.g. leftX 0, topY 10, bottomY 20 gives apexX 20.
		this.apexX = this.leftX + (this.bottomY - this.topY) * 2;
		
		this.rightX = rightX;
		// With rightX 40, apexY = 20 - (40 - 20) / 2 = 10, cornerX = 10 - 10 + 20 = 20 and cornerY
		// = 10 - 20 / 2 = 0, giving vertices (0,10), (20,20), (40,10), (20,0); integer division
		// drops half-pixels on odd differences.
		this.apexY = this.bottomY - (this.rightX - this.apexX) / 2;
		this.cornerX = this.topY - this.apexY + (this.leftX + this.rightX) / 2;
		this.cornerY = this.topY - (this.cornerX - this.leftX) / 2;
		
		// Offsets are relative to the current position; adding x and y puts every vertex in
		// position coordinates, after which moveBy keeps them in step.
		this.leftX += this.x;
		this.apexX += this.x;
		this.rightX += this.x;
		this.cornerX += this.x;
		this.topY += this.y;
		this.bottomY += this.y;
		this.apexY += this.y;
		this.cornerY += this.y;
	}
	
	/**
	 * 获取不规则区域的中心X坐标
	 */
	public final int getCenterX() { 
		// Midway between the left and right vertices; the example outline (0 to 40) gives 20.
		return (this.rightX - this.leftX) / 2 + this.leftX;
	}
	
	/**
	 * 获取不规则区域的中心Y坐标
	 */
	public final int getCenterY() { 
		// Midway between the top and bottom vertices; 0 and 20 give 10.
		return this.cornerY + (this.bottomY - this.cornerY) / 2;
	}
	
	/**
	 * 移动
	 * @param dx delta x
	 * @param dy delta y
	 */
	public void moveBy(int dx, int dy) {
		// Position and all eight outline coordinates shift by the same delta; moving the sprite
		// any other way would leave the outline behind.
		this.translate(dx, dy);
		this.leftX += dx;
		this.apexX += dx;
		this.rightX += dx;
		this.cornerX += dx;
		this.topY += dy;
		this.bottomY += dy;
		this.apexY += dy;
		this.cornerY += dy;
	}
	
	/**
	 *  移动动画类到制定位置
	 */
	public void moveTo(int x, int y) { 
		/*取的差逻辑*/
		this.moveBy(x - this.x, y - this.y);
	}
	
	public final boolean overlapsActor(Actor actor) {
		int leftX1 = actor.leftX;
		int apexX1 = actor.apexX;
		int rightX1 = actor.rightX;
		int cornerX1 = actor.cornerX;
		int topY1 = actor.topY;
		int bottomY1 = actor.bottomY;
		int apexY1 = actor.apexY;
		int cornerY1 = actor.cornerY;
		// The other outline's vertices go in left, bottom, right, top order, the slot order
		// segmentsIntersect reads.
		return this.segmentsIntersect(leftX1, topY1, apexX1, bottomY1, rightX1, apexY1, cornerX1, cornerY1);
	}
	
	/** 
	 * 判断本sprite是否覆盖了给定的层，注意是否穿越不属于这个方法的一部分
	 * @param curve
	 * @return
	 */
	public final boolean overlapsLayer(Curve curve) { 
		int x1 = curve.x1;
		int y1 = curve.y1;
		int x2 = curve.x2;
		int y2 = curve.y2;
		int x3 = curve.x3;
		int y3 = curve.y3;
		int x4 = curve.x4;
		int y4 = curve.y4;
		// Curve points 1 to 4 fill the same slots as an outline's left, bottom, right and top
		// vertices.
		return this.segmentsIntersect(x1, y1, x2, y2, x3, y3, x4, y4);
	}

	public final boolean segmentsIntersect(int parax1, int paray1, int parax2, int paray2, int parax3, int paray3, int parax4, int paray4) {
		// True only when the bounding boxes overlap by the inherited overlaps test (other box as
		// left X, top Y, right X, bottom Y, then this box) and none of four segmentCode checks,
		// pairing this outline's right and left vertices with edges of the other shape, returns
		// the excluded code; && stops at the first failing check.
		if (this.overlaps(parax1, paray4, parax3, paray2, this.leftX, this.cornerY, this.rightX, this.bottomY)
				&& ImageLoader.segmentCode(this.rightX, this.apexY, parax1, paray1, parax2, paray2) != 20
				&& ImageLoader.segmentCode(this.leftX, this.topY, parax2, paray2, parax3, paray3) != 20
				&& ImageLoader.segmentCode(this.rightX, this.apexY, parax1, paray1, parax4, paray4) != 10
				&& ImageLoader.segmentCode(this.leftX, this.topY, parax4, paray4, parax3, paray3) != 10) {
			return true;
		}
		return false;
	}

	/**
	 * 计算该Sprite是否被给定的精灵穿过。
	 */
	public final boolean crossesActor(Actor actor) {    
		int x1 = actor.leftX;
		int y1 = actor.topY;
		int x2 = actor.apexX;
		int y2 = actor.bottomY;
		int x3 = actor.rightX;
		int y3 = actor.apexY;
		// Only the left, bottom and right vertices are needed; crossesEdge never reads a top
		// vertex.
		return this.crossesEdge(x1, y1, x2, y2, x3, y3);
	}

	public final boolean crossesLayer(Curve curve) {
		int x1 = curve.x1;
		int y1 = curve.y1;
		int x2 = curve.x2;
		int y2 = curve.y2;
		int x3 = curve.x3;
		int y3 = curve.y3;
		return this.crossesEdge(x1, y1, x2, y2, x3, y3);
	}

	public final boolean crossesEdge(int lineX1, int lineY1, int lineX2, int lineY2, int lineX3, int lineY3) {
		int x1 = this.leftX;
		int y1 = this.topY;
		int x2 = this.rightX;
		int y2 = this.apexY;
		// True when this outline's left vertex gets code 20 against edge 2–3 or its right vertex
		// gets code 20 against edge 1–2; lineX1 and lineY1 feed only the second test.
		return ImageLoader.segmentCode(x1, y1, lineX2, lineY2, lineX3, lineY3) == 20
				|| ImageLoader.segmentCode(x2, y2, lineX1, lineY1, lineX2, lineY2) == 20;
	}
	
	/**
	 * 判断本精灵的中心点位于给定sprite的哪一边，返回5、6、7或8。
	 * @param junsprite
	 * @return
	 */
	public final int getCollisionSide(Actor junsprite) {
		int p1x1 = junsprite.leftX;
		int p1x2 = junsprite.apexX;
		int p1x3 = junsprite.rightX;
		int p1x4 = junsprite.cornerX;
		int p1y1 = junsprite.topY;
		int p1y2 = junsprite.bottomY;
		int p1y3 = junsprite.apexY;
		int p1y4 = junsprite.cornerY;
		int centerx = this.getCenterX();
		int centery = this.getCenterY();
		// res1 tests this center against the other outline's left-to-right diagonal, res2 against
		// its top-to-bottom diagonal.
		int res1 = ImageLoader.segmentCode(centerx, centery, p1x1, p1y1, p1x3, p1y3);
		int res2 = ImageLoader.segmentCode(centerx, centery, p1x4, p1y4, p1x2, p1y2);
		// Neither result 20 gives 7, only res2 gives 8, only res1 gives 6, both give 5.
		if (res1 != 20) {
			return (res2 != 20) ? 7 : 8;
		}
		return (res2 != 20) ? 6 : 5;
	}
	
	/**
	 * 计算给定的sprite是否临近这个精灵。
	 * @param junsprite
	 * @return
	 */
	public boolean isNear(Actor junsprite) {
		int parax1 = junsprite.leftX;
		int parax3 = junsprite.rightX;
		int paray2 = junsprite.bottomY;
		int paray4 = junsprite.cornerY;
		// Box test only, no edge checks; range 10 turns this box x 0..40, y 0..20 into -10..50,
		// -10..30.
		return this.overlaps(parax1, paray4, parax3, paray2, this.leftX - this.range, this.cornerY - this.range, this.rightX + this.range, this.bottomY + this.range);
	}
	
	public boolean isNearWithReach(Actor junsprite) {
		int parax1 = junsprite.leftX;
		int parax2 = junsprite.apexX;
		int parax3 = junsprite.rightX;
		int parax4 = junsprite.cornerX;
		int paray1 = junsprite.topY;
		int paray2 = junsprite.bottomY;
		int paray3 = junsprite.apexY;
		int paray4 = junsprite.cornerY;
		// Test vertices move outward by reach horizontally; their Y values stay at topY and apexY.
		int npcx1 = this.leftX - this.reach;
		int npcx2 = this.rightX + this.reach;
		int npcy1 = this.topY;
		int npcy2 = this.apexY;
		boolean near = this.overlaps(
									parax1, paray4, parax3, paray2, 
									npcx1, this.cornerY - this.reach, npcx2, this.bottomY + this.reach);
		// The four nested checks mirror segmentsIntersect with the widened vertices; each runs
		// only if the previous one passed, and the first failure leaves near false.
		if (near) {
			int eax1 = npcx2;
			int eay1 = npcy2;
			int eax2 = parax1;
			int eay2 = paray1;
			int eax3 = parax2;
			int eay3 = paray2;
			near = ImageLoader.segmentCode(eax1, eay1, eax2, eay2, eax3, eay3) != 20;
			if (near) {
				eax1 = npcx1;
				eay1 = npcy1;
				eax2 = parax2;
				eay2 = paray2;
				eax3 = parax3;
				eay3 = paray3;
				near = ImageLoader.segmentCode(eax1, eay1, eax2, eay2, eax3, eay3) != 20;
				if (near) {
					eax1 = npcx2;
					eay1 = npcy2;
					eax2 = parax1;
					eay2 = paray1;
					eax3 = parax4;
					eay3 = paray4;
					near = ImageLoader.segmentCode(eax1, eay1, eax2, eay2, eax3, eay3) != 10;
					if (near) {
						eax1 = npcx1;
						eay1 = npcy1;
						eax2 = parax4;
						eay2 = paray4;
						eax3 = parax3;
						eay3 = paray3;
						near = ImageLoader.segmentCode(eax1, eay1, eax2, eay2, eax3, eay3) != 10;
					}
				}
			}
		}
		return near;
	}
	
}
