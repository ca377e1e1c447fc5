/*
 * Saves one game as a single record in a MIDP record store and restores it into a GameCanvas. save
 * packs the passed values into bytes with serialize and writes them. load reads the record back,
 * and deserialize assigns each value straight to the canvas, some to static GameCanvas fields.
 * save and load use the store field directly, so open must have succeeded first. The field order
 * in serialize and deserialize must stay identical, since nothing in the bytes marks where a field
 * starts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SaveManager 
{
	/**
	 * Target of every value that deserialize reads back.
	 */
	private GameCanvas game = null;
	/**
	 * Stays null until open succeeds, and close sets it back to null.
	 */
	private RecordStore store = null;
	private static final String RECORD_NAME = "ghostRecord";
	
	public SaveManager(GameCanvas game) {
		this.game = game;
	}
	
	//open records store
	public void open()
	{
		// The null check lets open be called repeatedly; if opening fails, the error is only
		// printed and store stays null.
		if (store == null)
		{
			try
			{
				store = RecordStore.openRecordStore(RECORD_NAME, true);
			} 
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	//close records store
	public void close()
	{
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
				// Reached only after a successful close, so a failed close leaves store non-null
				// and still counts as open.
				store = null;
			}
			catch (RecordStoreNotOpenException ex)
			{ 
			}
			catch (RecordStoreException ex)
			{				
			}
		}
	}
	
	//delete records store
	public boolean deleteStore(String theName)
	{
		try
		{
			// Takes any store name, not only RECORD_NAME; a record store that is still open cannot
			// be deleted, which ends up as a false return.
			RecordStore.deleteRecordStore(theName);
			// success 
			return true;
		}
		catch (Exception ex)
		{
			// error 
			return false;
		}
	}
	
	//return number of records inside store
	public int getRecordCount()
	{
		// Opens the store on demand, so this works even before an explicit open.
		open();
		
		if (store != null)
		{
			try
			{
				return store.getNumRecords();
			}
			catch (RecordStoreNotOpenException rex)
			{
				rex.printStackTrace();
			}
		}
		
		// Zero is also returned when the store could not be opened.
		return 0;
	}
	
	//return byte[] with serialized info for game
	private byte[] serialize(int screenId, int counter, int frameDelay, int gridSize,
			boolean halt, int lostKeyToUnlock, int positionOfQuad,
			int pointFocusAtEndOfQuad, boolean targetComplete,
			boolean removedFromGame, boolean leachColumn,
			boolean insideBad, boolean upKeyPressed, boolean dir,
			boolean hatTransition, boolean curveVector, boolean boxesQueue,
			boolean isClicked, boolean jumped, boolean canSplit,
			boolean canDeath, boolean transition, boolean isLow,
			boolean onSurface, boolean down, boolean isHit,
			boolean isOnQuad, boolean usedFrameCounter,
			boolean watchForQuad, boolean borderStoped,
			boolean isHitting, boolean popping, boolean jumping, int size, 
			int enemiesPosition[])
	{
		byte[] data = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		
		try 
		{
			// Layout: four ints, one boolean, three ints, 25 booleans, the count, then the
			// positions. writeInt takes 4 bytes and writeBoolean 1, so the total is 58 + 4*size
			// bytes; with size 3 that is 70.
			dataOutputStream.writeInt(screenId);
			dataOutputStream.writeInt(counter);
			dataOutputStream.writeInt(frameDelay);
			dataOutputStream.writeInt(gridSize);
			dataOutputStream.writeBoolean(halt);
			dataOutputStream.writeInt(lostKeyToUnlock);
			dataOutputStream.writeInt(positionOfQuad);
			dataOutputStream.writeInt(pointFocusAtEndOfQuad);
				
			dataOutputStream.writeBoolean(targetComplete);
			dataOutputStream.writeBoolean(removedFromGame);
			dataOutputStream.writeBoolean(leachColumn);
			dataOutputStream.writeBoolean(insideBad);
			dataOutputStream.writeBoolean(upKeyPressed);
			dataOutputStream.writeBoolean(dir);
			dataOutputStream.writeBoolean(hatTransition);
			dataOutputStream.writeBoolean(curveVector);
			dataOutputStream.writeBoolean(boxesQueue);
			dataOutputStream.writeBoolean(isClicked);
			dataOutputStream.writeBoolean(jumped);
			dataOutputStream.writeBoolean(canSplit);
			dataOutputStream.writeBoolean(canDeath);
			dataOutputStream.writeBoolean(transition);
			dataOutputStream.writeBoolean(isLow);
			dataOutputStream.writeBoolean(onSurface);
			dataOutputStream.writeBoolean(down);
			dataOutputStream.writeBoolean(isHit);
			dataOutputStream.writeBoolean(isOnQuad);
			dataOutputStream.writeBoolean(usedFrameCounter);
			dataOutputStream.writeBoolean(watchForQuad);
			dataOutputStream.writeBoolean(borderStoped);
			dataOutputStream.writeBoolean(isHitting);
			dataOutputStream.writeBoolean(popping);
			dataOutputStream.writeBoolean(jumping);
			
			dataOutputStream.writeInt(size);
			// Writes exactly size entries, so enemiesPosition must hold at least size values.
			for (int i = 0; i < size; i++)
			{
				dataOutputStream.writeInt(enemiesPosition[i]);
			}

			// Copied out before the streams close; if a write throws, data stays null.
			data = byteArrayOutputStream.toByteArray();
			
			dataOutputStream.close();
			byteArrayOutputStream.close();
		}
		catch (IOException ex)
		{			
			ex.printStackTrace();
		}

		return data;		
	}
	
	//parse serialized object
	private void deserialize(byte[] data)
	{
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
		
		try 
		{
			// The first four values go to static GameCanvas fields, the rest to this game's
			// instance fields.
			GameCanvas.screenId = dataInputStream.readInt();
			GameCanvas.counter = dataInputStream.readInt();
			GameCanvas.frameDelay = dataInputStream.readInt();
			GameCanvas.gridSize = dataInputStream.readInt();
			game.halt = dataInputStream.readBoolean();
			game.lostKeyToUnlock = dataInputStream.readInt();
			game.positionOfQuad = dataInputStream.readInt();
			game.pointFocusAtEndOfQuad = dataInputStream.readInt();
				
			game.targetComplete = dataInputStream.readBoolean();
			game.removedFromGame = dataInputStream.readBoolean();
			game.leachColumn = dataInputStream.readBoolean();
			game.insideBad = dataInputStream.readBoolean();
			game.upKeyPressed = dataInputStream.readBoolean();
			game.dir = dataInputStream.readBoolean();
			game.hatTransition = dataInputStream.readBoolean();
			game.curveVector = dataInputStream.readBoolean();
			game.boxesQueue = dataInputStream.readBoolean();
			game.isClicked = dataInputStream.readBoolean();
			game.jumped = dataInputStream.readBoolean();
			game.canSplit = dataInputStream.readBoolean();
			game.canDeath = dataInputStream.readBoolean();
			game.transition = dataInputStream.readBoolean();
			game.isLow = dataInputStream.readBoolean();
			game.onSurface = dataInputStream.readBoolean();
			game.down = dataInputStream.readBoolean();
			game.isHit = dataInputStream.readBoolean();
			game.isOnQuad = dataInputStream.readBoolean();
			game.usedFrameCounter = dataInputStream.readBoolean();
			game.watchForQuad = dataInputStream.readBoolean();
			game.borderStoped = dataInputStream.readBoolean();
			game.isHitting = dataInputStream.readBoolean();
			game.popping = dataInputStream.readBoolean();
			game.jumping = dataInputStream.readBoolean();
			
			// The stored count sets the new array's length, so it must match the number of ints
			// that follow.
			game.size = dataInputStream.readInt();
			
			game.enemiesPosition = null;
			// A fresh array always replaces the old one, so a loaded game never keeps stale enemy
			// positions.
			game.enemiesPosition = new int[game.size];
			
			for (int i = 0; i < game.size; i++)
			{
				game.enemiesPosition[i] = dataInputStream.readInt();
			}
			
			dataInputStream.close();
			byteArrayInputStream.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	//this method will save game state into store
	public void save(int screenId, int counter, int frameDelay, int gridSize,
			boolean halt, int lostKeyToUnlock, int positionOfQuad,
			int pointFocusAtEndOfQuad, boolean targetComplete,
			boolean removedFromGame, boolean leachColumn,
			boolean insideBad, boolean upKeyPressed, boolean dir,
			boolean hatTransition, boolean curveVector, boolean boxesQueue,
			boolean isClicked, boolean jumped, boolean canSplit,
			boolean canDeath, boolean transition, boolean isLow,
			boolean onSurface, boolean down, boolean isHit,
			boolean isOnQuad, boolean usedFrameCounter,
			boolean watchForQuad, boolean borderStoped,
			boolean isHitting, boolean popping, boolean jumping, int size, 
			int enemiesPosition[])
	{
		byte[] data = serialize(screenId, counter, frameDelay, gridSize,
				halt, lostKeyToUnlock, positionOfQuad,
				pointFocusAtEndOfQuad, targetComplete,
				removedFromGame, leachColumn, insideBad, upKeyPressed, dir,
				hatTransition, curveVector, boxesQueue, isClicked, jumped,
				canSplit, canDeath, transition, isLow, onSurface, down,
				isHit, isOnQuad, usedFrameCounter, watchForQuad, borderStoped,
				isHitting, popping, jumping, size, enemiesPosition);

		try 
		{
			// Holds a single record: it is added when the store is empty, and later saves
			// overwrite record ID 1, the ID a record store gives its first added record.
			if(store.getNumRecords() == 0) 
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
		}
		catch (RecordStoreException rsex)
		{
			 rsex.printStackTrace();
		}
	}
	
	//load stored game state
	public boolean load()
	{
		try 
		{
			// Returns false for an empty store. deserialize handles its own IOException, so a
			// short record still returns true, with the fields read before the failure already
			// assigned.
			if(store.getNumRecords() == 0)
			{
				return false;
			}
			else
			{
				deserialize(store.getRecord(1));
			}

			return true;
		}
		catch (RecordStoreException rsex)
		{
			rsex.printStackTrace();
		}
		
		return false;
	}
}
