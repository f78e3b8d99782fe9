package com.lanvebex.thbbuilderclient.statusList;

import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;

import java.time.Instant;

/**
 * Binary encoding of status list entries. The phyid is converted to binary without sanity check of its hex format. It is based on
 * constant length of buffers, which is achieved thanks to the constant length of phyids.
 * <p>
 * One binary record is formatted as : phyid (16B) | timestamp (8B) | status (1B) | ntss (1B) | did (4B) = 30 Bytes.
 * <p>
 * Everything is encoded in big endian.
 */

public class UglyBinaryStuff {

    /**
     * The field sizes fix every offset: phyid 0-15, timestamp 16-23, status 24, ntss 25, did
     * 26-29. Changing any size makes existing files decode wrongly.
     */
    public static final int     PHYID_BYTES  = 16;
    public static final int     TS_BYTES     = 8;
    public static final int     AS_BYTES     = 1;
    public static final int     NTIMES_BYTES = 1;
    public static final int     DID_BYTES    = 4;
    public static final int     ENTRY_BYTES  = PHYID_BYTES + TS_BYTES + AS_BYTES + NTIMES_BYTES + DID_BYTES;
    /**
     * This must stay a multiple of ENTRY_BYTES (3000 = 100 x 30), because decodeBufferAndFilter
     * steps through whole buffers 30 bytes at a time.
     */
    public static final int     NIO_CHANNEL_READ_BUFFER_BIG = 3000; // 100* 30

    /** Encode buffer will only contain 1 entry, always */
    private static byte[]       writeBuffer  = new byte[ENTRY_BYTES];

    /**
     * The phyid string is built from a single shared char buffer
     */
    private final static char[] hexArray        = "0123456789ABCDEF".toCharArray();
    /**
     * This buffer is shared by every decode. The shown callers decode only inside readSL, under
     * REGULAR_LOCK.
     */
    private final static char[] hexReadBuffer   = new char[PHYID_BYTES * 2];

    public static final byte ONE = (byte) 1;

    /* PHYID ************************************** */

    /**
     * The binary phyid is converted to an uppercase hexadecimal string
     * @return
     */
    private static String hexBytesToString(byte[] bytes, int indexOfFirst) {
        for (int j = 0; j < PHYID_BYTES; j++) {
            int v = bytes[j + indexOfFirst] & 0xFF;
            // The high nibble comes first, so byte 0xBD becomes 'B' then 'D'.
            hexReadBuffer[2*j] = hexArray[v >>> 4];
            hexReadBuffer[2*j + 1] = hexArray[v & 0x0F];
        }
        return new String(hexReadBuffer);
    }

    private static void hexStrToByteArray(String hexStr) {
        // A phyid shorter than 32 chars throws StringIndexOutOfBoundsException, and extra chars
        // are ignored. Character.digit also accepts lowercase, and a non-hex char gives -1, which
        // is written unchecked.
        int hexStrLength = PHYID_BYTES * 2; // we assume the phyid has exactly this length
        for (int i = 0; i < hexStrLength; i += 2) {
            writeBuffer[i / 2] = (byte) ((Character.digit(hexStr.charAt(i), 16) << 4) + Character.digit(hexStr.charAt(i + 1), 16));
        }
    }

    /* TIMESTAMP ********************************** */

    private static void longToBytes(long value, int startIndex) {
        // Big endian: the lowest byte goes last, so 1 is stored as seven 0x00 bytes followed by
        // 0x01.
        for (int i = TS_BYTES - 1; i >= 0; i--) {
            writeBuffer[i + startIndex] = (byte) (value & 0xFF);
            value = value >> 8;
        }
    }

    private static long bytesToLong(byte[] bytes, int startIndex) {
        long v = 0;
        for (int i = startIndex; i < startIndex + TS_BYTES; i++) {
            // Masking with 0xff stops a negative byte from sign-extending over the bits already
            // shifted in.
            v = (v << 8) | (bytes[i] & 0xff);
        }
        return v;
    }

    /* DID ****************************************** */


    private static void intToBytes(int value, int startIndex) {
        // Big endian over 4 bytes, so 258 is stored as 00 00 01 02.
        for (int i = DID_BYTES - 1; i >= 0; i--) {
            writeBuffer[i+startIndex] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }

    private static int bytesToInt(byte[] bytes, int startIndex) {
        int v = 0;
        for (int i = startIndex; i < startIndex + DID_BYTES; i++) {
            v = (v << 8) | (bytes[i] & 0xff);
        }
        return v;
    }

    /* AS ************************ */

    private static void asToBin(ThumbnailRepStatus p, int startIndex) {
        // Only the ordinal is stored, so reordering or inserting ThumbnailRepStatus constants
        // changes how existing files decode.
        writeBuffer[startIndex] = (byte) p.ordinal();
    }

    /**
     * A stored ordinal with no matching constant throws ArrayIndexOutOfBoundsException.
     */
    private static ThumbnailRepStatus asbinToStatus(byte[] bytes, int startIndex) {
        // The stored ordinal is not checked
        return ThumbnailRepStatus.values()[bytes[startIndex] & 0xFF];
    }

    /* READ / WRITE ****************************************** */
    /**
     * @param uppercaseHexPhyid - Physical Id of the object, in uppercase hexa format Ex: BD7AE6CBCF1C4100E1F61724FE4783B0
     * @param status - Global status of the Representation request
     * @param epochSeconds - Unix timestamp
     * @param ntss - The number of status seen
     * @param numDids - The did value stored with the entry
     */
    private static void encodeInternal(String uppercaseHexPhyid, ThumbnailRepStatus status, long epochSeconds, byte ntss, int numDids) {
        hexStrToByteArray(uppercaseHexPhyid);
        longToBytes(epochSeconds, PHYID_BYTES);
        asToBin(status,  PHYID_BYTES + TS_BYTES);
        writeBuffer[PHYID_BYTES + TS_BYTES + AS_BYTES] = ntss;
        intToBytes(numDids, PHYID_BYTES + TS_BYTES + AS_BYTES + NTIMES_BYTES);
    }

    /**
     * Convert phyid,as and ts to byt for writing into file
     */
    public static synchronized byte[] encode(String uppercaseHexPhyid, ThumbnailRepStatus status, long epochSeconds, byte ntss, int did) {
        encodeInternal(uppercaseHexPhyid, status, epochSeconds, ntss, did);
        // Returns a copy of the shared writeBuffer, so a compaction and a regular update, which
        // hold different locks, never write each other's bytes.
        return writeBuffer.clone();
    }

    /**
     * Convert phyid,as and ts to byt for writing into file
     */
    public static synchronized byte[] encode(String uppercaseHexPhyid, ThumbnailRepStatus status, byte ntss, int did) {
        // Stores the current time in whole seconds.
        Instant epochSecondsNow = Instant.now();
        encodeInternal(uppercaseHexPhyid, status, epochSecondsNow.getEpochSecond(), ntss, did);
        return writeBuffer.clone();
    }

    public static StatusListOnDisk.StatusListLowLevelEntry decodeInternal(byte[] readBuffer, int startIndexOfKnownObject) {
        String phyId = hexBytesToString(readBuffer, startIndexOfKnownObject);
        long timestamp = bytesToLong(readBuffer, startIndexOfKnownObject + PHYID_BYTES);
        ThumbnailRepStatus repStatus = asbinToStatus(readBuffer, startIndexOfKnownObject + PHYID_BYTES + TS_BYTES);
        // ntss is a signed byte, so a stored 0xC8 reads back as -56.
        byte ntss = readBuffer[startIndexOfKnownObject + PHYID_BYTES + TS_BYTES + AS_BYTES];
        int did = bytesToInt(readBuffer, startIndexOfKnownObject + PHYID_BYTES + TS_BYTES + AS_BYTES + NTIMES_BYTES);
        return new StatusListOnDisk.StatusListLowLevelEntry(phyId, timestamp, repStatus, ntss, did);
    }

    /**
     * Read a buffer containing status list entries from disk, decode them and feed them to the accumulator,
     * filter is applied when read
     * @param readBuffer
     */
    public static void decodeBufferAndFilter(byte[] readBuffer, IStatusListReadFromDisk.ReadFilter filter, ResultAccumulator resultAcc) {
        // The loop steps by ENTRY_BYTES, so the buffer length must be a multiple of 30. A shorter
        // tail throws ArrayIndexOutOfBoundsException.
        for(int i = 0; i < readBuffer.length; i+= ENTRY_BYTES) {
            StatusListOnDisk.StatusListLowLevelEntry entry = decodeInternal(readBuffer, i);
            // A Synthesis only keeps entries that pass the filter. Nothing is merged or removed
            // for it here.
            if (resultAcc instanceof ResultAccumulator.Synthesis) {
                if (filter.filter(entry)) {
                    resultAcc.accumulate(entry);
                }
                continue;
            }
            boolean isInterval = filter.filter(entry);
            if (isInterval) {
                // When NTSS is computed, the new entry first merges the counts of the entry
                // already held for its phyid, then is accumulated.
                if (resultAcc.computeNTSS() && resultAcc.contains(entry.phyid)) {
                    entry.mergentss(((ResultAccumulator.Full) resultAcc).get(entry.phyid), isInterval);
                }
                resultAcc.accumulate(entry);
            } else if (resultAcc.contains(entry.phyid) && (!resultAcc.computeNTSS() || entry.status != ThumbnailRepStatus.IN_WORK)) {
                // A filtered-out entry removes the already accumulated one, unless NTSS are computed and it is IN_WORK
                resultAcc.remove(entry.phyid);
            }
        }
    }

}
