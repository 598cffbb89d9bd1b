/*
 * Keeps the player's profile in static fields and moves it to and from record 1 of store 1 as one
 * DataOutputStream layout. load falls back to defaults when the store has no records, a read
 * fails, or the entry states report failure. It then calls reset, writes the defaults with save
 * and, on premium displays, saves empty entries. reset also restores the LevelScreen skin and
 * variants, and save and load carry these as single bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class SaveGame
{
    public static String playerName;
    public static int playerId;
    public static int[][] playCounts;
    public static int totalPlays;
    public static int bestCombo;
    public static int achievements;
    public static boolean paused;
    public static boolean gameOver;
    public static int unlockBits;

    SaveGame()
    {
    }

    static
    {
        playerId = -1;
        bestCombo = 0;
    }

    /**
     * When purge is true, EntryStore's entries are dropped and saveBlocked is set to false. load
     * passes its restart flag in as purge.
     */
    public static void reset(boolean purge)
    {
        playerName = "PLAYER";
        playerId = -1;
        playCounts = new int[3][3];
        for(int row = 0; row < 3; row++)
        {
            for(int col = 0; col < 3; col++)
            {
                playCounts[row][col] = 0;
            }
        }
        totalPlays = 0;
        bestCombo = 0;
        achievements = 0;
        paused = false;
        gameOver = false;
        unlockBits = 1;
        unlockBits = 257;
        if(purge)
        {
            EntryStore.entries = null;
            EntryStore.saveBlocked = false;
        }
        LevelScreen.skin = 0;
        LevelScreen.primaryVariant = 0;
        LevelScreen.secondaryVariant = 0;
    }

    /**
     * Writes one fixed layout to record 1 of store 1: name, player id, nine playCounts cells, totalPlays, bestCombo,
     * achievements, two flags, three bytes, unlockBits, then entry states. load must read exactly this order.
     * The buffer is zero-padded to 1024 bytes, and longer content is written unpadded.
     */
    public static void save()
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try
        {
            baos = new ByteArrayOutputStream(1024);
            dos = new DataOutputStream(baos);
            dos.writeUTF(playerName);
            dos.writeInt(playerId);
            for(int row = 0; row < 3; row++)
            {
                for(int col = 0; col < 3; col++)
                {
                    dos.writeInt(playCounts[row][col]);
                }
            }
            dos.writeInt(totalPlays);
            dos.writeInt(bestCombo);
            dos.writeInt(achievements);
            dos.writeBoolean(paused);
            dos.writeBoolean(gameOver);
            // writeByte keeps only the low 8 bits, so readByte returns values above 127 as
            // negative numbers, for example 200 as -56.
            dos.writeByte(LevelScreen.skin);
            dos.writeByte(LevelScreen.primaryVariant);
            dos.writeByte(LevelScreen.secondaryVariant);
            dos.writeInt(unlockBits);
            EntryStore.writeEntryStates(dos);
            // Padding example: 300 bytes of content give pad 724 and a 1024-byte record.
            int pad = 1024 - baos.size();
            while(pad-- > 0)
            {
                baos.write(0);
            }
            baos.close();
            RecordStorage.writeRecord(1, 1, baos.toByteArray());
        }
        catch(IOException e)
        {
            // On a write failure only a short message is printed and no record is written.
            System.out.println("K2");
        }
        finally
        {
            try
            {
                // Closing a ByteArrayOutputStream has no effect, so closing it again here changes
                // nothing.
                if(baos != null)
                {
                    baos.close();
                }
                if(dos != null)
                {
                    dos.close();
                }
            }
            catch(IOException e)
            {
                System.out.println("K1");
            }
        }
    }

    public static void load(boolean restart)
    {
        boolean success = false;
        if(RecordStorage.hasRecords(1))
        {
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            try
            {
                byte[] data = RecordStorage.readRecord(1, 1);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                playerName = dis.readUTF();
                playerId = dis.readInt();
                playCounts = new int[3][3];
                for(int row = 0; row < 3; row++)
                {
                    for(int col = 0; col < 3; col++)
                    {
                        playCounts[row][col] = dis.readInt();
                    }
                }
                totalPlays = dis.readInt();
                bestCombo = dis.readInt();
                achievements = dis.readInt();
                paused = dis.readBoolean();
                gameOver = dis.readBoolean();
                LevelScreen.skin = dis.readByte();
                LevelScreen.primaryVariant = dis.readByte();
                LevelScreen.secondaryVariant = dis.readByte();
                unlockBits = dis.readInt();
                // success becomes true only after every earlier field has been read and EntryStore
                // accepts the entry states.
                success = EntryStore.readEntryStates(dis);
            }
            catch(IOException e)
            {
            }
            finally
            {
                try
                {
                    if(bais != null)
                    {
                        bais.close();
                    }
                    if(dis != null)
                    {
                        dis.close();
                    }
                }
                catch(IOException e)
                {
                }
            }
        }
        if(!success)
        {
            reset(restart);
            save();
            if(Display.premium)
            {
                EntryStore.saveEntries((LevelProgress[])null);
            }
        }
    }
}
