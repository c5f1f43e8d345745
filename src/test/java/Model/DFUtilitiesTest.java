/*
 * Checks DFUtilities' Modbus RTU helpers against fixed byte frames. The read and write requests
 * must match exactly, and readBackRegResponse must turn a good reply into register values. Short
 * replies, replies from another unit and exception replies must come back as one of its two
 * sentinel codes in the first element.
 */
package Model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

//Modbus RTU frames, their CRC, and the reading of replies
class DFUtilitiesTest
{
    @Test
    void framesCarryTheirCrcLowByteFirst()
    {
        // Unit 0x0A, function 0x03, start register 0x2102 passed as its upper and lower byte, a
        // count of 2 as two bytes, then the two CRC bytes with the low one first.
        assertArrayEquals(new byte[]{0x0A, 0x03, 0x21, 0x02, 0x00, 0x02, 0x6E, (byte) 0x8C},
                DFUtilities.modbusReadRegRTU((byte) 0x0A, (byte) 0x21, (byte) 0x02, 2));
        // The register number 0x0001 and the value 3 are given as ints here and come out as two
        // big-endian bytes each, after unit 1 and function 0x06.
        assertArrayEquals(new byte[]{0x01, 0x06, 0x00, 0x01, 0x00, 0x03, (byte) 0x98, 0x0B},
                DFUtilities.modbusWriteSingleRegRTU((byte) 0x01, 0x0001, 3));
    }

    @Test
    void readBackRegResponseReadsValuesAndFlagsBadReplies()
    {
        // Unit 0x14 answers with a byte count of 4, so there are two registers read big-endian:
        // 0x1388 is 5000 and 0x0032 is 50. The last two bytes are zeros.
        byte[] reply = {0x14, 0x03, 0x04, 0x13, (byte) 0x88, 0x00, 0x32, 0, 0};
        assertArrayEquals(new int[]{5000, 50}, DFUtilities.readBackRegResponse((byte) 0x14, reply), "a value a register");
        // A reply too short to hold its header, or one holding fewer bytes than its count of 4
        // promises, gives FAILED_RTU_RESPONSE.
        assertEquals(DFUtilities.FAILED_RTU_RESPONSE, DFUtilities.readBackRegResponse((byte) 0x14, new byte[]{0x14, 0x03})[0]);
        assertEquals(DFUtilities.FAILED_RTU_RESPONSE, DFUtilities.readBackRegResponse((byte) 0x14, new byte[]{0x14, 0x03, 0x04, 0x13})[0]);
        // Asking for unit 0x15 while unit 0x14 answers, or getting function 0x83 (0x03 with its
        // high bit set), gives RTU_ERROR_CODE instead.
        assertEquals(DFUtilities.RTU_ERROR_CODE, DFUtilities.readBackRegResponse((byte) 0x15, reply)[0]);
        assertEquals(DFUtilities.RTU_ERROR_CODE, DFUtilities.readBackRegResponse((byte) 0x14, new byte[]{0x14, (byte) 0x83, 0x02, 0, 0})[0]);
    }
}
