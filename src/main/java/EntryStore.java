/*
 * Builds and keeps the shared list of level progress records in the static entries array. reload
 * parses records from a bundled stream with readEntries, which also sorts them by sortKey. In
 * premium mode reload merges them with a list fetched from NetworkClient; a fresh remote list is
 * written to record storage by saveEntries, and when none arrives the saved copy is read back by
 * loadSavedEntries. writeEntryStates and readEntryStates serialize per-entry play state keyed by
 * stage id. findEntryById also sets LevelScreen.currentEntryId, so every lookup moves that index.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class EntryStore {
   /**
    * Sorted by sortKey when built by readEntries; stays null until reload produces a list, and
    * while null, readEntryStates reads nothing and getUnlockedId returns 0.
    */
   public static LevelProgress[] entries;
   /**
    * Only readEntries sets this, and only when its markReloaded argument is true.
    */
   public static boolean reloaded = false;
   public static boolean saveBlocked = false;

   /**
    * Reads a short count followed by that many records. If any record's readFrom returns false,
    * the whole list is discarded and null is returned; a null stream also gives null.
    */
   public static LevelProgress[] readEntries(DataInputStream in, boolean markReloaded) throws IOException {
      if(in == null) {
         return null;
      }
      short count = in.readShort();
      LevelProgress[] result = new LevelProgress[count];

      for(int i = 0; i < count; ++i) {
         LevelProgress entry;
         if(!(entry = new LevelProgress()).readFrom(in)) {
            return null;
         }

         entry.reset();
         result[i] = entry;
      }

      // one bubble pass brings the smallest time limit to the front, where it bounds the insertion sort
      for(int i = result.length - 1; i > 0; --i) {
         if(result[i].sortKey < result[i - 1].sortKey) {
            LevelProgress swap = result[i - 1];
            result[i - 1] = result[i];
            result[i] = swap;
         }
      }

      // Positions 0 and 1 are already in order once the minimum sits at 0, so insertion starts at
      // 2. The minimum also stops the inner loop before j reaches 0. Example keys 5,3,9,1: the
      // bubble pass gives 1,5,3,9, then i=2 shifts 5 right to give 1,3,5,9, and i=3 leaves 9 in
      // place.
      for(int i = 2; i < result.length; ++i) {
         int j = i;
         LevelProgress entry = result[i];

         for(; entry.sortKey < result[j - 1].sortKey; --j) {
            result[j] = result[j - 1];
         }

         result[j] = entry;
      }

      if(markReloaded) {
         reloaded = true;
      }

      return result;
   }

   /**
    * Combines the remote list with local entries whose stageId the remote list lacks. If neither
    * list exists, the result is null. If only one exists, that one is returned.
    */
   private static LevelProgress[] mergeEntries(LevelProgress[] remote, LevelProgress[] local) {
      // An empty remote list is handled like no remote list at all.
      if(remote != null && remote.length == 0) {
         remote = null;
      }

      // Without a remote list, the last saved remote list is used instead. A fresh remote list
      // first overwrites that saved copy.
      if(remote == null) {
         remote = loadSavedEntries();
      } else {
         saveEntries(remote);
      }

      if(remote == null && local == null) {
         return null;
      } else if(remote != null && local != null) {
         Vector merged = new Vector();
         Vector missing = new Vector();
         int namedCount = 0;

         // Counts the named local entries and collects into missing every local entry whose
         // stageId is absent from remote.
         for(int i = 0; i < local.length; ++i) {
            boolean found = false;
            if(local[i].hasName) {
               ++namedCount;
            }

            for(int j = 0; j < remote.length; ++j) {
               if(local[i].stageId == remote[j].stageId) {
                  found = true;
                  break;
               }
            }

            if(!found) {
               missing.addElement(local[i]);
            }
         }

         if(missing.size() == 0) {
            return remote;
         }

         // If no local entry is named, the missing entries go first, followed by all remote
         // entries in order.
         if(namedCount == 0) {
            merged = missing;

            for(int i = 0; i < remote.length; ++i) {
               merged.addElement(remote[i]);
            }
         } else {
            // Each named remote entry is followed by a run of missing entries. The run starts at
            // the first named one with the same names[3] and continues through unnamed ones until
            // a named entry with a different names[3]. Example: remote A("x"), B and missing
            // m1("x"), m2 unnamed, m3("y") give A, m1, m2, B. m3 is left out unless some remote
            // entry is named "y".
            for(int i = 0; i < remote.length; ++i) {
               merged.addElement(remote[i]);
               if(remote[i].hasName) {
                  boolean matched = false;

                  for(int j = 0; j < missing.size(); ++j) {
                     LevelProgress entry = (LevelProgress)missing.elementAt(j);
                     if(entry.hasName) {
                        if(matched && !entry.names[3].equals(remote[i].names[3])) {
                           break;
                        }

                        if(entry.names[3].equals(remote[i].names[3])) {
                           matched = true;
                        }
                     }

                     if(matched) {
                        // This changes the local record itself, so an entry placed here no longer
                        // counts as named and cannot start a later run.
                        entry.hasName = false;
                        entry.names[3] = null;
                        merged.addElement(entry);
                     }
                  }
               }
            }
         }

         LevelProgress[] result = new LevelProgress[merged.size()];

         for(int i = 0; i < result.length; ++i) {
            result[i] = (LevelProgress)merged.elementAt(i);
         }

         return result;
      } else {
         return remote == null?local:remote;
      }
   }

   public static LevelProgress findEntryById(int id) {
      if(entries != null) {
         for(int i = 0; i < entries.length; ++i) {
            if(entries[i].stageId == id) {
               // Side effect on every hit, including the lookups made by readEntryStates.
               LevelScreen.currentEntryId = i;
               return entries[i];
            }
         }
      }

      return null;
   }

   /**
    * Layout is a boolean flag, then, if true, a short count and each record's writeTo output; a
    * null or empty list writes only false.
    */
   public static void saveEntries(LevelProgress[] list) {
      ByteArrayOutputStream bytes = null;
      DataOutputStream out = null;

      try {
         bytes = new ByteArrayOutputStream();
         out = new DataOutputStream(bytes);
         if(list != null && list.length > 0) {
            out.writeBoolean(true);
            out.writeShort((short)list.length);

            for(int i = 0; i < list.length; ++i) {
               list[i].writeTo(out);
            }
         } else {
            out.writeBoolean(false);
         }

         bytes.close();
         bytes.close();
         // Replaces the stored record. On IOException nothing is written and the error is dropped.
         RecordStorage.writeRecord(1, 2, bytes.toByteArray());
      } catch (IOException e) {
      } finally {
         try {
            if(bytes != null) {
               bytes.close();
            }

            if(out != null) {
               out.close();
            }
         } catch (IOException e) {
         }
      }
   }

   private static LevelProgress[] loadSavedEntries() {
      LevelProgress[] result = null;
      if(RecordStorage.hasRecords(1)) {
         ByteArrayInputStream bytes = null;
         DataInputStream in = null;

         try {
            byte[] data = RecordStorage.readRecord(1, 2);
            if(data == null) {
               return null;
            }

            bytes = new ByteArrayInputStream(data);
            in = new DataInputStream(bytes);
            // A false flag, saved for an empty list, leaves the result null.
            if(in.readBoolean()) {
               result = readEntries(in, false);
            }
         } catch (IOException e) {
            return null;
         } finally {
            try {
               if(bytes != null) {
                  bytes.close();
               }

               if(in != null) {
                  in.close();
               }
            } catch (IOException e) {
            }
         }
      }

      return result;
   }

   /**
    * Layout is an int count, then per entry: stageId, enabled, playCount and a 3x3 grid of int
    * score plus byte grade. An empty or null list writes just 0.
    */
   public static void writeEntryStates(DataOutputStream out) {
      try {
         if(entries != null && entries.length != 0) {
            out.writeInt(entries.length);

            for(int i = 0; i < entries.length; ++i) {
               if(entries[i] != null) {
                  out.writeInt(entries[i].stageId);
                  out.writeBoolean(entries[i].enabled);
                  out.writeInt(entries[i].playCount);

                  for(int row = 0; row < 3; ++row) {
                     for(int col = 0; col < 3; ++col) {
                        out.writeInt(entries[i].bestScores[row][col]);
                        out.writeByte(entries[i].bestGrades[row][col]);
                     }
                  }
               }
            }
         } else {
            out.writeInt(0);
         }
      } catch (IOException e) {
         System.out.println("K3");
      }

   }

   /**
    * Matches records by stage id, so entries added, removed or reordered since the save don't
    * misalign the rest. Returns false on any exception; records applied before the failure stay
    * applied.
    */
   public static boolean readEntryStates(DataInputStream in) {
      if(entries == null) {
         return true;
      } else {
         try {
            int count;
            if((count = in.readInt()) == 0) {
               return true;
            }

            for(int i = 0; i < count; ++i) {
               LevelProgress entry;
               if((entry = findEntryById(in.readInt())) != null) {
                  entry.enabled = in.readBoolean();
                  entry.playCount = in.readInt();

                  for(int row = 0; row < 3; ++row) {
                     for(int col = 0; col < 3; ++col) {
                        entry.bestScores[row][col] = in.readInt();
                        entry.bestGrades[row][col] = in.readByte();
                     }
                  }
               } else {
                  // skip the state of an entry that no longer exists
                  in.readBoolean();
                  in.readInt();

                  // With the boolean and int above, these pairs skip 1 + 4 + 9 × 5 = 50 bytes, the
                  // size of one entry as writeEntryStates writes it.
                  for(int j = 0; j < 9; ++j) {
                     in.readInt();
                     in.readByte();
                  }
               }
            }

            return true;
         } catch (Exception e) {
            System.out.println("K4");
            e.printStackTrace();
            System.out.print(e.toString());
            return false;
         }
      }
   }

   /**
    * Finds the first locked entry at or after the entry with the given id. It returns that entry's
    * stageId only if it is not enabled and every entry walking back to the nearest named entry, or
    * to index 0, has a nonzero total best score; otherwise it returns 0.
    */
   public static int getUnlockedId(int id) {
      int index = -1;
      if(entries == null) {
         return 0;
      } else {
         LevelProgress locked = null;

         for(int i = 0; i < entries.length; ++i) {
            LevelProgress entry = entries[i];
            if(entry.stageId == id) {
               index = i;
            }

            // index turns non-negative at the entry with the id, so the search begins there and
            // may pick that entry itself. Example: ids 10, 11, 12 with only 12 locked and id 11
            // give index 2. If entries 11 and 10 both have scores, reaching i=0 returns 12.
            if(entry != null && entry.isLocked && index >= 0) {
               locked = entry;
               index = i;
               break;
            }
         }

         if(locked == null) {
            return 0;
         } else if(locked.enabled) {
            return 0;
         } else {
            for(int i = index - 1; i >= 0; --i) {
               LevelProgress previous = entries[i];
               if(previous.bestScores == null || previous.totalBestScore() == 0) {
                  return 0;
               }

               if(previous.hasName || i == 0) {
                  return locked.stageId;
               }
            }

            return 0;
         }
      }
   }

   public static void reload() {
      // With this feature flag, only the bundled list is used: no merge and no SaveGame load. A
      // failed read leaves entries unchanged.
      if(Display.features[2]) {
         try {
            entries = readEntries(Loader.openStream(50332125), false);
         } catch (Exception e) {
         }

      } else {
         LevelProgress[] local;
         try {
            local = readEntries(Loader.openStream(50332125), false);
         } catch (Exception e) {
            local = null;
         }

         if(Display.premium) {
            LevelProgress[] remote = null;
            // A remote list is only fetched during the intro; otherwise mergeEntries falls back to
            // the saved copy.
            if(GameFlow.introPlaying) {
               remote = NetworkClient.fetchSongList();
            }

            if(NetworkClient.status != 4) {
               LoadingScreen.setContent(Loader.getString(570360199), Loader.getString(570360359), null);
            }

            entries = mergeEntries(remote, local);
         } else {
            entries = local;
         }

         // Saved play state is restored only when some list exists.
         if(entries != null) {
            SaveGame.load(false);
         }

      }
   }
}
