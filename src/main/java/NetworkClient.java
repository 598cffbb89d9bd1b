import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Network client that communicates with the game server via HTTP POST.
 * Builds request packets and parses the server's responses.
 */
public final class NetworkClient {

   // --- Constants ---

   /** Response opcode treated as an acknowledgement by the handshake (-4) */
   public static byte ackCode = -4;

   /** Client type identifier sent in network requests */
   public static byte clientKind = 2;

   /** Flags byte sent in network requests */
   public static byte sessionFlags = 0;

   /** Current command opcode for the pending network request */
   private static byte opcode;

   /** Current status: 0=error, 1=initial, 2=request in progress, 4=complete, ackCode on an ACK reply */
   public static int status = 1;

   /** Protocol magic number used in packet header */
   private static short protocolId = 7551;

   /** Raw payload bytes to send in the current request */
   private static byte[] payload = null;

   /** 18-byte packet header buffer */
   private static byte[] header = new byte[18];

   /** Base flags for header byte 17 */
   private static byte headerFlags = 4;

   // --- Download State ---

   /** Downloaded chunks, two in total */
   public static byte[][] chunks;

   /** Download progress: bytes received per chunk */
   private static int[] chunkOffsets;

   /** Current chunk being downloaded */
   public static int chunkIndex;

   // --- HTTP Connection Objects ---
   private static HttpConnection connection = null;
   private static OutputStream outputStream = null;
   private static DataInputStream inputStream = null;

   /** Full HTTP response body bytes */
   private static byte[] response = null;

   /**
    * Builds a complete network packet with the given payload.
    * Constructs an 18-byte header containing payload length, protocol ID,
    * opcode, and a checksum, then returns header+payload concatenated.
    *
    * @param payload the raw command data to include in the packet
    * @return the complete packet bytes (header + payload)
    */
   private static byte[] buildPacket(byte[] payload) {
      // The payload is kept in a static field, so buildPacket is not reentrant; the field holds
      // the last packet's payload until the next call replaces it.
      NetworkClient.payload = payload;
      int payloadLength = payload.length;

      // --- Build 18-byte header ---
      header[0] = 1;
      header[1] = 9;
      // The length takes two bytes, so a payload over 65535 bytes loses its high bits here while
      // the whole payload is still appended below.
      header[2] = (byte)(payloadLength >> 8); // Payload length high byte
      header[3] = (byte)payloadLength; // Payload length low byte
      // Bytes 4-7: zero
      header[4] = 0; header[5] = 0; header[6] = 0; header[7] = 0;

      // Bytes 8-9: Protocol ID (7551)
      header[8] = (byte)(protocolId >> 8);
      header[9] = (byte)protocolId;

      // Bytes 10-15: zero
      header[10] = 0; header[11] = 0; header[12] = 0;
      header[13] = 0; header[14] = 0; header[15] = 0;

      // Bytes 16-17: Opcode and flags
      header[16] = opcode;
      // Bit 32 is always ORed onto headerFlags, so with the default of 4 this byte is 36.
      header[17] = (byte)(headerFlags | 32);

      // --- Compute and write checksum into bytes 14-15 ---
      // The checksum over header + payload is keyed by a digest of two fixed strings
      String keyStr = "sioux";
      // The control string is the protocol id followed by five "_0" groups, giving
      // "7551_0_0_0_0_0" for the default id.
      String controlStr = new StringBuffer().append(protocolId).append("_").append(0)
         .append("_").append(0).append("_").append(0)
         .append("_").append(0).append("_").append(0).toString();

      // Step 1: Initial checksum with "sioux" key (seed=0)
      int digest = CharSearch.hash(0, null, keyStr.getBytes(), 4);

      // Step 2: Resume checksum with control string
      digest = CharSearch.hash(digest, null, controlStr.getBytes(), 4);

      // Step 3: Write this digest into an 8-byte key (two halves)
      byte[] key = new byte[8];
      // The same 4-byte digest fills both halves of the key, so the 8-byte key carries only 32
      // bits of variation.
      Widget.WRITE_ULINT_BE(digest, 4, key, 0); // First 4 bytes
      Widget.WRITE_ULINT_BE(digest, 4, key, 4); // Last 4 bytes

      // Step 4: Final checksum over header + payload using the key
      byte[] headerBytes = header;
      byte[] payloadBytes = payload;
      // The checksum is taken while bytes 14-15 are still zero and is then written into them, so a
      // receiver must zero those bytes before checking it.
      digest = 0;
      if (headerBytes != null)
         digest = CharSearch.hash(0, key, headerBytes, 2);
      if (payloadBytes != null)
         digest = CharSearch.hash(digest, key, payloadBytes, 2);

      // Write checksum into header bytes 14-15
      Widget.WRITE_ULINT_BE(digest, 2, header, 14);

      // --- Concatenate header + payload ---
      int headerLen = header.length;
      int payloadLen = payload.length;
      // The packet is a new array, so later changes to the shared header buffer do not alter
      // packets already returned.
      byte[] packet = new byte[headerLen + payloadLen];
      System.arraycopy(header, 0, packet, 0, headerLen);
      System.arraycopy(payload, 0, packet, headerLen, payloadLen);
      return packet;
   }

   /**
    * Opens an HTTP connection to the game server and sends the given packet.
    * Reads the full response into NetworkClient.response.
    *
    * @param packet the packet bytes to send
    * @return the response bytes, or null on error
    */
   private static byte[] sendRequest(byte[] packet) {
      // The fields are cleared first so a failure before assignment cannot leave a previous
      // request's streams or response behind.
      connection = null;
      outputStream = null;
      inputStream = null;
      response = null;

      try {
         // Open connection to server URL from Display.serverUrl
         connection = (HttpConnection)Connector.open(Display.serverUrl,
            Connector.READ_WRITE, true);

         // Set HTTP POST method and headers
         connection.setRequestMethod("POST");
         connection.setRequestProperty("User-Agent",
            "Profile/MIDP-1.0 Configuration/CLDC-1.0");
         connection.setRequestProperty("Content-Type",
            "application/octet-stream");
         connection.setRequestProperty("Content-Length",
            String.valueOf(packet.length));
         connection.setRequestProperty("Connection", "close");

         // Write the packet data
         outputStream = connection.openOutputStream();
         outputStream.write(packet);
         outputStream.flush();
         // The output stream is closed before getResponseCode, so the whole body is written before
         // the request is completed.
         Widget.SAFE_DELETE_CLOSE(outputStream);

         // Trigger the request and get the response code
         connection.getResponseCode();

         // Open the response stream
         inputStream = connection.openDataInputStream();

         // Read the full response into a byte array
         // A reply with unknown length (-1) or zero length leaves response null, and callers then
         // treat the request as failed.
         int responseLength = (int)connection.getLength();
         if (responseLength > 0) {
            int totalRead = 0;
            int bytesRead = 0;
            response = new byte[responseLength];
            // If the stream ends early, read returns -1 and the partly filled buffer is dropped,
            // so callers treat the request as failed.
            while (totalRead != responseLength && bytesRead != -1) {
               bytesRead = inputStream.read(
                  response, totalRead, responseLength - totalRead);
               totalRead += bytesRead;
            }
            if (totalRead != responseLength) {
               response = null;
            }
         }

      } catch (Exception e) {
         // Any failure sets the error status here and drops a partly read response, so the
         // method returns null.
         status = 0; // error
         response = null;
      } finally {
         // The connection is closed on every path, whether the request succeeded or failed.
         closeConnection();

         // Restore full screen mode if needed
         if (Display.fullScreenNeeded) {
            Display.canvas.setFullScreenMode(false);
            Display.canvas.setFullScreenMode(true);
         }
      }

      // This returns the static field, which every caller sets back to null straight after
      // receiving it.
      return response;
   }

   /**
    * Closes all network streams and connection.
    * Defensive — safe to call multiple times.
    */
   public static void closeConnection() {
      // The output stream may already be closed by sendRequest; closing it a second time is
      // expected at this point.
      Widget.SAFE_DELETE_CLOSE(outputStream);

      if (connection != null) {
         try {
            connection.close();
         } catch (IOException e) {
            // Intentionally ignored
         }
      }

      Widget.SAFE_DELETE_CLOSE(inputStream);

      // Null out all references after closing
      outputStream = null;
      connection = null;
      inputStream = null;
   }

   /**
    * Requests the entry list by sending opcode 82 to the server.
    * Returns an array of LevelProgress entries, or null on failure.
    */
   public static LevelProgress[] fetchSongList() {
      status = 2;
      opcode = 82;

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      ByteArrayInputStream byteArrayIn = null;
      DataInputStream dataIn = null;

      try {
         dos.writeInt(SaveGame.playerId); // Player id
         dos.writeByte(0);                     // Zero
         dos.writeByte(sessionFlags);           // Session flags
         dos.writeByte(Display.platformId);     // Platform ID
         dos.writeByte(clientKind);             // Client type

         byte[] packet = buildPacket(baos.toByteArray());
         Widget.SAFE_DELETE_CLOSE(dos);
         Widget.SAFE_DELETE_CLOSE(baos);

         byte[] rawResponse = sendRequest(packet);
         // The static copy is cleared so a later request cannot pick up this body by mistake.
         response = null;

         if (rawResponse == null) {
            status = 0;
            return null;
         }

         byteArrayIn = new ByteArrayInputStream(rawResponse);
         dataIn = new DataInputStream(byteArrayIn);

         // Read and validate packet header
         byte[] packetHeader = new byte[6];
         try {
            dataIn.readFully(packetHeader);
            // If there are extra header bytes, skip them
            int bufferSize = (packetHeader[1] & 255) << 1;
            if (bufferSize > 6) {
               byte[] skip = new byte[bufferSize - 6];
               dataIn.readFully(skip);
            }
         } catch (Exception e) {
            status = 0;
            return null;
         }

         // Verify response opcode matches request
         if (packetHeader[4] != 82) {
            System.out.println("Unexpected response!");
            status = 0;
            return null;
         }

         // Parse entries
         LevelProgress[] entries = EntryStore.readEntries(dataIn, true);
         // A null entry list returns null with the error status.
         if (entries == null) {
            status = 0;
            return null;
         }

         status = 4;
         return entries;

      } catch (Exception e) {
         status = 0;
      } finally {
         Widget.SAFE_DELETE_CLOSE(dos);
         Widget.SAFE_DELETE_CLOSE(baos);
         Widget.SAFE_DELETE_CLOSE(dataIn);
         Widget.SAFE_DELETE_CLOSE(byteArrayIn);
      }

      return null;
   }

   /**
    * Downloads the next part of one of the two data chunks.
    * The chunks are downloaded in order, first chunk 0, then chunk 1.
    * @return true once chunk 1 is fully downloaded, false on error or while incomplete
    */
   public static boolean downloadChunk() {
      status = 2;
      opcode = 81;

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      ByteArrayInputStream byteArrayIn = null;
      DataInputStream dataIn = null;

      try {
         dos.writeInt(SaveGame.playerId);                 // Player id
         dos.writeByte(0);                                     // Zero
         dos.writeByte(sessionFlags);                           // Session flags
         dos.writeInt(LevelScreen.currentEntry.stageId);       // Current level ID
         // This field is the constant 16 on every chunk request.
         dos.writeShort(16);
         dos.writeByte(Display.platformId);                     // Platform ID
         dos.writeByte(chunkIndex);                             // Chunk index
         // The request sends the bytes already received, so after a partial part the server
         // continues from that offset.
         dos.writeInt(chunkOffsets[chunkIndex]);                // Current offset for this chunk
         dos.writeByte(clientKind);                             // Client type
         dos.writeByte(0);                                      // Zero

         byte[] packet = buildPacket(baos.toByteArray());
         Widget.SAFE_DELETE_CLOSE(dos);
         Widget.SAFE_DELETE_CLOSE(baos);

         byte[] rawResponse = sendRequest(packet);
         response = null;

         if (rawResponse == null) {
            status = 0;
            return false;
         }

         byteArrayIn = new ByteArrayInputStream(rawResponse);
         dataIn = new DataInputStream(byteArrayIn);

         // Read and validate packet header
         byte[] packetHeader = new byte[6];
         try {
            dataIn.readFully(packetHeader);
            int bufferSize = (packetHeader[1] & 255) << 1;
            if (bufferSize > 6) {
               byte[] skip = new byte[bufferSize - 6];
               dataIn.readFully(skip);
            }
         } catch (Exception e) {
            status = 0;
            return false;
         }

         // Verify response opcode
         if (packetHeader[4] != 81) {
            System.out.println("Unexpected response!");
            status = 0;
            return false;
         }

         // Skip response fields not used here
         dataIn.readInt();       // Response field 1 (unused)
         dataIn.readShort();     // Response field 2 (unused)
         dataIn.readByte();      // Response field 3 (unused)
         dataIn.readByte();      // Response field 4 (unused)
         int totalSize = dataIn.readInt();          // Total chunk size
         int chunkDataSize = dataIn.readInt();       // This part's data size

         // The part must be present in the response body
         if (totalSize < 0 || chunkDataSize < 0 || chunkDataSize > dataIn.available()) {
            status = 0;
            return false;
         }

         // Allocate chunk buffer if first part
         if (chunkOffsets[chunkIndex] == 0 || chunks[chunkIndex] == null) {
            chunks[chunkIndex] = new byte[totalSize];
         }

         // The part must fit into the remaining space of the chunk buffer
         if (chunks[chunkIndex].length != totalSize
               || chunkDataSize > totalSize - chunkOffsets[chunkIndex]) {
            status = 0;
            return false;
         }

         // Read chunk data from response
         byte[] chunkData = new byte[chunkDataSize];
         dataIn.readFully(chunkData);

         // Copy chunk data into the buffer at the correct offset
         System.arraycopy(chunkData, 0, chunks[chunkIndex],
            chunkOffsets[chunkIndex], chunkDataSize);
         chunkOffsets[chunkIndex] += chunkDataSize;

         // Check if this chunk is fully downloaded
         if (chunkOffsets[chunkIndex] == totalSize) {
            if (chunkIndex == 0) {
               // First chunk done, move to the second
               chunkIndex = 1;
            } else if (chunkIndex == 1) {
               // Second chunk done, all chunks complete
               status = 4;
               return true;
            }
         }

         // Status 4 means this part succeeded, even though the whole download may not be finished.
         status = 4;
         return false;

      } catch (Exception e) {
         status = 0;
      } finally {
         Widget.SAFE_DELETE_CLOSE(dos);
         Widget.SAFE_DELETE_CLOSE(baos);
         Widget.SAFE_DELETE_CLOSE(dataIn);
         Widget.SAFE_DELETE_CLOSE(byteArrayIn);
      }

      return false;
   }

   /**
    * Initializes the download state (chunk arrays and offsets).
    */
   public static void initChunks() {
      // This must run before downloadChunk, which indexes both arrays. chunkIndex is not reset
      // here.
      chunks = new byte[2][];
      chunkOffsets = new int[2];
      for (int i = 0; i < chunkOffsets.length; i++) {
         chunkOffsets[i] = 0;
      }
   }

   /**
    * Sends a handshake/registration request (opcode 84) to the server.
    * Includes the player's name.
    * @return true on success (status 4), false on error or an ACK reply
    */
   public static boolean handshake() {
      status = 2;
      opcode = 84;

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      ByteArrayInputStream byteArrayIn = null;
      DataInputStream dataIn = null;

      try {
         // Calculate UTF string length: null player name = 0, else name length + 2
         int playerNameLength = SaveGame.playerName == null ? 0 :
            SaveGame.playerName.length() + 2;
         int totalSize = playerNameLength + 2;
         dos.writeShort(totalSize);    // Size as short
         // The size is written twice; the byte copy keeps only the low 8 bits.
         dos.writeByte(totalSize);     // Size as byte

         dos.writeByte(1);
         if (SaveGame.playerName != null) {
            dos.writeUTF(SaveGame.playerName); // Player name (UTF-encoded)
         }

         byte[] packet = buildPacket(baos.toByteArray());
         Widget.SAFE_DELETE_CLOSE(dos);
         Widget.SAFE_DELETE_CLOSE(baos);

         byte[] rawResponse = sendRequest(packet);
         response = null;

         if (rawResponse == null) {
            status = 0;
            return false;
         }

         byteArrayIn = new ByteArrayInputStream(rawResponse);
         dataIn = new DataInputStream(byteArrayIn);

         // Read and validate packet header
         byte[] packetHeader = new byte[6];
         try {
            dataIn.readFully(packetHeader);
            int bufferSize = (packetHeader[1] & 255) << 1;
            if (bufferSize > 6) {
               byte[] skip = new byte[bufferSize - 6];
               dataIn.readFully(skip);
            }
         } catch (Exception e) {
            status = 0;
            return false;
         }

         // Check if ACK response
         if (packetHeader[4] == ackCode) {
            status = ackCode;
            return false;
         }

         // Verify opcode
         if (packetHeader[4] != 84) {
            System.out.println("Unexpected response!");
            status = 0;
            return false;
         }

         // Store the player id returned by the server
         SaveGame.playerId = dataIn.readInt();
         status = 4;
         return true;

      } catch (Exception e) {
         status = 0;
      } finally {
         Widget.SAFE_DELETE_CLOSE(dos);
         Widget.SAFE_DELETE_CLOSE(baos);
         Widget.SAFE_DELETE_CLOSE(dataIn);
         Widget.SAFE_DELETE_CLOSE(byteArrayIn);
      }

      return false;
   }

   /**
    * Sends a report/score submission (opcode 83) to the server.
    * Includes the player's name and all entry scores.
    * @return true on success (status 4), false on error
    */
   public static boolean sendReport() {
      status = 2;
      opcode = 83;

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      ByteArrayInputStream byteArrayIn = null;
      DataInputStream dataIn = null;

      try {
         dos.writeInt(SaveGame.playerId);                          // Player id
         dos.writeByte(0);                                              // Zero
         dos.writeByte(sessionFlags);                                    // Session flags
         dos.writeUTF(SaveGame.playerName);                             // Player name
         // The count includes the extra total entry written after the loop, and as a byte it wraps
         // above 127 entries.
         dos.writeByte((byte)(EntryStore.entries.length + 1));          // Entry count + 1
         dos.writeByte(Display.platformId);                             // Platform ID

         // Write each entry's id (offset by 20000 in bonus mode) and score
         int totalScore = 0;
         for (int i = 0; i < EntryStore.entries.length; i++) {
            // Adding 20000 keeps bonus-mode ids apart from normal-mode ids on the server.
            dos.writeInt(Display.legacyIds ? EntryStore.entries[i].stageId + 20000 :
               EntryStore.entries[i].stageId);
            int score = EntryStore.entries[i].totalBestScore();
            dos.writeInt(score);
            totalScore += score;
         }

         // Write total entry (id 10000 + clientKind, + 20000 if bonus mode)
         dos.writeInt(10000 + clientKind + (Display.legacyIds ? 20000 : 0));
         dos.writeInt(totalScore); // Final total score

         byte[] packet = buildPacket(baos.toByteArray());
         Widget.SAFE_DELETE_CLOSE(dos);
         Widget.SAFE_DELETE_CLOSE(baos);

         byte[] rawResponse = sendRequest(packet);
         response = null;

         if (rawResponse == null) {
            status = 0;
            return false;
         }

         byteArrayIn = new ByteArrayInputStream(rawResponse);
         dataIn = new DataInputStream(byteArrayIn);

         // Read and validate packet header
         byte[] packetHeader = new byte[6];
         try {
            dataIn.readFully(packetHeader);
            int bufferSize = (packetHeader[1] & 255) << 1;
            if (bufferSize > 6) {
               byte[] skip = new byte[bufferSize - 6];
               dataIn.readFully(skip);
            }
            if (packetHeader[4] != 83) {
               System.out.println("Unexpected response: " + packetHeader[4]);
               status = 0;
               return false;
            }
         } catch (Exception e) {
            status = 0;
            return false;
         }

         // Parse the score table from the response
         ScoreTableLoader.load(dataIn);
         status = 4;
         return true;

      } catch (Exception e) {
         status = 0;
      } finally {
         Widget.SAFE_DELETE_CLOSE(dos);
         Widget.SAFE_DELETE_CLOSE(baos);
         Widget.SAFE_DELETE_CLOSE(dataIn);
         Widget.SAFE_DELETE_CLOSE(byteArrayIn);
      }

      return false;
   }
}
