/*
 * Holds shared constants (folder paths, unit conversion factors and error sentinels) and static
 * helpers that build and parse Modbus RTU frames. The RTU builders pack the unit ID, function
 * code, register address and data into a byte array, then append the two CRC values that j2mod's
 * ModbusUtil.calculateCRC computes over the preceding bytes. intToHex supplies the big-endian byte
 * pairs they write. readBackRegResponse turns a function 3 reply back into register values, or
 * returns a one-element array holding a sentinel when the reply cannot be used.
 */
package Model;

import com.ghgande.j2mod.modbus.util.ModbusUtil;

import java.io.File;

public class DFUtilities
{
    /**
     * Every folder constant below builds on this one, so all job, motor and COM files live under a
     * Down_Feed folder in the user's home directory.
     */
    static final public String HOME_DIR = System.getProperty("user.home") + File.separator;
    static final public String DOWN_FEED_FOLDER = HOME_DIR + "Down_Feed" + File.separator;
    static final public String HEAD_POS_FOLDER = DOWN_FEED_FOLDER + "Motors" + File.separator;
    static final public String JOB_FOLDERS = DOWN_FEED_FOLDER + "Jobs" + File.separator;
    static final public String COM_FOLDER = DOWN_FEED_FOLDER + "COM_Settings" + File.separator;
    static final public String FAILURE_MESSAGE = "MESSAGE FALIED TO SEND";
    static final public String NO_RESPONSE_MESSAGE = "NO RESPONSE";
    static final public String SPECIAL_DEFAULT = "readOnlyDefault.json";
    static final public double IN_TO_MM = 25.4;
    static final public double MM_TO_IN = 1.0/IN_TO_MM;

    /**
     * Returned by readBackRegResponse when a reply is too short; RTU_ERROR_CODE marks a reply from
     * the wrong unit or with the wrong function code.
     */
    static final public int FAILED_RTU_RESPONSE = -66666666;
    static final public int RTU_ERROR_CODE = -666666667;

    static public String modbusASCII(int unitId, int register, int length)
    {
        String msg = ":";
        return null;
    }

    static public byte[] modbusReadRegRTU(byte unitID, byte hexUpperReg, byte hexLowerReg, int length)
    {
        // The frame is eight bytes: unit, function 3, two address bytes, two count bytes and two
        // CRC bytes. The count's upper byte is fixed at 0 and the cast keeps only the low 8 bits
        // of length, so 260 would request 4 registers.
        byte[] msg = new byte[8];
        msg[0] = unitID;
        msg[1] = 0x03;
        msg[2] = hexUpperReg;
        msg[3] = hexLowerReg;
        msg[4] = 0;
        msg[5] = (byte)length;
        int[] ret = ModbusUtil.calculateCRC(msg, 0, 6);
        msg[6] = (byte)ret[0];
        msg[7] = (byte)ret[1];

        return msg;
    }

    //length is the number of registers to write
    static public byte[] modbusWriteRegsRTU(byte unitID, byte hexUpperReg, byte hexLowerReg, int length, int[] values)
    {
        // The frame has seven header bytes, two bytes per register and two CRC bytes, so writing 2
        // registers takes 13 bytes. values must hold at least length entries or the loop throws
        // ArrayIndexOutOfBoundsException.
        byte[] msg = new byte[9 + length*2];
        msg[0] = unitID; // unit id
        msg[1] = 0x10; // command code = write multiple registers
        msg[2] = hexUpperReg; // upper byte of starting register
        msg[3] = hexLowerReg; // lower byte of starting register
        byte[] len = intToHex(length);
        msg[4] = len[0]; // upper byte of length
        msg[5] = len[1]; //lower byte of length
        msg[6] = (byte)(length*2); // total number of bytes written

        int currentInd = 7;

        for(int i = 0; i < length; i++)
        {
            byte[] val = intToHex(values[i]);
            msg[currentInd++] = val[0];
            msg[currentInd++] = val[1];
        }

        // currentInd now equals 7 + 2*length, which is both the number of bytes the CRC covers and
        // the index of the first CRC slot.
        int[] ret = ModbusUtil.calculateCRC(msg,0, currentInd);
        msg[currentInd++] = (byte)ret[0];
        msg[currentInd] = (byte)ret[1];

        return msg;
    }

    static public byte[] modbusWriteSingleRegRTU(byte unitID, byte hexUpperAddr, byte hexLowerAddr, int value)
    {
        byte[] msg = new byte[8];
        msg[0] = unitID; // unit id
        msg[1] = 0x06; // command code = write single value
        msg[2] = hexUpperAddr; // upper byte of starting register
        msg[3] = hexLowerAddr; // lower byte of starting register

        byte[] val = intToHex(value);
        msg[4] = val[0];
        msg[5] = val[1];

        int[] crc = ModbusUtil.calculateCRC(msg,0, 6);
        msg[6] = (byte)crc[0];
        msg[7] = (byte)crc[1];

        return msg;
    }

    static public int[] readBackRegResponse(byte devId, byte[] in)
    {
        if(in.length < 3)
            return new int[]{FAILED_RTU_RESPONSE}; // response too short to be valid

        if(in[0] != devId)
            return new int[]{RTU_ERROR_CODE};

        if(in[1] != 0x03) //if command code is not 3, then return error code
            return new int[]{RTU_ERROR_CODE};

        int byteCount = in[2] & 0xff;
        // An odd byte count gets one extra byte of room because the loop below reads data in
        // pairs. With byteCount 4 the reply needs at least 7 bytes, and any bytes after the data,
        // such as the CRC, are not read.
        if(in.length < 3 + byteCount + (byteCount & 1))
            return new int[]{FAILED_RTU_RESPONSE}; // response shorter than its byte count

        int[] results = new int[(byteCount + 1) / 2];

        for (int i = 0; i < byteCount; i+=2)
        {
            // The high byte is not masked, so it is sign-extended: bytes 0xFF 0x38 give -200,
            // while 0x01 0x2C give 300.
            int high = in[i + 3];
            int low = in[i + 4] & 0xff;

            int res = high << 8;
            res += low;

            String hb = String.format("%02X ", high);
            String lb = String.format("%02X ", low);
            String rb = String.format("%02X ",res);

            System.out.println("high byte = 0x" + hb + "   low byte = 0x" + lb + "   result = 0x" + rb);
            results[i/2] = res;
        }

        return results;
    }

    static public byte[] modbusWriteSingleRegRTU(byte unitID, int regDecimal, int value)
    {
        byte[] regs = intToHex(regDecimal);
        return modbusWriteSingleRegRTU(unitID, regs[0], regs[1], value);
    }

    /**
     * Keeps only the low 16 bits, upper byte first: 300 gives 0x01 0x2C, and -1 gives 0xFF 0xFF.
     */
    static public byte[] intToHex(int val)
    {

        byte[] b = new byte[2];
        b[0] = (byte)((val >> 8) & 0xff); //upper byte
        b[1] = (byte)(val & 0xff); // lower byte

        return b;
    }

    static public void testIntToHex(int val)
    {
        byte[] mybuf = intToHex(val);
        System.out.print("hex buffer:");
        for(byte b: mybuf)
        {
            String st = String.format("%02X ", b);
            System.out.print(st);
        }
        System.out.println("");
    }

    static public byte getUpperByte(int num)
    {
        // Shifting then masking returns bits 8 to 15, so 0x1234 gives 0x12; getLowerByte's cast
        // keeps bits 0 to 7, giving 0x34.
        num = num >> 8;
        return (byte)(num & 0xff);
    }

    static public byte getLowerByte(int num)
    {
        return (byte) num;
    }

    static public void printByteBuffer(String bufferName, byte[] msg)
    {
        System.out.print(bufferName + " Buffer:");
        for(byte b: msg)
        {
            String st = String.format("%02X ", b);
            System.out.print(st);
        }
        System.out.println("");
    }

    static public String intToBinaryByteString(int input)
    {
        StringBuilder sb = new StringBuilder(10);
        // Only the low 8 bits are rendered, most significant first, so 5 gives 00000101 and 261
        // gives the same string.
        for(int i = 7; i >= 0; i--)
        {
            sb.append(((input >> i) & 1) == 1 ? '1' : '0');
        }

        return sb.toString();
    }

    static public class MBRegister
    {
        public byte high;
        public byte low;

        public MBRegister(byte high, byte low)
        {
            this.high = high;
            this.low = low;
        }

        public void printValInDecimal()
        {
            int reg = high;
            reg <<= 8;
            reg += low;
            String hb = String.format("%02X ", high);
            String lb = String.format("%02X ", low);
            System.out.println("reg = 0x" + hb + lb);
        }
    }

    static public class DownfeedSetupException extends Exception
    {
        /**
         * The message is kept only in this field and not passed to Exception, so callers read it
         * with getErrorMessage.
         */
        String errorMessage;

        public DownfeedSetupException(String message)
        {
            errorMessage = message;
        }

        public String getErrorMessage()
        {
            return errorMessage;
        }
    }

    /**
     * Declared without static, so creating an instance needs an enclosing DFUtilities object.
     */
    public class MBDevice
    {
        public byte unitID;
        public MBDevice(byte id)
        {
            this.unitID = id;
        }
    }
}
