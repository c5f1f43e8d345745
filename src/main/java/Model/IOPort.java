/*
 * Stores a port value and a fixed input/output flag, lets callers read, set or clear single bits 0
 * to 7 (other indexes are refused), and replaces the whole value through update.
 */
package Model;

import java.util.Optional;

public class IOPort
{
    private int portVal;
    private boolean isOutput = false;

    public IOPort(int initialValue){
        portVal = initialValue;
    }

    public IOPort(int initialValue, boolean out)
    {
        portVal = initialValue;
        isOutput = out;
    }

    public Optional<Boolean> getBit(int bitNum)
    {
        if(bitNum >= 0 && bitNum <= 7)
        {
            // Shifts the wanted bit down to position 0 and masks it; for example, 0b0100 with
            // bitNum 2 gives true.
            return Optional.of(((portVal >> bitNum) & 1) == 1);
        }
        else {
            return Optional.empty();
        }
    }

    public boolean setBit(int bitNum)
    {
        if( bitNum >= 0 && bitNum <= 7)
        {
            portVal |= 1 << bitNum;
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean clearBit(int bitNum)
    {
        if( bitNum >= 0 && bitNum <= 7)
        {
            int bm = 1 << bitNum;
            // For bitNum 3 this leaves every bit set except bit 3, so the AND clears only that
            // bit.
            bm = bm ^ 0xFFFFFFFF; //flip all the bits with an XOR
            portVal &= bm;

            return true;
        }
        else
        {
            return false;
        }
    }

    public int getVal()
    {
        return portVal;
    }

    /**
     * Not range-checked, so bits above 7 survive here and in getVal.
     */
    public void update(int inval)
    {
        portVal = inval;
    }

    public boolean isOutput()
    {
        return isOutput;
    }

    public boolean isInput()
    {
        return !isOutput;
    }
}
