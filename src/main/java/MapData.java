/*
 * Loads fixed map tables once, then loads each page's cell lists and layer masks on first use, and
 * fills the shared sprites for the cells a layer's bit mask marks. Ids below 940 are cells, each
 * mapped by cellIndex to one of 755 tile slots, so cells can share a SpriteImage; ids from 940 up
 * index the 31 extras. loadTables must run before loadPageLayer. A layer loads its tile images in
 * two passes: first collecting and requesting the resource ids, then loading them into sprites.
 * unloadPageLayer clears a cell's layer bit only when no other loaded layer marks it, and frees a
 * page's tables once none of its layers is loaded.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class MapData {
   private static short[] groupSizes;
   private static byte[][] blobs;
   private static short[] tileTypes;
   private static SpriteImage[] tileObjects;
   private static byte[] tileBlobIndex;
   private static short[] cellIndex;
   private static byte[] cellLayer;
   private static byte[] cellValue;
   static int[] extraIds;
   private static short[] extraX;
   private static short[] extraY;
   private static byte[] extraKind;
   private static short[] groupLengths;
   static short[][] groupXs;
   static short[][] groupYs;
   static byte[][] groupKinds;
   static short[][] groupWidths;
   static short[][] groupHeights;
   private static boolean[] pageLoaded;
   private static short[] pageCounts;
   static byte[][] pageSizes;
   static short[][][] pageCellIds;
   static int[][][] pageCellValues;
   private static short[] subCounts;
   static byte[][] subSizes;
   static short[][][] subCellIds;
   static int[][][] subCellValues;
   private static short[] itemCounts;
   private static short[][] itemSizes;
   static short[][][] itemCellIds;
   static int[][][] itemCellValues;
   private static byte[] maskCounts;
   private static boolean[][] layerLoaded;
   private static byte[][][] layerMasks;
   static byte[][] layerFlags;
   private static int[][][] layerItemIds;

   public static void loadTables() {
      // pageLoaded is allocated near the end of the try, so non-null means the tables were read; a
      // failure before that leaves it null and the next call reads again.
      if(pageLoaded != null) {
         return;
      }
      try {
         DataInputStream in = Loader.openStream(50332249);
         Loader.release(50332249);
         blobs = new byte[6][];

         // Each of the six blobs is stored as a short length followed by its bytes.
         for(int i = 0; i < 6; ++i) {
            blobs[i] = new byte[in.readShort()];
            in.readFully(blobs[i]);
         }

         // Consumed by encodeCell to find which group a tile type belongs to.
         groupSizes = new short[17];

         for(int i = 0; i < 17; ++i) {
            groupSizes[i] = in.readShort();
         }

         tileTypes = new short[755];
         tileBlobIndex = new byte[755];
         tileObjects = new SpriteImage[755];

         for(int i = 0; i < 755; ++i) {
            tileTypes[i] = in.readShort();
            tileBlobIndex[i] = in.readByte();
         }

         cellIndex = new short[940];
         cellLayer = new byte[940];
         cellValue = new byte[940];

         for(int i = 0; i < 940; ++i) {
            cellIndex[i] = in.readShort();
            cellLayer[i] = in.readByte();
            cellValue[i] = in.readByte();
         }

         extraIds = new int[31];
         extraX = new short[31];
         extraY = new short[31];
         extraKind = new byte[31];

         for(int i = 0; i < 31; ++i) {
            extraIds[i] = in.readInt();
            extraX[i] = in.readShort();
            extraY[i] = in.readShort();
            extraKind[i] = in.readByte();
         }

         groupLengths = new short[19];
         groupXs = new short[19][];
         groupYs = new short[19][];
         groupKinds = new byte[19][];
         groupWidths = new short[19][];
         groupHeights = new short[19][];

         for(short group = 0; group < 19; ++group) {
            short length = in.readShort();
            groupLengths[group] = length;
            groupXs[group] = new short[length];
            groupYs[group] = new short[length];
            groupKinds[group] = new byte[length];
            groupWidths[group] = new short[length];
            groupHeights[group] = new short[length];

            for(int i = 0; i < length; ++i) {
               groupXs[group][i] = in.readShort();
               groupYs[group][i] = in.readShort();
               groupKinds[group][i] = in.readByte();
               groupWidths[group][i] = in.readShort();
               groupHeights[group][i] = in.readShort();
            }
         }

         // Per-page arrays are only sized here; loadPageLayer fills each page slot.
         pageLoaded = new boolean[18];
         layerItemIds = new int[18][][];
         pageCounts = new short[18];
         pageSizes = new byte[18][];
         pageCellIds = new short[18][][];
         pageCellValues = new int[18][][];
         subCounts = new short[18];
         subSizes = new byte[18][];
         subCellIds = new short[18][][];
         subCellValues = new int[18][][];
         itemCounts = new short[18];
         itemSizes = new short[18][];
         itemCellIds = new short[18][][];
         itemCellValues = new int[18][][];
         maskCounts = new byte[18];
         layerLoaded = new boolean[18][];
         layerMasks = new byte[18][][];
         layerFlags = new byte[18][];
         in.close();
      } catch (Exception e) {
         return;
      }
   }

   public static void loadPageLayer(int page, int layer) {
      try {
         // The flag is set before reading, so a read that throws is not retried, and later tables
         // of that page can stay null.
         if(!pageLoaded[page]) {
            pageLoaded[page] = true;
            DataInputStream in = Loader.openStream(page + 50332250);
            Loader.release(50332250 + page);
            short count = in.readShort();
            pageCounts[page] = count;
            pageSizes[page] = new byte[count];
            pageCellIds[page] = new short[count][];
            pageCellValues[page] = new int[count][];

            for(int i = 0; i < count; ++i) {
               byte size = in.readByte();
               pageSizes[page][i] = size;
               pageCellIds[page][i] = new short[size];
               pageCellValues[page][i] = new int[size];

               for(int j = 0; j < size; ++j) {
                  pageCellIds[page][i][j] = in.readShort();
                  // The high short is shifted into the upper 16 bits, and the low short is masked
                  // so its sign bits don't spill over. E.g. 1 and -1 give 0x0001FFFF = 131071.
                  pageCellValues[page][i][j] = in.readShort() << 16 | '\uffff' & in.readShort();
               }
            }

            short subCount = in.readShort();
            subCounts[page] = subCount;
            subSizes[page] = new byte[subCount];
            subCellIds[page] = new short[subCount][];
            subCellValues[page] = new int[subCount][];

            for(int i = 0; i < subCount; ++i) {
               byte size = in.readByte();
               subSizes[page][i] = size;
               subCellIds[page][i] = new short[size];
               subCellValues[page][i] = new int[size];

               for(int j = 0; j < size; ++j) {
                  subCellIds[page][i][j] = in.readShort();
                  subCellValues[page][i][j] = in.readShort() << 16 | '\uffff' & in.readShort();
               }
            }

            short itemCount = in.readShort();
            itemCounts[page] = itemCount;
            itemSizes[page] = new short[itemCount];
            itemCellIds[page] = new short[itemCount][];
            itemCellValues[page] = new int[itemCount][];

            for(int i = 0; i < itemCount; ++i) {
               byte size = in.readByte();
               itemSizes[page][i] = (short)size;
               itemCellIds[page][i] = new short[size];
               itemCellValues[page][i] = new int[size];

               for(int j = 0; j < size; ++j) {
                  itemCellIds[page][i][j] = in.readShort();
                  itemCellValues[page][i][j] = 10 * in.readShort();
               }
            }

            byte maskCount = in.readByte();
            layerItemIds[page] = new int[maskCount][];
            maskCounts[page] = maskCount;
            layerLoaded[page] = new boolean[maskCount];
            layerMasks[page] = new byte[maskCount][];
            layerFlags[page] = new byte[maskCount];

            for(int i = 0; i < maskCount; ++i) {
               int bitCount = in.readUnsignedShort();
               // Four header bytes plus one byte per eight bits, rounded up; e.g. 940 bits give 4
               // + 947 / 8 = 4 + 118 = 122 bytes.
               byte[] mask = new byte[4 + (bitCount + 7) / 8];
               Widget.WRITE_ULINT_BE((short)bitCount, 2, mask, 0);
               in.readFully(mask, 2, 2 + (bitCount + 7) / 8);
               layerMasks[page][i] = mask;
               layerFlags[page][i] = in.readByte();
            }

            in.close();
         }
      } catch (Exception e) {
      }

      // A layer is loaded once, until unloadPageLayer clears its flag.
      if(!layerLoaded[page][layer]) {
         layerLoaded[page][layer] = true;
         // bit set of the tile types whose image data still has to be loaded
         byte[] pending = new byte[85];
         Widget.WRITE_ULINT_BE((short)644, 2, pending, 0);
         int[] ids = null;

         // pass 0 collects and requests the needed resources, pass 1 loads them into the sprites
         for(int pass = 0; pass < 2; ++pass) {
            for(int cell = 0; cell < 940; ++cell) {
               if(BitUtils.isBitSet(layerMasks[page][layer], cell)) {
                  short type = tileTypes[cellIndex[cell]];
                  SpriteImage sprite = getCellObject(cell, true);
                  byte cellFlags = cellLayer[cell];
                  // Bit 24 + cellFlags of packedSize stands for this cell's layer variant;
                  // unloadPageLayer clears it. Cells with it set are skipped in both passes.
                  if((sprite.packedSize & 1 << 24 + cellFlags) == 0) {
                     if(pass == 0) {
                        // Only sprites without an image need a resource. One that already has an
                        // image gets loadImage with null data.
                        if(sprite.image == null) {
                           int added = 0;
                           int offset = 4 + type / 8;
                           byte bits = pending[offset];
                           // added is 1 only for a newly set bit, so the count in the header
                           // equals the number of distinct types, however many cells share a type.
                           if(!BitUtils.isBitSet(pending, type)) {
                              pending[offset] = (byte)(bits | 1 << type % 8);
                              added = 1;
                           }

                           Widget.WRITE_ULINT_BE((short)(BitUtils.readLength(pending) + added), 2, pending, 2);
                        } else {
                           sprite.loadImage(null, cellFlags);
                        }
                     } else {
                        // Resource ids come from encodeCell, matching the ids requested in pass 0.
                        byte[] data = Loader.loadResource(encodeCell(type));
                        // The same swap with the same blob runs before and after loadImage; tiles
                        // whose blob index is -1 skip both.
                        if(tileBlobIndex[cellIndex[cell]] != -1) {
                           ByteArrays.swapBytesAt41(data, blobs[tileBlobIndex[cellIndex[cell]]]);
                        }

                        sprite.loadImage(data, cellFlags);
                        if(tileBlobIndex[cellIndex[cell]] != -1) {
                           ByteArrays.swapBytesAt41(data, blobs[tileBlobIndex[cellIndex[cell]]]);
                        }
                     }
                  }
               }
            }

            if(pass == 0) {
               // Sized from the header count and filled in bit order. Pass 1 then releases the
               // same ids once the sprites are loaded.
               ids = new int[BitUtils.readLength(pending)];
               int n = 0;

               for(int i = 0; i < 644; ++i) {
                  if(BitUtils.isBitSet(pending, i)) {
                     ids[n++] = encodeCell(i);
                  }
               }

               Loader.load(ids);
            } else {
               Loader.releaseIds(ids);
            }
         }
      }
   }

   public static void unloadPageLayer(int page, int layer) {
      // Does nothing for a page whose tables aren't loaded.
      if(pageLoaded[page]) {
         boolean unloaded;
         if(layerLoaded[page][layer]) {
            layerLoaded[page][layer] = false;

            for(int cell = 0; cell < 940; ++cell) {
               SpriteImage sprite;
               if((sprite = getCellObject(cell, false)) != null) {
                  // a cell stays loaded while any other loaded layer still uses it
                  boolean inUse = false;

                  // The layer being unloaded was already marked unloaded above, so only other
                  // layers keep a cell in use.
                  for(int otherPage = 0; otherPage < 18 && !inUse; ++otherPage) {
                     if(pageLoaded[otherPage]) {
                        for(int otherLayer = 0; otherLayer < maskCounts[otherPage]; ++otherLayer) {
                           if(layerLoaded[otherPage][otherLayer] && BitUtils.isBitSet(layerMasks[otherPage][otherLayer], cell)) {
                              inUse = true;
                              break;
                           }
                        }
                     }
                  }

                  if(!inUse) {
                     byte cellFlags = cellLayer[cell];
                     // The image is dropped only when no layer bits remain on the sprite.
                     sprite.packedSize &= ~(1 << 24 + cellFlags);
                     if(!sprite.hasFlags()) {
                        sprite.image = null;
                     }

                     // Removes each of the layer's item ids from regions, shifting later regions
                     // and frames left, then copies the remaining prefix into shorter arrays. E.g.
                     // regions 5,7,9 with item 7 become 5,9,9 after the shift, then 5,9.
                     if(layerItemIds[page][layer] != null && sprite.regions != null) {
                        int[] itemIds = layerItemIds[page][layer];
                        int removed = 0;

                        for(int k = 0; k < itemIds.length; ++k) {
                           int itemId = itemIds[k];
                           int index = -1;

                           for(int r = 0; r < sprite.regions.length; ++r) {
                              if(sprite.regions[r] == itemId) {
                                 index = r;
                                 break;
                              }
                           }

                           if(index != -1) {
                              ++removed;

                              for(; index < sprite.regions.length - 1; ++index) {
                                 sprite.regions[index] = sprite.regions[index + 1];
                                 sprite.frames[index] = sprite.frames[index + 1];
                              }
                           }
                        }

                        // If every region was removed, both arrays become null rather than empty.
                        if(sprite.regions.length == removed) {
                           sprite.regions = null;
                           sprite.frames = null;
                        } else {
                           int[] regions = new int[sprite.regions.length - removed];
                           Image[] frames = new Image[sprite.frames.length - removed];
                           System.arraycopy(sprite.regions, 0, regions, 0, regions.length);
                           System.arraycopy(sprite.frames, 0, frames, 0, frames.length);
                           sprite.regions = regions;
                           sprite.frames = frames;
                        }
                     }

                     // Clearing the slot makes the next getCellObject with create=true build a new
                     // sprite.
                     if(!sprite.hasFlags()) {
                        setCellObject(cell, null);
                     }
                  }
               }
            }

            layerItemIds[page][layer] = null;
            unloaded = true;
         } else {
            unloaded = false;
         }

         if(unloaded) {
            boolean anyLoaded = false;

            for(int i = 0; i < maskCounts[page]; ++i) {
               if(layerLoaded[page][i]) {
                  anyLoaded = true;
                  break;
               }
            }

            // Frees the page's tables once none of its layers remains loaded; the next
            // loadPageLayer reads the page again.
            if(!anyLoaded && pageLoaded[page]) {
               pageLoaded[page] = false;
               layerItemIds[page] = null;
               pageSizes[page] = null;
               pageCellIds[page] = null;
               pageCellValues[page] = null;
               subSizes[page] = null;
               subCellIds[page] = null;
               subCellValues[page] = null;
               itemSizes[page] = null;
               itemCellIds[page] = null;
               itemCellValues[page] = null;
               layerLoaded[page] = null;
               layerMasks[page] = null;
               layerFlags[page] = null;
            }
         }
      }
   }

   public static int getCellValue(int id) {
      // Extras are indexed from 0 by id - 940.
      return isCell(id)?cellValue[id]:extraKind[id - 940];
   }

   static int getCellSize(int id) {
      int first;
      int second;
      if(isCell(id)) {
         SpriteImage sprite = getCellObject(id, false);
         // Bit 4 of the cell's layer byte swaps which sprite dimension goes first.
         if((cellLayer[id] & 4) == 0) {
            first = sprite.getWidth();
            second = sprite.getHeight();
         } else {
            first = sprite.getHeight();
            second = sprite.getWidth();
         }
      } else {
         int extra = id - 940;
         first = extraX[extra];
         second = extraY[extra];
      }

      // Packs first into the high 16 bits and second into the low 16, e.g. 32 and 16 give 32 ×
      // 65536 + 16 = 2097168.
      return first << 16 | second & 0xFFFF;
   }

   static boolean isCell(int id) {
      return id < 940;
   }

   private static void setCellObject(int cell, SpriteImage sprite) {
      tileObjects[cellIndex[cell]] = sprite;
   }

   static SpriteImage getCellObject(int cell, boolean create) {
      // Cells sharing a cellIndex share this sprite, so changing it affects each of them.
      SpriteImage sprite = tileObjects[cellIndex[cell]];
      if(create && sprite == null) {
         sprite = new SpriteImage();
         setCellObject(cell, sprite);
      }

      return sprite;
   }

   static byte getCellLayer(int cell) {
      return cellLayer[cell];
   }

   /**
    * Subtracts group sizes until the remainder falls inside a group, then adds the group number
    * shifted by 16 and the full index, not the remainder, to the base id.
    */
   private static int encodeCell(int index) {
      int group = 0;

      // find the group the index falls into
      for(int rest = index; rest >= groupSizes[group]; rest -= groupSizes[group], ++group) {
      }

      return 571015788 + (group << 16) + index;
   }
}
