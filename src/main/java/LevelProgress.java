/*
 * Holds one stage's progress: id, lock flag, sort key, up to four names, 3 by 3 tables of best
 * scores and grades, and a play count. readFrom and writeTo share one layout: an int stage id, a
 * field count byte and a padding byte, then for each field a type byte, a padding byte and a
 * value. Only the id, lock, sort key and names are serialized, and reset must run before the score
 * methods, which index the tables directly.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LevelProgress {
    public int stageId;
    public boolean isLocked, hasName;
    public int sortKey;
    public String[] names = new String[4];
    public int[][] bestScores;
    public byte[][] bestGrades;
    public boolean enabled = true;
    public int playCount;
    private static String emptyMarker = "n";

    public final boolean readFrom(DataInputStream entryData) throws IOException
    {
        if (entryData == null) {
            return false;
        }
        this.stageId = entryData.readInt();

        // The byte after the count is read and ignored, matching the zero that writeTo puts there.
        byte fieldCount = entryData.readByte();  
        entryData.readByte();

        for (int i = 0; i < fieldCount; ++i) {
            byte fieldType = entryData.readByte();
            entryData.readByte();
            if (fieldType > 6) {
                // Unknown field types are skipped
                entryData.readUTF();
            } else if (fieldType == 4) {
                this.isLocked = entryData.readShort() == 1;
            } else if (fieldType == 5) {
                this.sortKey = entryData.readShort();
            } else if (fieldType == 3) {
                // Only names[3] turns the empty marker back into null; for types 0 to 2 the string
                // n is kept as read, even though writeTo stores n for every null name.
                this.names[fieldType] = entryData.readUTF();
                // The empty marker means that no name was stored
                if (this.names[3].equals(emptyMarker)) {
                    this.names[fieldType] = null;
                }
            } else {
                this.names[fieldType] = entryData.readUTF();
            }
        }
        if (this.names[3] != null) {
            this.hasName = true;
        }
        return true;
    }

    /**
     * Writes this entry to a stream.
     * @param entryData the stream to write to
     * @throws IOException
     */
    public final void writeTo(DataOutputStream entryData) throws IOException {
        if (entryData == null) {
            return;
        }
        entryData.writeInt(this.stageId);
        entryData.writeByte(6);
        entryData.writeByte(0);
        for (int i = 0; i < 6; ++i) {
            entryData.write(i);
            entryData.writeByte(0);
            if (i == 4) {
                if (this.isLocked) {
                    entryData.writeShort(1);
                } else {
                    entryData.writeShort(0);
                }
            } else if (i == 5) {
                // The cast keeps the low 16 bits, so a sortKey of 40000 is written and read back
                // as -25536.
                entryData.writeShort((short)this.sortKey);
            } else if (this.names[i] != null) {
                entryData.writeUTF(this.names[i]);
            } else {
                entryData.writeUTF(emptyMarker);
            }
        }
    }
    
    public final void reset() {
        int row;
        this.bestScores = new int[3][3];
        this.bestGrades = new byte[3][3];
        for(row = 0; row < 3; ++row) {
           for(int col = 0; col < 3; ++col) {
              this.bestScores[row][col] = 0;
              this.bestGrades[row][col] = 0;
           }
        }
  
        // A locked stage starts disabled.
        this.enabled = !this.isLocked;
        this.playCount = 0;
     }

    public final int totalBestScore() {
        if (this.bestScores == null) {
            return 0;
        }
        // Sums, for each column, the largest score over the three rows; e.g. columns holding 10,
        // 30, 20 and 5, 0, 0 and 0, 0, 7 give 30 + 5 + 7 = 42.
        return Math.max(Math.max(this.bestScores[0][0], this.bestScores[1][0]), this.bestScores[2][0])
                + Math.max(Math.max(this.bestScores[0][1], this.bestScores[1][1]), this.bestScores[2][1])
                + Math.max(Math.max(this.bestScores[0][2], this.bestScores[1][2]), this.bestScores[2][2]);
    }

    public final boolean updateBest(byte row, byte col, int score, byte grade) {
        if (score > 0) {
            ++this.playCount;
        }

        // Only a strictly higher score replaces the best and its grade, so an equal score keeps
        // the earlier grade, while playCount above still counts every positive score.
        if (score > this.bestScores[row][col]) {
            this.bestScores[row][col] = score;
            this.bestGrades[row][col] = grade;
            return true;
        }
        return false;
    }
}
