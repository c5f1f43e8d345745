package Model;

import Controller.MainGuiController;

//This class stores only the functions that access the Spindle Motor Drive.
//Most importantly, while we want to use the modbus thread here to send messages to the Spindle, we should NOT store references to the message thread.
//This is because we may want to destroy/make a new message thread when we change COM ports. When this occurs, we should not end up with dangling references to the thread

public class SpindleDrive {

    /**
     * Holds no reference to the message thread; each call reads c.mbThread, so a replacement
     * thread is picked up.
     */
    public static final DFUtilities.MBRegister RH_FREQ_REG = new DFUtilities.MBRegister((byte) 0x03, (byte) 0xEB);
    public static final DFUtilities.MBRegister RM_FREQ_REG = new DFUtilities.MBRegister((byte) 0x03, (byte) 0xEC);
    public static final DFUtilities.MBRegister RL_FREQ_REG = new DFUtilities.MBRegister((byte) 0x03, (byte) 0xED);
    public static final DFUtilities.MBRegister RUNNING_FREQ_REG = new DFUtilities.MBRegister((byte) 0x00, (byte) 0x0D);
    public static final DFUtilities.MBRegister STATUS_CONTROL_REG = new DFUtilities.MBRegister((byte) 0x00, (byte) 0x08);

    public static final DFUtilities.MBRegister OUTPUT_CURRENT_REG = new DFUtilities.MBRegister((byte) 0x00, (byte)0xC9);


    byte id;
    volatile int speed;
    volatile double sfpm = 0.0;
    volatile double current = 0.0;
    MainGuiController c;

    public SpindleDrive(byte id, MainGuiController c) {
        this.id = id;
        this.c = c;
        // The speed register is in hundredths of a Hz, so 6000 is 60.00 Hz.
        speed = 6000;
    }

    //Increment the speed of the motor on demand
    public synchronized boolean increment1Hz() {
        MainGuiController.ModbusCommTask pt = c.mbThread;

        try {
            byte[] msg = DFUtilities.modbusReadRegRTU(id, RM_FREQ_REG.high, RM_FREQ_REG.low, 1);
            byte[] res = pt.modbusSendMsg(msg);
            int[] ret = DFUtilities.readBackRegResponse(id, res);
            if(ret[0] == DFUtilities.FAILED_RTU_RESPONSE || ret[0] == DFUtilities.RTU_ERROR_CODE) {
                System.out.println("Failed increment");
                return false;
            }

            // Adding 100 raises the speed by 1 Hz.
            ret[0] += 100;
            msg = DFUtilities.modbusWriteSingleRegRTU(id, RM_FREQ_REG.high, RM_FREQ_REG.low, ret[0]);
            // The write reply is not checked, so speed and sfpm are updated even if the drive did
            // not accept the write.
            pt.modbusSendMsg(msg);
            speed = ret[0];
            // One Hz is 87.333 sfpm, so 6000 (60 Hz) gives 5240 sfpm.
            sfpm = (speed / 100.0) * 87.33333333333333;     //Hz to sfpm
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //Decrement the speed of the motor on demand
    public synchronized boolean decrement1Hz() {
        MainGuiController.ModbusCommTask pt = c.mbThread;
        try {
            byte[] msg = DFUtilities.modbusReadRegRTU(id, RM_FREQ_REG.high, RM_FREQ_REG.low, 1);
            byte[] res = pt.modbusSendMsg(msg);
            int[] ret = DFUtilities.readBackRegResponse(id, res);
            if(ret[0] == DFUtilities.FAILED_RTU_RESPONSE || ret[0] == DFUtilities.RTU_ERROR_CODE) {
                System.out.println("Failed increment");
                return false;
            }

            // Taking off 100 lowers the speed by 1 Hz.
            ret[0] -= 100;
            msg = DFUtilities.modbusWriteSingleRegRTU(id, RM_FREQ_REG.high, RM_FREQ_REG.low, ret[0]);
            pt.modbusSendMsg(msg);
            speed = ret[0];
            sfpm = (speed / 100.0) * 87.33333333333333;     //Hz to sfpm
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //Send a direct current query to the Spindle DRIVE on whats going on with the current draw on the drive
    public synchronized double readBackCurrent() {
        MainGuiController.ModbusCommTask pt = c.mbThread;

        try {
            byte[] msg = DFUtilities.modbusReadRegRTU(id, OUTPUT_CURRENT_REG.high, OUTPUT_CURRENT_REG.low, 1);

            byte[] res = pt.modbusSendMsg(msg);
            int[] ret = DFUtilities.readBackRegResponse(id, res);

            if(ret[0] == DFUtilities.FAILED_RTU_RESPONSE || ret[0] == DFUtilities.RTU_ERROR_CODE) {
                // -1 marks a failed read; the result is not a current value.
                return -1;
            }

            double current;
            current = ret[0] * 100;
            current /= 100.0;
            this.current = current;

            return current;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    //Sets the Spindle motor speed in HZ
    public synchronized void setHz(double hz) {
        // Hz is scaled to hundredths and truncated, so 59.999 Hz becomes 5999.
        hz *= 100;
        int ispd = (int)hz;
        byte[] msg = DFUtilities.modbusWriteSingleRegRTU(id, RM_FREQ_REG.high, RM_FREQ_REG.low, ispd);
        byte[] retVal = c.mbThread.modbusSendMsg(msg);

        String strMsg = new String(msg);
        String strRet = retVal == null ? "" : new String(retVal);   //no reply: the speed is not confirmed

        // Success is judged by whether the reply contains the sent frame decoded as text; on
        // failure speed and sfpm keep their old values.
        if(strRet.contains(strMsg)) {
            this.speed = ispd;
            this.sfpm = (ispd / 100.0) * 87.33333333333333;     //Hz to sfpm
        } else {
            System.out.println("Setting Spindle speed failed!");
        }

    }

    //Sets the Spindle speed in sfpm
    public synchronized void setSfpm(long speed) {
        // 5240 sfpm gives 60 Hz, which is written as 6000.
        double hz = speed / 87.33333333333333;
        setHz(hz);
    }

    //Returns true if the spindle speed we specify is within +/- 1 sfpm of the speed actually running at.
    public synchronized boolean speedMatched(double inSfpm) {
        // The bounds are strict, so a difference of exactly 1 sfpm does not match.
        return (inSfpm < (1.0 + sfpm)) && (inSfpm > (sfpm - 1.0));
    }

    //Returns the current actual sfpm of the motor
    public synchronized double getSfpm() {
        return this.sfpm;
    }

    //Returns the current Spindle speed as configured within the device
    public synchronized int getSpeed() {
        return speed;
    }

    //Builds a simple read message used to verify com connections
    public synchronized byte[] comCheck() {
        // Only builds the frame; the caller has to send it.
        byte[] msg = DFUtilities.modbusReadRegRTU(id, RM_FREQ_REG.high, RM_FREQ_REG.low, 1);
        return msg;
    }

}
