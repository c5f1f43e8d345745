/*
 * Checks IOPort's access to the bits of its 8-bit value, and that CRC32.check gives the well-known
 * CRC-32 check value for "123456789".
 */
package Model;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

//The IO board's port bits and the CRC-32 that signs its messages
class IoBoardTest
{
    @Test
    void bitsOutsideTheByteAreRefused()
    {
        IOPort p = new IOPort(0, true);
        p.setBit(0);
        p.setBit(7);
        p.setBit(2);
        p.clearBit(2);
        // Bits 0 and 7 are set, and bit 2 is set then cleared: 0x01 + 0x80 is 0x81.
        assertEquals(0x81, p.getVal());
        assertEquals(Optional.of(true), p.getBit(7));
        assertEquals(Optional.of(false), p.getBit(2));
        // Bit numbers outside 0 to 7 return false or empty and leave the value as it was.
        assertFalse(p.setBit(8));
        assertFalse(p.clearBit(-1));
        assertEquals(Optional.empty(), p.getBit(8));
        assertEquals(0x81, p.getVal());
    }

    @Test
    void crcIsTheStandardCrc32AsASignedInt()
    {
        // The unsigned 32-bit CRC is narrowed to int, so 0xCBF43926 comes back as a negative int.
        assertEquals(0xCBF43926, CRC32.check("123456789"));
    }
}
