package Model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * Builds the text commands for one QCI motor, each prefixed by the id chosen from the motor
 * position, and tracks position, wheel wear and dress position, which are saved to and loaded from
 * a JSON file.
 */
public class QCIMotor {

    //Builds the commands for a QCI motor and keeps track of its position and wheel wear

    public enum MotorPosition {
        TOP, BOTTOM, DRESS
    }

    //Private fields
    private final MotorPosition mp;                         //Allows this motor class to choose from the plethora of motor settings available
    private volatile long currentPos;                       //Keeps track of where in space the motor is currently
    private volatile long dressPosition;                    //Keeps track of where in space the auto motor dresser motor is currently
    private volatile long currentWheelWear;                 //Keeps track of the how much wears the grind wheel has seen during operation
    /**
     * Transient, so Gson neither writes nor reads it; a loaded motor always starts as not moving.
     */
    private transient volatile boolean isMoving;

    //The one and only GSON instance. Transient as to not be interpreted as a JSON class (by itself) in a serialization
    private final transient Gson gson = new GsonBuilder().setPrettyPrinting().create();   //Gson library for easy data serialization and storage
    private String filename;
    private String id;

    public final long QCI_MOTOR_RESPONSE_BUF_SIZE = 100;
    public final double ACCELLERATION_FACTOR = 3865.4706;
    public final double VELOCITY_FACTOR = 2013.2659;
    public final long QUARTER_OF_THOUSANDTH_PER_SEC = 32212;
    public final long THREE_THOUSANDTHS_PER_SEC = 386574;


    // QCI Motor register locations
    public final long FASTER_DECELLERATION = 100000;
    public final long TARGET_POSITION_REGISTER =    0;
    public final long ACTUAL_POSITION_REGISTER =    1;
    public final long TORQUE_REGISTER = 9;
    public static final long PROFILE_POSITION_REGISTER = 20;             // in .0001 thous  (Signed Int 32B)
    public static final long PROFILE_ACCELLERATION_REGISTER = 21;        // in .001 thous per millisec^2 (signed int 32B)
    public static final long PROFILE_VELOCITY_REGISTER = 22;             // in .001 thous per millisec (signed int 32b)
    public static final long PROFILE_DECELLERATION_REGISTER = 23;        // in .001 thous per millisec^2 (signed int 32B)
    public static final long PROFILE_OFFSET_REGISTER = 24;
    public static final long CURRENT_GRINDING_STAGE = 33;
    public final long RELATIVE_MOVE_DISTANCE_REG = 45;
    public static final long MOVING_TO_TARGET_REGISTER = 76;
    public final long HOMING_STATUS_REGISTER = 77;
    public final long MOTOR_IS_HOMED_REGISTER = 78;

    public final long COUNTS_PER_REVOLUTION = 16000;

    // QCI Motor types of commands
    public final long MOTOR_CLEAR_PSW_CMD = 1;
    public final long MOTOR_RESTART_CMD = 4;
    public final long MOTOR_WRITE_REGISTER_CMD = 11 ;
    public final long MOTOR_READ_REGISTER_CMD = 12 ;
    public final long MOTOR_MOVE_ABSOLUTE_CMD = 134 ;
    public final long MOTOR_MOVE_RELATIVE_CMD = 135 ;
    public final long MOTOR_ZERO_TARGET_AND_POSITION = 145 ;
    public final long MOTOR_TARGET_TO_POSITION_CMD = 146 ;             //Sets target position to actual position. Clears motion program in doing so if it exists
    public final long MOTOR_PROG_START_CMD = 156;
    public final long MOTOR_CLEAR_CIS_CMD = 163;

    // Motor Programs
    public final long MOTOR_HOME_PROG_NUM = 800;
    public final long RUN_DF_PROG_NUM = 900;
    public final long REGRIND_PROG_NUM = 1070;
    public final long SPARKOUT_PROG_NUM = 1300;
    public final long MOTOR_RELATIVE_PROG_NUM = 1400;
    public final long MOTOR_ABSOLUTE_PROG_NUM = 1600;

    //Motor status/response codes
    public final long STATUS_CODE_OK = 0;
    public final long STATUS_CODE_FINDING_HOME = 1;
    public final long STATUS_CODE_SETTING_HYSTRESIS = 2;
    public final long STATUS_CODE_HOMING_REFINING = 3;
    public final long STATUS_CODE_CALCING_DEFLECTION = 4;


    public final long STATUS_CODE_WRONG_MOTOR = 1;
    public final long STATUS_CODE_WRONG_COMMAND = 2;
    public final long STATUS_CODE_ESTOPED = 3;

    public final long REGISTER_MOVING = 1;
    public final long REGISTER_DONE_MOVING = 0;

    public final long TOP_COUNTS_PER_INCH = 1600000;
    public final long BOT_COUNTS_PER_INCH = 800000;
    public final long TOP_FAST_SPEED = 300000;
    public final long TOP_BLAZING_SPEED = TOP_COUNTS_PER_INCH/4;

    /**
     * 0xFFFFFFFF is 4294967295 and 0x80000000 is 2147483648; the parsers use them to fold 32-bit
     * register values above the threshold into negative longs.
     */
    public final long MAX_4B_INT = Long.valueOf("FFFFFFFF", 16);
    public final long NEGATIVE_THRESHOLD = Long.valueOf("80000000", 16);
    /**
     * The parse methods return Long.MIN_VALUE directly, which matches this value.
     */
    public final long PARSING_ERROR = Long.MIN_VALUE;

    //The acel and speed values of which the motor should use when it is first initialized
    public static final long  DEFAULT_SPEED_NATIVE = 161061272;
    public static final long  DEFAULT_ACCEL_NATIVE = 77310;

    //The commands used in the writing of the DF motor program
    public static final long DF_BACKUP_REGISTER = 34;
    public static final long DF_STAGE_ONE_SPEED_REGISTER = 25;
    public static final long DF_STAGE_ONE_TRAVEL_REGISTER = 29;

    //Constructor of the motor controller given a direction input
    public QCIMotor(MotorPosition motorPosition) {
        mp = motorPosition;
        setIdAndFile();
    }

    public QCIMotor(MotorPosition p, long pos, long wear) {
        this.mp = p;
        this.currentPos = pos;
        this.currentWheelWear = wear;
        this.dressPosition = 0;
        this.isMoving = false;
        setIdAndFile();
    }

    /**
     * Runs from both constructors, because loadGson copies only position, wear and dress position,
     * so id and filename must already be set from mp.
     */
    private synchronized void setIdAndFile() {
        if (mp == MotorPosition.TOP) {
            this.filename = "topMotor.json";
            this.id = "@1";
        } else if( mp == MotorPosition.BOTTOM) {
            this.filename = "bottomMotor.json";
            this.id = "@2";
        } else if (mp == MotorPosition.DRESS) {
            this.filename = "autodress.json";
            this.id = "@4";
        }
    }

    //This method serializes the QCIMotor class to a JSON object and writes such to a text file on disk
    public synchronized boolean saveGson() {
        // Gson writes every non-static, non-transient field, so mp, filename, id and all the
        // public final constants go into the file along with the tracked values.
        try (FileWriter fw = new FileWriter(DFUtilities.HEAD_POS_FOLDER + filename)) {
            gson.toJson(this, fw);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //Loads settings from a json file. Returns true if loading was successful, false otherwise
    public synchronized boolean loadGson() {
        // A missing file returns false and leaves the current values unchanged.
        File loadFile = new File(DFUtilities.HEAD_POS_FOLDER + filename);
        if(!loadFile.exists()) {
            return false;
        }

        try (FileReader fr = new FileReader(DFUtilities.HEAD_POS_FOLDER + filename)) {
            QCIMotor temp = gson.fromJson(new JsonReader(fr), QCIMotor.class);
            // Only the three tracked values are taken from the file; mp, id and filename of this
            // object stay as they are.
            copyRelevantFields(temp);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same as loadGson() but reads from the given path; the filename used by saveGson is not
     * changed.
     */
    public synchronized boolean loadGson(String fullFilePath) {
        File loadFile = new File(fullFilePath);
        if(!loadFile.exists()) {
            return false;
        }
        try (FileReader fr = new FileReader(fullFilePath)) {
            QCIMotor temp = gson.fromJson(new JsonReader(fr), QCIMotor.class);
            copyRelevantFields(temp);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //Copies fields from qci to this motor
    public synchronized void copyRelevantFields(QCIMotor mot) {
        this.currentWheelWear = mot.currentWheelWear;
        this.currentPos = mot.currentPos;
        this.dressPosition = mot.dressPosition;
    }

    public synchronized void updatePosition(long pos) {
        this.currentPos = pos;
    }

    //Adds the specified amount of counts of wear to the wheel
    public synchronized void addWheelWear(long wear) {
        this.currentWheelWear += wear;
    }

    //Sets the wheel wear of this motor
    public synchronized void setWheelWear(long wear) {
        this.currentWheelWear = wear;
    }

    //Returns the current position of the motor
    public synchronized long getCurrentPos() {
        return this.currentPos;
    }

    //Returns the absolute position of the motor in respect to a grind height and the current wear
    //It also isn't implemented for the DRESS motor since the DRESS motor is built differently
    public synchronized double getPosRelativeToGrindHeight(long grindPos) {
        // Wear and grind height are subtracted from the raw position, and the sign is flipped so a
        // position below grindPos plus wear gives a positive result.
        double pos = currentPos - currentWheelWear - grindPos;
        if(mp == MotorPosition.TOP) {
            return -(pos)*TOP_COUNTS_PER_INCH;
        }
        else if (mp == MotorPosition.BOTTOM) {
            return -(pos)*BOT_COUNTS_PER_INCH;
        }
        // Sentinel for DRESS, which has no grind height.
        return -100000000000.0;
    }

    //Returns the amount of counts already added to the the current pos attribute
    public synchronized long getCurrentWheelWear() {
        return this.currentWheelWear;
    }

    public synchronized String getId() {
        return id;
    }

    /*
     * -------------------------------------------------------------------
     * Some simple plug and chug ways to generate relevant motor commands
     * ------------------------------------------------------------------
     */

    // Returns the (String) command to read the current motor position
    public String readActualPositionCmd() {
        return String.format("%s %d %d\r\n", id, MOTOR_READ_REGISTER_CMD, ACTUAL_POSITION_REGISTER) ;
    }

    // Command to read the value of an arbitrary register
    public String readRegister(long register) {
        return String.format("%s %d %d\r\n", id, MOTOR_READ_REGISTER_CMD, register);
    }

    //Gets the CPI value of the motor (counts per inch)
    public double getCPI() {
        if(mp == MotorPosition.TOP) {
            return this.TOP_COUNTS_PER_INCH;
        } else if (mp == MotorPosition.BOTTOM) {
            return this.BOT_COUNTS_PER_INCH;
        } else {
            // DRESS uses the TOP scale here and in countsToInches.
            return this.TOP_COUNTS_PER_INCH;
        }
    }

    //Converts the given distance (in inches) to the corresponding number of counts
    public long inchesToCounts(double distance) {
        // For DRESS no scale is applied, so the inches are only truncated to a whole number. On
        // TOP, 0.001 in gives 1600 counts; on BOTTOM it gives 800.
        if(mp == MotorPosition.TOP) {
            distance *= this.TOP_COUNTS_PER_INCH;
        } else if (mp == MotorPosition.BOTTOM) {
            distance *= this.BOT_COUNTS_PER_INCH;
        }
        // The cast truncates toward zero, so on BOTTOM 0.000001 in (0.8 counts) becomes 0.
        return (long) distance;
    }

    //Converts the given number of counts to the equivalent distance (in inches)
    public double countsToInches(long counts) {
        double distance;
        if(mp == MotorPosition.TOP) {
            distance = ((double)counts)/this.TOP_COUNTS_PER_INCH;
        } else if (mp == MotorPosition.BOTTOM) {
            distance = ((double)counts)/this.BOT_COUNTS_PER_INCH;
        } else {
            distance = ((double)counts)/this.TOP_COUNTS_PER_INCH;
        }
        return distance;
    }

    //Returns the relative move command given a distance in units of inches
    public String relativeMoveCommand(double distance) {
        // Defaults are an accel of 40 and a velocity of 20.
        return this.relativeMoveCommand(distance, 40, 20);
    }

    //Returns a relative move command given a distance, an accel, and a velocity
    public String relativeMoveCommand(double distance, double accel, double velocity) {
        return this.relativeMoveCommand(inchesToCounts(distance), accel, velocity);
    }

    //Returns the command to stop the motor
    public String stopCommand() {
        // Uses the raw command number 3 with argument 0, and ends with \r only, while the read
        // commands end with \r\n.
        return String.format("%s 3 0\r", id);
    }

    /*
    * ---------------------------------------------------
    * The more complicated motor commands
    * ---------------------------------------------------
    */

    //Command for a relative move given a distance (in counts), an accel (in thous/sec^2), and a velocity (in thous/sec)
    public String relativeMoveCommand(long distance, double accel, double velocity) {
        long accelNative = accelToNative(accel);
        // Velocity is multiplied by 16000 before conversion but accel is not. Velocity 20 gives
        // 320000, which becomes 644245088 native; accel 40 becomes 154618.
        long velocityNative = speedToNative(velocity * 16000);
        String cmd = String.format("%s %d %d %d %d 0 0\r", id, MOTOR_MOVE_RELATIVE_CMD, distance, accelNative, velocityNative);
        System.out.println("Relative move command: " + cmd);
        return cmd;
    }

    /**
     * Builds the command that moves the motor to a position
     * NOTE: NOT relative to the homed position. Makes the position relative IN the function
     * Also, accelerations and velocities in inches (per sec) or counts (per sec) are NOT accepted,
     *  everything must be converted from inches to counts by the getCounts method, and to "native" units by the
     * nativeXXXUnit conversion commands.
     *
     * @param position - The target position (in counts)
     * @param accel - The accel to use (in units of 1/1000ths of an inch/sec^2)
     * @param velocity - The velocity of the motor (in units of 1/1000ths of an inch/sec)
     * @return the command, or null if the position would be below the homed position
     */
    public String protectedMoveAbsolute(long position, double accel, double velocity) {
        // Wear is taken off the target before the homed-position check, so position 5000 with wear
        // 6000 becomes -1000 and the method returns null; callers must handle null.
        position -= currentWheelWear;
        if(position < 0) {
            //PROTECTION CODE :: THIS SHOULD NOT ALLOW ANYTHING TO MOVE BELOW THE HOMED POSITION
            return null;
        }


        accel = accelToNative(accel);
        // Unlike relativeMoveCommand, the velocity is not multiplied by 16000 before conversion.
        velocity = speedToNative(velocity);

        // accel and velocity now hold whole native values stored as doubles, so the cast back to
        // long loses nothing.
        String cmd = String.format("%s %d %d %d %d 0 0\r", id, MOTOR_MOVE_ABSOLUTE_CMD, position, (long) accel, (long) velocity);

        System.out.println("Absolute Protected move cmd: " + cmd);
        return cmd;
    }

    //Starts a program running on the QCI motor controller
    public String startProgram(long programNumber) {
        return String.format("%s %d %d\r", id, MOTOR_PROG_START_CMD, programNumber);
    }

    //Clears a fault from the controller
    public String clearFaultCommand() {
        return String.format("%s %d\r", id, MOTOR_CLEAR_CIS_CMD);
    }

    //Clears the password protection register
    public String clearPSW() {
        return String.format("%s %d 65535\r", id, MOTOR_CLEAR_PSW_CMD);
    }

    //Restarts the motor (resets any faults that would prevent movement)
    public String restartMotor() {
        return String.format("%s %d\r", id, MOTOR_RESTART_CMD);
    }

    //This command will cause the target position of the motor to be set to the actual position of the motor (recommended use of this on initializing a motor and allowing it to be driven manually)
    public String ttp() {
        return String.format("%s %d\r", id, MOTOR_TARGET_TO_POSITION_CMD);
    }

    //This command will write a value to a register of the members choosing
    public String writeRegisterCmd(long reg, long value) {
        return String.format("%s %d %d %d\r", id, MOTOR_WRITE_REGISTER_CMD, reg, value);
    }

    //Clears the moving register
    public String clearMove() {
        // Writing 0 matches REGISTER_DONE_MOVING.
        return writeRegisterCmd(MOVING_TO_TARGET_REGISTER, 0);
    }

    //This command returns a "chain" of motor programs to initiate a relative motor move for autodressing
    public String[] relativeProgramMove(double distance) {
        return relativeProgramMove(inchesToCounts(distance));
    }

    //Relative move where you get to set speed, accel, and distance
    public String[] relativeProgramMove(double distance, double accel, double velocity) {
        long accelNative = accelToNative(accel);
        // Velocity gets the same multiplication by 16000 as relativeMoveCommand.
        long velocityNative = speedToNative(velocity * 16000);
        return relativeProgramMove(inchesToCounts(distance), accelNative, velocityNative);
    }

    /**
     * Velocity is already native and is written unchanged; only accel is converted. A long
     * velocity argument selects this overload over the double one.
     */
    public String[] relativeProgramMove(double distance, double accel, long velocityNative) {
        long accelNative = accelToNative(accel);
        return relativeProgramMove(inchesToCounts(distance), accelNative, velocityNative);
    }

    /**
     * Accel and velocity are not written, so the program runs with whatever the profile registers
     * last held.
     */
    public String[] relativeProgramMove(long distance) {
        String[] cmds = new String[2];

        // Registers are written before the program is started, so the array must be sent in order.
        cmds[0] = writeRegisterCmd(RELATIVE_MOVE_DISTANCE_REG, distance);
        cmds[1] = startProgram(MOTOR_RELATIVE_PROG_NUM);

        return cmds;
    }

    public String[] relativeProgramMove(long distance, long accel, long velocity) {
        String[] cmds = new String[4];

        cmds[0] = writeRegisterCmd(RELATIVE_MOVE_DISTANCE_REG, distance);
        cmds[1] = writeRegisterCmd(PROFILE_ACCELLERATION_REGISTER, accel);
        cmds[2] = writeRegisterCmd(PROFILE_VELOCITY_REGISTER, velocity);
        cmds[3] = startProgram(MOTOR_RELATIVE_PROG_NUM);

        return cmds;
    }
    //This method returns a command chain for an absolute move of the motor
    public String[] absoluteProgramMove(long position) {
        // Speed comes before accel, matching the parameter order of the overload.
        return absoluteProgramMove(position, DEFAULT_SPEED_NATIVE, DEFAULT_ACCEL_NATIVE);
    }

    //Returns a chain of commands necessary to start an absolute motor move
    public String[] absoluteProgramMove(long position, long speedNative, long accelNative) {
        String[] cmds = new String[4];

        cmds[0] = this.writeRegisterCmd(46, position);     //Target register read by the absolute move program
        cmds[1] = this.writeRegisterCmd(PROFILE_ACCELLERATION_REGISTER, accelNative);
        cmds[2] = this.writeRegisterCmd(PROFILE_VELOCITY_REGISTER, speedNative);

        cmds[3] = startProgram(MOTOR_ABSOLUTE_PROG_NUM);

        return cmds;
    }
    //Updates the local copy of the position of the motor that does not depend on the main DF class
    public synchronized long updatePosition(String motResponse) {
        // Returns -1 for a prefix other than '#' or '!', -2 for fewer than five tokens,
        // Long.MIN_VALUE for bad hex, and 0 on success; currentPos changes only on success.
        if (!motResponse.startsWith("#") && !motResponse.startsWith("!")) {                                   //If the response didn't start with '#' or '!'
            return -1;                                          //It failed
        }

        String[] res = motResponse.split(" ");            //Split the string by any instance of a space

        if (res.length < 5) {                                     //If we don't have at least the 16 register bits, we have problems
            System.out.println("Response doesn't contain 4 segments");
            return -2;
        }

        try {
            // Tokens 3 and 4 are the high and low words, joined into one 32-bit hex value. This
            // only reads right when the low word keeps its leading zeros: "0000" "0064" gives 100,
            // and "FFFF" "FF9C" gives 0xFFFFFF9C, which folds to -100.
            String hexString = (res[3].trim() + res[4].trim());

            long pos = Long.valueOf(hexString,16);
            if(pos > NEGATIVE_THRESHOLD) {
                pos -= MAX_4B_INT+1;                                                   //We have a negative position
            }
            currentPos = pos;                       //We had a success in updating
        } catch (Exception e) {
            return Long.MIN_VALUE;                              //Parsing error
        }
        return 0;
    }

    //Parses the GENERAL RESPONSE for a DOUBLE WORD register read (NOTE: IF YOU PASS IN A WORD VALUE, THIS METHOD WILL RETURN AN ERROR CODE
    public long parseRegisterResponse(String motResponse) {
        // Only null or a '!' prefix is rejected; any other prefix goes on to parsing.
        if (motResponse == null || (!motResponse.startsWith("#") && motResponse.startsWith("!"))) {    //Missing response, or a '!' response
            return -1;                                          //It failed
        }

        String[] res = motResponse.split(" ");            //Split the string by any instance of a space

        // A single-word reply has fewer tokens, so it returns -2.
        if (res.length < 5) {                                     //If we don't have at least the 16 register bits, we have problems
            System.out.println("Response doesn't contain 4 ");
            return -2;
        }

        try {
            String hexString = (res[3].trim() + res[4].trim());
            long registerValue;

            registerValue = Long.valueOf(hexString,16);

            if(registerValue > NEGATIVE_THRESHOLD) {
                registerValue -= MAX_4B_INT+1;          //Take the twos comp of the negative value
            }

            return registerValue;
        } catch (Exception e) {
            return Long.MIN_VALUE;                              //Parsing error
        }
    }

    //Clears the internal status register of the motor. The CIS register is a virtual combination of many bits that can be
    //set internal to the agile motor. NOT clearing certain internal bits can prevent motor operation from occurring
    public String clearInternalStatusCmd() {
        return String.format("%s %d\r", id, MOTOR_CLEAR_CIS_CMD);
    }

    //Returns the command necessary to read the value of the torque register on the motor
    public String readTorqueCommand() {
        return String.format("%s %d %d\r", id, MOTOR_READ_REGISTER_CMD, TORQUE_REGISTER);
    }

    /**
     * Given a response from the motor, this function interprets the motors torque value given the response value.
     * The motors torque is expressed as a value from 0 to 1 - where 1 is its highest torque level and 0 is absolutely
     * zero torque.
     * @param motResponse The response given from the motor
     */
    public double interpretTorqueResponse(String motResponse) {
        // A '!' reply returns -2, any prefix other than '#' returns -1, and a short reply also
        // returns -2.
        if (motResponse.startsWith("#") || motResponse.startsWith("!")) {
            if(motResponse.startsWith("!")) {

                return -2;
            }
        } else {
            return -1;
        }



        String[] res = motResponse.split(" ");            //Split the string by any instance of a space

        if (res.length < 5) {   //If we don't have at least the 16 register bits, we have problems
            System.out.println("Response doesn't contain 4 ");
            return -2;
        }

        // Only the low word is read, and a non-hex word throws NumberFormatException to the
        // caller. 0x2710 (10000) gives 0.5.
        int torqueInt = Integer.parseInt(res[4].trim(), 16);

        return torqueInt / 20000.0;
    }

    // ------------------------------------------
    // Downfeed program methods
    // -----------------------------------------

    /**
     * This builds the commands for the downfeed program for a given set of downfeed settings
     * Returns an array of size 9 containing the command strings
     */
    public String[] startDownFeed(DownFeedSettings s) {
        // Needs at least four stages, because travels[2] and times[3] are read, and always returns
        // 9 commands. Stage times are in minutes.
        ArrayList<String> commands = new ArrayList<String>(20);

        int stages = s.getNumOfStages();

        //SetUp local variables
        double[] travels = new double[stages];
        double[] times   = new double[stages];

        //Stores the given travels and times of each stage into its own local variable
        for (int i = 0; i < stages; i++) {
            travels[i] = s.getStageTravel(i);
            times[i] = s.getStageTime(i);
        }

        long totalTravel = this.inchesToCounts(s.getTotalTravelInches());
        long stageOneCounts, stageTwoCounts, stageThreeCounts, sparkoutBackup;

        stageOneCounts = this.inchesToCounts(travels[0]);
        stageTwoCounts = this.inchesToCounts(travels[1]);

        double rawStageThree = travels[2];
        // Stage three is written 10% longer, and the difference goes into the backup slot as a
        // negative value. On TOP, 0.001 in gives 1600 raw counts, 1760 written and a backup of
        // -160.
        stageThreeCounts = inchesToCounts(rawStageThree * 1.10);

        long rawStageThreeCounts = inchesToCounts(rawStageThree);

        sparkoutBackup = (rawStageThreeCounts - stageThreeCounts);


        //First five commands to get it all set up, starting with the total travel in the backup slot
        commands.add(this.writeRegisterCmd(this.DF_BACKUP_REGISTER, totalTravel));
        // Travel registers 29 to 32 hold stage one, two and three and the sparkout backup; speed
        // registers 25 to 28 follow the same stage order.
        commands.add(this.writeRegisterCmd(this.DF_STAGE_ONE_TRAVEL_REGISTER, stageOneCounts));
        commands.add(this.writeRegisterCmd(this.DF_STAGE_ONE_TRAVEL_REGISTER + 1, stageTwoCounts));
        commands.add(this.writeRegisterCmd(this.DF_STAGE_ONE_TRAVEL_REGISTER + 2, stageThreeCounts));
        commands.add(this.writeRegisterCmd(this.DF_STAGE_ONE_TRAVEL_REGISTER + 3, sparkoutBackup));


        double stageOneSeconds = times[0] * 60;
        double stageTwoSeconds = times[1] * 60;
        double stageThreeSeconds = times[2] * 60;
        double sparkoutSeconds = times[3] * 60;

        s.printTimes();

        // A zero stage time makes the rate Infinity, which speedToNative casts to Long.MAX_VALUE.
        double stageOneCps = (stageOneCounts) / (stageOneSeconds);
        double stageTwoCps = (stageTwoCounts) / (stageTwoSeconds);
        double stageThreeCps = (stageThreeCounts) / (stageThreeSeconds);
        // Sparkout always covers a fixed 20 counts over its time and does not use the stage's
        // travel.
        double sparkoutCps =  20 / (sparkoutSeconds);

        System.out.println("Stage 1 cps: " + stageOneCps);
        System.out.println("Stage 2 cps: " + stageTwoCps);
        System.out.println("Stage 3 cps: " + stageThreeCps);
        System.out.println("Sparkout time: " + sparkoutSeconds);
        System.out.println("Stage 4 cps: " + sparkoutCps);


        //The last four commands to get our speeds set
        commands.add(this.writeRegisterCmd(this.DF_STAGE_ONE_SPEED_REGISTER, this.speedToNative(stageOneCps)));
        commands.add(this.writeRegisterCmd(this.DF_STAGE_ONE_SPEED_REGISTER + 1, this.speedToNative(stageTwoCps)));
        commands.add(this.writeRegisterCmd(this.DF_STAGE_ONE_SPEED_REGISTER + 2, this.speedToNative(stageThreeCps)));
        commands.add(this.writeRegisterCmd(this.DF_STAGE_ONE_SPEED_REGISTER + 3, this.speedToNative(sparkoutCps)));

        String[] cmds = new String[commands.size()];
        for (int i = 0; i < cmds.length; i++) {
            cmds[i] = commands.get(i);
        }

        return cmds;
    }

    // ------------------------------------------
    // Unit conversions
    // -----------------------------------------

    /**
     * Converts an accelleration value to the equivalent native value, for programming the agile motors
     * @param accel - The accel to use, in units of 1/1000ths of an inch per sec^2
     */
    public long accelToNative(double accel) {
        // The cast truncates; 40 becomes 154618 (154618.824).
        accel *= ACCELLERATION_FACTOR;
        return (long)(accel);
    }

    /**
     * Converts a velocity value to the equivalent "native" velocity value for programming the agile motors. Note that
     * the input velocity must be some positive multiple of 1/1000th of an inch per second
     * @param speed - 1/1000th of an inch/sec
     */
    public long speedToNative(double speed) {
        speed *= VELOCITY_FACTOR;
        // The cast truncates; a speed of 1600 becomes 3221225.
        return (long)(speed);
    }

    /**
     * Converts a "Native" speed to a double value representing the speed in 1/1000ths of an inch per second
     */
    public double nativeToSpeed(long nativeSpeed) {
        // This does not exactly reverse speedToNative, because that method truncates.
        return nativeSpeed / VELOCITY_FACTOR;
    }

    /**
     * Converts from revolutions per second to 1/1000th of an inch per sec
     * @param rps - The revolutions per second value to convert to 1/1000th of an inch per second
     * @return double - inches per second
     */
    public double rpsToThousandthsPerSecond(double rps) {
        // Always uses the TOP scale and returns inches per second; 1 rps gives 16000 counts/s, or
        // 0.01.
        double cps = rps * COUNTS_PER_REVOLUTION;         //Counts per second
        double ips = cps / TOP_COUNTS_PER_INCH;   //Convert counts to inches per second
        return ips;
    }

    /**
     * Converts from inches per second to the "Native" conversion factor for programming the motors speed
     * @param ips - The input inches per second value to convert to its equivalent "Native" conversion factor
     */
    public long inchesPerSecondToNative(double ips) {
        // DRESS uses the BOTTOM scale here, unlike getCPI. On TOP, 0.001 ips gives 1600 counts/s.
        long cpi =  mp == MotorPosition.TOP ? TOP_COUNTS_PER_INCH: BOT_COUNTS_PER_INCH;
        long cps = (long)(ips * cpi);
        return speedToNative(cps);
    }

    public synchronized boolean isMoving() {
        return isMoving;
    }

    public synchronized void setMoving(boolean moving) {
        isMoving = moving;
    }

    public synchronized long getDressPosition() {
        return dressPosition;
    }

    public synchronized void setDressPosition(long dressPosition) {
        this.dressPosition = dressPosition;
    }
}
