/*
 * Group of Card children whose paint draws the focused child a second time on top. Its left and
 * right soft keys either notify the listener or move focus between two ranges of children set by
 * minPos and maxPos.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollableList extends ComponentGroup
{
	public short state = 1;
	public int value;

	private Card[] items;
	
	/** 允许聚焦的子项起始索引 */
	public int minPos;

	/** 允许聚焦的子项个数 */
	public int maxPos;
	
	public ScrollableList(Rect bounds, int size)
	{
		super(bounds);
		
		items = new Card[size];
		for (int index = 0; index < size; index++)
		{
			items[index] = new Card(null);
			add(items[index]);
		}
	}
	
	public Card[] getItems()
	{
		return items;
	}
	
	/**
	 * Copies items into the parent's children array slot by slot, so the cards must be the first
	 * children; then repaints.
	 */
	public void syncItems()
	{
		for (int index = 0; index < items.length; index++)
		{
			children[index] = items[index];
		}
		
		repaintArea();
	}
	
	public void paint(Graphics g)
	{
		// 把子组件都画上去
		super.paint(g);
		
		// 再单独画一次焦点组件
		Widget w = getFocusedItem();
		if (w != null)
		{
			w.paint(g);
		}
	}
	
	/**
	 * 分派事件给当前焦点组件或触发事件.
	 * 
	 * @param evt 键值
	 */
	public void fireEvent(int evt)
	{
		// 左右软键按焦点位置移动焦点或通知监听者，其他键交给父类
		if (Widget.KEY_SOFT_LEFT == evt || Widget.KEY_SOFT_RIGHT == evt)
		{
			// In state 1 both soft keys pass -8 to handleKey and report 1050 for left or 1051 for
			// right to the listener.
			if (1 == state)
			{
				handleKey(-8);
				
				if (listener != null)
				{
					listener.onEvent(this, Widget.KEY_SOFT_LEFT == evt ? 1050 : 1051);
				}
			}
			else
			{
				if (focusIndex < minPos)
				{
					if (Widget.KEY_SOFT_RIGHT == evt)
	            	{
	            		// Example with minPos 4 and maxPos 8: the offset is (8-4)/2 = 2, so right
	            		// from child 1 moves focus to 1+4+2 = 7.
	            		setFocusIndex(focusIndex + minPos + ((maxPos - minPos) / 2));
	            	}
					else
					{
						handleKey(-8);
						
						if (listener != null)
						{
							listener.onEvent(this, Widget.KEY_SOFT_LEFT == evt ? 1050 : 1051);
						}
					}
				}
				else if (focusIndex < minPos + maxPos)
				{
					if (Widget.KEY_SOFT_RIGHT == evt)
					{
						handleKey(-8);
						
						if (listener != null)
						{
							listener.onEvent(this, Widget.KEY_SOFT_LEFT == evt ? 1050 : 1051);
						}
					}
					else
					{
						// 焦点移回对应的前段子项，并限制在有效范围内
						int i = (focusIndex - minPos) - ((maxPos - minPos) / 2);
						// This reverses the jump: from child 7 with the same values, (7-4)-2 = 1.
						// Results at or past minPos clamp to minPos-1, and negative results clamp
						// to 0.
						if (i >= minPos)
						{
							setFocusIndex(minPos - 1);
						}
						else if (i < 0)
						{
							setFocusIndex(0);
						}
						else
						{
							setFocusIndex(i);
						}
					}
				}
			}
		}
		else
		{
			super.fireEvent(evt);
		}
	}
}
