/*
 * Backs a JavaFX hardware test panel that sends manual commands to three kinds of hardware: a dial
 * drive and two spindle drives over gui.mbThread's Modbus RTU link, top and bottom QCIMotor head
 * motors over gui.pollingThread, and an 8-bit IO output word over gui.ioThread. Every handler
 * reads its shared hardware objects from the MainGuiController passed to the constructor at the
 * moment it runs. The status updaters are called from outside and do nothing unless isOpen is
 * true; they change labels only through Platform.runLater. Fault clearing and motor restart run on
 * worker threads, and runningCmd makes clicks on either button return while one is running.
 */
package Controller;

import Model.DFUtilities;
import Model.QCIMotor;
import Model.SpindleDrive;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;

/**
 * Has no no-arg constructor, so FXMLLoader cannot create it itself; the loader has to be handed an
 * instance already built with its MainGuiController.
 */
public class HardwareTestController implements Initializable {
    /**
     * Set once by the constructor; every handler reaches the motors, drives, IO registers and comm
     * tasks through it.
     */
    MainGuiController gui;
    /**
     * Volatile because the update methods may be called off the FX thread while the flag is
     * changed elsewhere; when false they return without parsing or touching any label.
     */
    public volatile boolean isOpen = false;
    /**
     * Set true on the FX thread before a worker starts and cleared by that worker when its last
     * command returns; while it is true, clearFaultsClicked and restartMotorsClicked return at
     * once.
     */
    private volatile boolean runningCmd = false;

    @FXML
    private TextField dialSpeedHzTextField;
    @FXML
    private Button setDialHzButton;
    @FXML
    private Button startDialButton;
    @FXML
    private Button stopDialButton;
    @FXML
    private Button readDialDriveButton;
    @FXML
    private Button checkDialErrorButton;
    @FXML
    private RadioButton selectButtonChoiceBoxRadioButton;
    @FXML
    private ChoiceBox<Double> buttonMoveChoiceBox;
    @FXML
    private TextField customButtonMoveTextField;
    @FXML
    private Button moveUpButton;
    @FXML
    private Button moveDownButton;
    /**
     * Not injected from FXML; initialize creates it so the choice-box and custom-distance radio
     * buttons exclude each other.
     */
    private ToggleGroup buttonMoveGroup;
    @FXML
    private RadioButton useCustomButtonMoveRadioButton;
    @FXML
    private Button bottomMotorUpButton;
    @FXML
    private Button bottomMotorDownButton;
    @FXML
    private Button clearFaultsButton;
    @FXML
    private Button restartMotorsButton;
    @FXML
    public Label topPosLabel;
    @FXML
    public Label botPosLabel;
    @FXML
    private TextField topSpindleHzTextField;
    @FXML
    private TextField botSpindleHzTextField;
    @FXML
    private Button spindleHzButton;
    @FXML
    private Button startTopButton;
    @FXML
    private Button stopTopButton;
    @FXML
    private Button startBottomButton;
    @FXML
    private Button stopBottomButton;
    @FXML
    private Button stopHeadPositionButton;
    @FXML
    private Button homeTopButton;
    @FXML
    private Label ioReadbackLabel;
    @FXML
    private CheckBox io1CB;
    @FXML
    private CheckBox io2CB;
    @FXML
    private CheckBox io3CB;
    @FXML
    private CheckBox io4CB;
    @FXML
    private CheckBox io5CB;
    @FXML
    private CheckBox io6CB;
    @FXML
    private CheckBox io7CB;
    @FXML
    private CheckBox io8CB;




    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        buttonMoveGroup = new ToggleGroup();
        selectButtonChoiceBoxRadioButton.setToggleGroup(buttonMoveGroup);
        useCustomButtonMoveRadioButton.setToggleGroup(buttonMoveGroup);
        // Starting on the choice-box option means the move handlers use the preset list until the
        // user picks the custom field.
        selectButtonChoiceBoxRadioButton.setSelected(true);

        // Clearing first keeps the list to exactly these eleven jog distances even if the FXML
        // declared items; setting 0.001 gives getValue a value, which the move handlers unbox into
        // a double.
        buttonMoveChoiceBox.getItems().clear();
        buttonMoveChoiceBox.getItems().add(0.001);
        buttonMoveChoiceBox.getItems().add(0.002);
        buttonMoveChoiceBox.getItems().add(0.005);
        buttonMoveChoiceBox.getItems().add(0.010);
        buttonMoveChoiceBox.getItems().add(0.025);
        buttonMoveChoiceBox.getItems().add(0.050);
        buttonMoveChoiceBox.getItems().add(0.100);
        buttonMoveChoiceBox.getItems().add(0.200);
        buttonMoveChoiceBox.getItems().add(0.250);
        buttonMoveChoiceBox.getItems().add(0.500);
        buttonMoveChoiceBox.getItems().add(1.000);
        buttonMoveChoiceBox.setValue(0.001);

    }

    HardwareTestController(MainGuiController gui){
        this.gui = gui;
    }

    /**
     * The positions are read inside the runnable, so the labels show the motor values as of when
     * the FX thread runs it, not as of the call.
     */
    public void updateHeadMotors(){
        if(isOpen) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    topPosLabel.setText("Top Pos: " + gui.topMotor.getCurrentPos());
                    botPosLabel.setText("Bot Pos: " + gui.botMotor.getCurrentPos());
                }
            });
        }
    }

    /**
     * Expects at least four comma-separated fields, each "name:integer"; for "A:5,B:3,C:0,D:255"
     * the values are 5, 3, 0 and 255, and any fields past the fourth are ignored.
     */
    public void updateIOPortStatus(String s){
        if(isOpen) {
            String[] splits = s.split(",");
            try {

                // Fewer than four fields prints a message and leaves io1..io4 and the label
                // unchanged; a field with no colon or a non-integer after it throws, which the
                // catch below prints.
                if (splits.length >= 4) {
                    final int outPort = Integer.parseInt(splits[0].split(":")[1]);
                    final int inport = Integer.parseInt(splits[1].split(":")[1]);
                    final int inport2 = Integer.parseInt(splits[2].split(":")[1]);
                    final int inport3 = Integer.parseInt(splits[3].split(":")[1]);

                    // The IO registers are updated on the calling thread right away; only the
                    // label refresh waits for the FX thread, and it uses the final copies captured
                    // here.
                    gui.io1.update(outPort);
                    gui.io2.update(inport);
                    gui.io3.update(inport2);
                    gui.io4.update(inport3);

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            ioReadbackLabel.setText("IO1=" + DFUtilities.intToBinaryByteString(outPort) +
                                    "  IO2=" + DFUtilities.intToBinaryByteString(inport) +
                                    "  IO3=" + DFUtilities.intToBinaryByteString(inport2) +
                                    "  IO4=" + DFUtilities.intToBinaryByteString(inport3));
                        }
                    });

                } else {
                    System.out.println("Error parsing IO port status");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void updateTurnTableStatus(String s){
        if(isOpen) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {

                }
            });


        }
    }

    @FXML
    public void setDialSpeedButtonClicked(javafx.scene.input.MouseEvent event){

        try{

            // Scales by 100 and truncates toward zero: "12.5" becomes 1250, "0.333" becomes 33.
            // Text that is not a number is caught below, so nothing is sent.
            double hz = Double.parseDouble(dialSpeedHzTextField.getText());
            hz *= 100;
            int ihz = (int) hz;
            System.out.println("Setting dial hz to : " + ihz);
            gui.mbThread.modbusSendMsg(DFUtilities.modbusWriteSingleRegRTU((byte)0x0A,(byte)0x20,(byte)0x01, ihz));
        }
        catch(NumberFormatException e){
            e.printStackTrace();
        }

    }

    @FXML
    public void stopDialButtonClicked(javafx.scene.input.MouseEvent event){
        // Stop and start write the same register address bytes on device 0x0A; they differ only in
        // the value, 0 here and 0x0011 in startDialButtonClicked.
        gui.mbThread.modbusSendMsg(DFUtilities.modbusWriteSingleRegRTU((byte)0x0A,(byte)0x20,(byte)0x00,0));
    }

    @FXML
    public void startDialButtonClicked(javafx.scene.input.MouseEvent event){
        gui.mbThread.modbusSendMsg(DFUtilities.modbusWriteSingleRegRTU((byte)0x0A,(byte)0x20,(byte)0x00,0x0011));

    }

    @FXML
    public void readDialStatusClicked(javafx.scene.input.MouseEvent event){
        // The reply returned by modbusSendMsg is discarded here, so this handler only issues the
        // read.
        byte[] msg = DFUtilities.modbusReadRegRTU((byte)0x0A,(byte)0x21,(byte)0x00,1);
        gui.mbThread.modbusSendMsg(msg);
    }

    @FXML
    public void readDialErrorMsgClicked(javafx.scene.input.MouseEvent event){
        byte[] ret = gui.mbThread.modbusSendMsg(
                DFUtilities.modbusReadRegRTU((byte)0x0A,(byte)0x06,(byte)0x11,1));

        // Needs reply bytes 3 and 4; a null or shorter reply returns without printing.
        if(ret == null || ret.length < 5) return;
        // Bytes 3 and 4 form a big-endian 16-bit value: 0x01 and 0x2C give 256 + 44 = 300. Masking
        // with 0xff stops a negative byte such as 0x80 from sign-extending.
        int err = ((ret[3] & 0xff) << 8) + (ret[4] & 0xff);
        System.out.println("Error value: " + err);
    }

    /**
     * Bottom up negates the jog distance and bottom down keeps it positive; both pass 20.0 and 5.0
     * to relativeMoveCommand and print the motor's reply.
     */
    @FXML
    public void moveBotUpClicked(javafx.event.Event event){
        QCIMotor botMotor = gui.botMotor;
        double distance;

        if(useCustomButtonMoveRadioButton.isSelected()){
            try{
                distance = Double.parseDouble(customButtonMoveTextField.getText());
            }
            catch (NumberFormatException e){
                // A custom entry that does not parse shows a modal error and returns before any
                // command is sent, so a typo never moves the motor.
                System.out.println("Failed to parse custom distance.");
                Alert alert = new Alert(Alert.AlertType.ERROR,
                        "Distance must be number only (No text allowed, always assumed in inches)", ButtonType.OK);
                Optional<ButtonType> result = alert.showAndWait();

                if (result.isPresent() && result.get() == ButtonType.YES) {
                    System.out.println("YES");
                }
                return;
            }

        }
        else{
            distance = buttonMoveChoiceBox.getValue();

        }

        // Runs synchronously on the FX thread, so the UI waits until the polling task returns the
        // motor's reply.
        String response = gui.pollingThread.
                sendAndReceiveSimplePort(botMotor.relativeMoveCommand(-distance,20.0, 5.0));
        System.out.println("Motor response: " + response);
    }

    @FXML
    public void moveBotDownClicked(javafx.event.Event event){

        QCIMotor botMotor = gui.botMotor;
        double distance;

        if(useCustomButtonMoveRadioButton.isSelected()){
            try{
                distance = Double.parseDouble(customButtonMoveTextField.getText());
            }
            catch (NumberFormatException e){
                System.out.println("Failed to parse custom distance.");
                Alert alert = new Alert(Alert.AlertType.ERROR,
                        "Distance must be number only (No text allowed, always assumed in inches)", ButtonType.OK);
                Optional<ButtonType> result = alert.showAndWait();

                if (result.isPresent() && result.get() == ButtonType.YES) {
                    System.out.println("YES");
                }
                return;
            }

        }
        else{
            distance = buttonMoveChoiceBox.getValue();
        }

        String response = gui.pollingThread.
                sendAndReceiveSimplePort(botMotor.relativeMoveCommand(distance,20.0, 5.0));
        System.out.println("Motor response: " + response);

    }

    /**
     * Same input handling as the bottom jogs, but the top motor gets 20.0 and 12.0 and the reply
     * is not read.
     */
    @FXML
    public void moveTopUpButtonClicked(javafx.event.Event event){
        QCIMotor topMot = gui.topMotor;
        double distance;

        if(useCustomButtonMoveRadioButton.isSelected()){
            try{
                distance = Double.parseDouble(customButtonMoveTextField.getText());
            }
            catch (NumberFormatException e){
                System.out.println("Failed to parse custom distance.");
                Alert alert = new Alert(Alert.AlertType.ERROR,
                        "Distance must be number only (No text allowed, always assumed in inches)", ButtonType.OK);
                Optional<ButtonType> result = alert.showAndWait();

                if (result.isPresent() && result.get() == ButtonType.YES) {
                    System.out.println("YES");
                }
                return;
            }

        }
        else{
            distance = buttonMoveChoiceBox.getValue();

        }
        gui.pollingThread.
                sendAndReceiveSimplePort(topMot.relativeMoveCommand(-distance, 20.0, 12.0));


    }


    /**
     * Unlike the other three jogs, this builds the move from register writes plus a stored program
     * instead of relativeMoveCommand, and the distance stays positive.
     */
    @FXML
    public void moveTopDownButtonClicked(javafx.event.Event event){
        QCIMotor topMot = gui.topMotor;
        double distance = 0.0;

        if(useCustomButtonMoveRadioButton.isSelected()){
            try{
                distance = Double.parseDouble(customButtonMoveTextField.getText());
            }
            catch (NumberFormatException e){
                System.out.println("Failed to parse custom distance.");
                Alert alert = new Alert(Alert.AlertType.ERROR,
                        "Distance must be number only (No text allowed, always assumed in inches)", ButtonType.OK);
                Optional<ButtonType> result = alert.showAndWait();

                if (result.isPresent() && result.get() == ButtonType.YES) {
                    System.out.println("YES");
                }
                return;
            }

        }
        else{
            distance = buttonMoveChoiceBox.getValue();
            System.out.println("Moving distance: " + distance);
        }


        // The acceleration, velocity and deceleration reads are only printed; nothing after this
        // uses them.
        String res = gui.pollingThread.sendAndReceiveSimplePort(topMot.readRegister(QCIMotor.PROFILE_ACCELLERATION_REGISTER));
        System.out.println("Accel: " + topMot.parseRegisterResponse(res));
        res = gui.pollingThread.sendAndReceiveSimplePort(topMot.readRegister(QCIMotor.PROFILE_VELOCITY_REGISTER));
        System.out.println("Velocity" + topMot.parseRegisterResponse(res));
        res = gui.pollingThread.sendAndReceiveSimplePort(topMot.readRegister(QCIMotor.PROFILE_DECELLERATION_REGISTER));
        System.out.println("Decel" + topMot.parseRegisterResponse(res));


        // Distance, converted to counts by inchesToCounts, and velocity are written before
        // startProgram so the relative-move program runs with them.
        gui.pollingThread.sendAndReceiveSimplePort(
                topMot.writeRegisterCmd(topMot.RELATIVE_MOVE_DISTANCE_REG,
                        topMot.inchesToCounts(distance)));
        gui.pollingThread.sendAndReceiveSimplePort(topMot.writeRegisterCmd(QCIMotor.PROFILE_VELOCITY_REGISTER, QCIMotor.DEFAULT_SPEED_NATIVE)); //velocity
        String response = gui.pollingThread.
                sendAndReceiveSimplePort(topMot.startProgram(topMot.MOTOR_RELATIVE_PROG_NUM));
        System.out.println("Motor response: " + response);

    }


    @FXML
    public void clearFaultsClicked(javafx.event.Event event){

        // Returns while a clear or restart worker is still running, so two command sequences never
        // run at once from this panel.
        if(runningCmd)
            return;

        // Copied into final locals so the anonymous Runnable can capture them.
        final MainGuiController.MotorCommTask pt = gui.pollingThread;
        final QCIMotor tm = gui.topMotor;
        final QCIMotor bm = gui.botMotor;



        // Set before start() so a second click arriving before the worker is scheduled is already
        // rejected.
        runningCmd = true;
        Thread t = new Thread(new Runnable() { public void run() {

            // Each motor gets clearFaultCommand then clearPSW, top motor first; the replies are
            // not read.
            pt.sendAndReceiveSimplePort(tm.clearFaultCommand());
            pt.sendAndReceiveSimplePort(tm.clearPSW());
            pt.sendAndReceiveSimplePort(bm.clearFaultCommand());
            pt.sendAndReceiveSimplePort(bm.clearPSW());
            runningCmd = false;

        }
        });
        t.start();

    }

    @FXML
    public void restartMotorsClicked(javafx.event.Event event){

        if(runningCmd)
            return;

        final MainGuiController.MotorCommTask pt = gui.pollingThread;
        final QCIMotor tm = gui.topMotor;
        final QCIMotor bm = gui.botMotor;
        runningCmd = true;
        // Saves each motor's actual position, restarts it, waits, writes the saved position back,
        // runs ttp on both, then clears faults and status words on both.
        Thread t = new Thread(new Runnable() { public void run() {

            final long topPos;
            final long botPos;
            
            // Holding pt's monitor keeps the stop, position read and restart for one motor
            // together with respect to any other code that synchronizes on pt.
            synchronized (pt){
                pt.sendAndReceiveSimplePort(tm.stopCommand());
                String res = pt.sendAndReceiveSimplePort(tm.readActualPositionCmd());
                tm.updatePosition(res);
                // Captured before restartMotor so the count read just before the restart is the
                // one written back afterwards.
                topPos = tm.getCurrentPos();
                pt.sendAndReceiveSimplePort(tm.restartMotor());

            }
            synchronized(pt){
                String res = pt.sendAndReceiveSimplePort(bm.readActualPositionCmd());
                bm.updatePosition(res);
                botPos = bm.getCurrentPos();
                pt.sendAndReceiveSimplePort(bm.restartMotor());

            }


            // The sleep normally covers the whole pause of about 4 s; if it is interrupted early,
            // the loop still holds the worker until 3 s have passed since startTime.
            long startTime = System.currentTimeMillis();
            try {
                TimeUnit.MILLISECONDS.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            while((System.currentTimeMillis() - startTime) < 3000){
                //Do nothing
            }
            
            // The saved counts go back into ACTUAL_POSITION_REGISTER before ttp, so each motor
            // resumes with the position it had before the restart.
            pt.sendAndReceiveSimplePort(tm.writeRegisterCmd(tm.ACTUAL_POSITION_REGISTER, topPos));
            pt.sendAndReceiveSimplePort(tm.ttp());
            
            pt.sendAndReceiveSimplePort(bm.writeRegisterCmd(bm.ACTUAL_POSITION_REGISTER, botPos));
            pt.sendAndReceiveSimplePort(bm.ttp()); 
            
            // Faults and status words are cleared last, after both motors have been restarted and
            // given their positions back.
            pt.sendAndReceiveSimplePort(tm.clearFaultCommand());
            pt.sendAndReceiveSimplePort(tm.clearPSW());
            pt.sendAndReceiveSimplePort(bm.clearFaultCommand());
            pt.sendAndReceiveSimplePort(bm.clearPSW());

            runningCmd = false;

        } });
        t.start();
    }

    /**
     * Reads and prints drive 0x14's running frequency, then applies the top field to topSpindle
     * and the bottom field to botSpindle. A bad top value stops before either setHz; a bad bottom
     * value leaves the top already changed.
     */
    @FXML
    public void setSpindleHzClicked(javafx.event.Event event){
        try{
            MainGuiController.ModbusCommTask pt = gui.mbThread;

            double spd = Double.parseDouble(topSpindleHzTextField.getText());

            byte[] res = pt.modbusSendMsg(
                    DFUtilities.
                            modbusReadRegRTU((byte) 0x14, SpindleDrive.RUNNING_FREQ_REG.high, SpindleDrive.RUNNING_FREQ_REG.low, 1));
            // A null or empty reply skips the readback; setting the spindles still goes ahead.
            if( (res != null) && (res.length > 0)) {
                int[] ret = DFUtilities.readBackRegResponse((byte) 0x14, res);
                // Prints only when the first decoded value matches neither of DFUtilities' two
                // failure sentinels.
                if((ret[0] != DFUtilities.FAILED_RTU_RESPONSE) && (ret[0] != DFUtilities.RTU_ERROR_CODE))
                    System.out.println("Result: " + ret[0]);
            }

            gui.topSpindle.setHz(spd);

            spd = Double.parseDouble(botSpindleHzTextField.getText());
            gui.botSpindle.setHz(spd);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @FXML
    public void startTopSpindleClicked(javafx.event.Event event){
        MainGuiController.ModbusCommTask pt = gui.mbThread;
        // The four spindle handlers write 10 to start and 1 to stop at STATUS_CONTROL_REG; top and
        // bottom differ only in the first argument, 0x14 or 0x15.
        pt.modbusSendMsg(DFUtilities.modbusWriteSingleRegRTU((byte)0x14, SpindleDrive.STATUS_CONTROL_REG.high, SpindleDrive.STATUS_CONTROL_REG.low, 10));
    }

    @FXML
    public void stopTopSpindleClicked(javafx.event.Event event){
        MainGuiController.ModbusCommTask pt = gui.mbThread;
        pt.modbusSendMsg(DFUtilities.modbusWriteSingleRegRTU((byte)0x14, SpindleDrive.STATUS_CONTROL_REG.high, SpindleDrive.STATUS_CONTROL_REG.low, 1));

    }

    @FXML
    public void startBottomSpindleClicked(javafx.event.Event event){
        MainGuiController.ModbusCommTask pt = gui.mbThread;
        pt.modbusSendMsg(DFUtilities.modbusWriteSingleRegRTU((byte)0x15, SpindleDrive.STATUS_CONTROL_REG.high, SpindleDrive.STATUS_CONTROL_REG.low, 10));

    }

    @FXML
    public void stopBottomSpindleClicked(javafx.event.Event event){
        MainGuiController.ModbusCommTask pt = gui.mbThread;
        pt.modbusSendMsg(DFUtilities.modbusWriteSingleRegRTU((byte)0x15, SpindleDrive.STATUS_CONTROL_REG.high, SpindleDrive.STATUS_CONTROL_REG.low, 1));


    }


    @FXML
    public void stopHeadsClicked(javafx.event.Event event){

        // Sends stopCommand then clearMove to the top motor, then the same pair to the bottom
        // motor, all on the FX thread.
        MainGuiController.MotorCommTask pt = gui.pollingThread;;
        pt.sendAndReceiveSimplePort(gui.topMotor.stopCommand());
        pt.sendAndReceiveSimplePort(gui.topMotor.clearMove());
        pt.sendAndReceiveSimplePort(gui.botMotor.stopCommand());
        pt.sendAndReceiveSimplePort(gui.botMotor.clearMove());
    }

    @FXML
    public void homeTopButtonClicked(javafx.scene.input.MouseEvent event){

        MainGuiController.MotorCommTask pt = gui.pollingThread;;
        // Homes only the top motor, by starting its home program number; nothing waits for the
        // move to finish.
        pt.sendAndReceiveSimplePort(gui.topMotor.startProgram(gui.topMotor.MOTOR_HOME_PROG_NUM));

    }


    //IO Control Funcitons
    @FXML public void io1Toggle(Event event){
        // Checkbox n controls bit n-1 of gui.io1 (io1CB bit 0 through io8CB bit 7). After setting
        // or clearing that bit, the whole register value is sent as ":SETIO=<value>", so each
        // toggle resends all eight outputs.
        int bitNum = 0;
        boolean b = this.io1CB.isSelected()?gui.io1.setBit(bitNum):gui.io1.clearBit(bitNum);
        // With a 30 timeout, the reply is not read here.
        gui.ioThread.sendAndRecieveWithTimeout(":SETIO="+gui.io1.getVal(),30);

    }

    @FXML public void io2Toggle(Event event){
        // The same pattern as io1Toggle, on bit 1 of the same gui.io1 register.
        int bitNum = 1;
        boolean b = this.io2CB.isSelected()?gui.io1.setBit(bitNum):gui.io1.clearBit(bitNum);
        gui.ioThread.sendAndRecieveWithTimeout(":SETIO="+gui.io1.getVal(),30);

    }

    @FXML public void io3Toggle(Event event){
        int bitNum = 2;
        boolean b = this.io3CB.isSelected()?gui.io1.setBit(bitNum):gui.io1.clearBit(bitNum);
        gui.ioThread.sendAndRecieveWithTimeout(":SETIO="+gui.io1.getVal(),30);

    }

    @FXML public void io4Toggle(Event event){
        int bitNum = 3;
        boolean b = this.io4CB.isSelected()?gui.io1.setBit(bitNum):gui.io1.clearBit(bitNum);
        gui.ioThread.sendAndRecieveWithTimeout(":SETIO="+gui.io1.getVal(),30);

    }

    @FXML public void io5Toggle(Event event){
        int bitNum = 4;
        boolean b = this.io5CB.isSelected()?gui.io1.setBit(bitNum):gui.io1.clearBit(bitNum);
        gui.ioThread.sendAndRecieveWithTimeout(":SETIO="+gui.io1.getVal(),30);

    }

    @FXML public void io6Toggle(Event event){
        int bitNum = 5;
        boolean b = this.io6CB.isSelected()?gui.io1.setBit(bitNum):gui.io1.clearBit(bitNum);
        gui.ioThread.sendAndRecieveWithTimeout(":SETIO="+gui.io1.getVal(),30);

    }

    @FXML public void io7Toggle(Event event){
        int bitNum = 6;
        boolean b = this.io7CB.isSelected()?gui.io1.setBit(bitNum):gui.io1.clearBit(bitNum);
        gui.ioThread.sendAndRecieveWithTimeout(":SETIO="+gui.io1.getVal(),30);

    }

    @FXML public void io8Toggle(Event event){
        // Bit 7 is the highest of the eight bits these toggles drive.
        int bitNum = 7;
        boolean b = this.io8CB.isSelected()?gui.io1.setBit(bitNum):gui.io1.clearBit(bitNum);
        gui.ioThread.sendAndRecieveWithTimeout(":SETIO="+gui.io1.getVal(),30);

    }

}
