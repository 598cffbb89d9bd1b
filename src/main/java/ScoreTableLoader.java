import java.io.DataInputStream;
import java.util.Vector;

/**
 * Reads the downloaded score tables into entries and count.
 */
public final class ScoreTableLoader {
    public static int count;
    public static ItemData[] entries;

    /**
     * Loads the score tables from the stream then
     * populates {@code count} and {@code entries}.
     *
     * @param entryData The stream to read from
     * @return true if there was nothing to load or tables were loaded, false otherwise.
     */
    public static boolean load(DataInputStream entryData) {
        if (entryData == null) {
            return false;
        }

        int rank;
        int playerId;
        try {
            
            // Read the entry count
            count = entryData.readShort();
            // A zero or negative count returns true but leaves entries as they were.
            if (count <= 0) return true;
            Vector keptTables = new Vector();

            // Load the scores

            for (int i = 0; i < count; ++i) {
                ItemData entry = new ItemData();
                // Get entry data
                entry.id = entryData.readInt();

                // Convert ID 
                if (Display.legacyIds) {
                    // With legacy ids, ids above 20000 are shifted down by 20000 and all others
                    // map to 0.
                    if (entry.id > 20000) {
                        entry.id -= 20000;
                    } else {
                        entry.id = 0;
                    }
                }

                // The local table takes its title from the string table,
                // the others from the matching level entry
                if (entry.id == 10000 + NetworkClient.clientKind) {
                    entry.title = Loader.getString(570360204);
                } else {
                    LevelProgress progress;
                    if ((progress = EntryStore.findEntryById(entry.id)) != null) {
                        entry.title = progress.names[0];
                    } else {
                        entry.title = null;
                    }
                }

                // Get data
                short rowCount = entryData.readShort();
                Vector rowNames = new Vector();
                Vector rowValues = new Vector();
                // Every row must be read, even past the tenth, to keep the stream in step for the
                // next table.
                for (int j = 0; j < rowCount; ++j) {
                    playerId = entryData.readInt();
                    rank = entryData.readInt();
                    String name = entryData.readUTF();
                    int score = entryData.readInt();

                    // Row matching the selected slot
                    if (playerId == SaveGame.playerId) {
                        entry.score = rank;
                        entry.moves = score;
                    }

                    // Populate the top 10 scores
                    if (j < 10 && score != 0) {
                        rowNames.addElement(name);
                        rowValues.addElement(new Integer(score));
                    }
                }

                // rowValues never exceeds 10 or rowCount, so this equals its size and the copy
                // loop below stays in bounds.
                entry.values = new int[Math.min(Math.min(rowCount, rowValues.size()), 10)];
                entry.labels = new String[entry.values.length];

                for (int j = 0; j < rowNames.size(); ++j) {
                    entry.labels[j] = rowNames.elementAt(j).toString();
                    entry.values[j] = Integer.parseInt(rowValues.elementAt(j).toString());
                }

                // Keep the local table and any table with a known title
                if (entry.id == 10000 + NetworkClient.clientKind) {
                    keptTables.addElement(entry);
                } else if (entry.title != null) {
                    keptTables.addElement(entry);
                }
            }

            // Build the scores list
            if ((count = keptTables.size()) != 0) {
                entries = new ItemData[count];
                for (int i = 0; i < count; ++i) {
                    entries[i] = (ItemData) keptTables.elementAt(i);
                    if (entries[i].id == 10000 + NetworkClient.clientKind) {
                        // Makes the local table the one selected on the score screen.
                        MenuScreen.currentIndex = i;
                    }
                }
                return true;
            } else {
                entries = null;
                return false;
            }
        } catch (Exception e) {
            entries = null;
            e.printStackTrace();
            System.out.print(e.toString());
        }



        return false;
    }
}
