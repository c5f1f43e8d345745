/*
 * Runs the main window of a down-feed grinder and the serial traffic behind it. start loads the
 * FXML with this instance as controller, then probes every serial port to find an I/O board, a
 * Modbus spindle link and a motor controller, and polls each found link on its own daemon Timer.
 * MotorCommTask reads head positions every 500 ms and drives updateGrindingGui, which turns motor
 * register values into stage progress and spindle speed changes. ModbusCommTask shows spindle
 * current, and IoPortTask passes CRC-checked I/O status to the hardware test controller. Button
 * handlers open helper windows that share this instance, load jobs, store and move to grind
 * positions, and start or stop grinding.
 */
package Controller;

import Model.COMPortSettings;
import Model.CRC32;
import Model.DFUtilities;
import Model.DownFeedSettings;
import Model.DownFeedStatus;
import Model.IOPort;
import Model.QCIMotor;
import Model.SpindleDrive;

import app.Main;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Acts both as the JavaFX Application and, through the controller factory set in start, as the
 * FXML controller. The injected controls, serial ports, motors and settings therefore all live on
 * one instance, and the helper controllers receive that instance in their constructors.
 */
public class MainGuiController extends Application implements Initializable{

    // Turn these on or off to enable debug info
    public boolean DEBUG_MOTOR = false;
    /**
     * DEBUG_MOTOR traces each text command and reply in sendAndReceiveSimplePort. DEBUG_MODBUS
     * dumps sent and received frames in modbusSendMsg. DEBUG_IO_PORT prints the raw receive buffer
     * in sendAndRecieveWithTimeout.
     */
    public boolean DEBUG_MODBUS = false;
    public boolean DEBUG_IO_PORT = false;

    /**
     * Serial links for the motor controller, the Modbus spindle bus and the I/O board. Each stays
     * null until unknownPortInit matches a device, and start sets it back to null if reopening
     * fails, so its timer is then never scheduled.
     */
    public SerialPort talker = null;
    public SerialPort mbport = null;
    public SerialPort ioport = null;
    /**
     * Daemon timers (the true argument), one per port, so the three polling tasks run on separate
     * threads and do not keep the JVM alive; stop cancels them before closing the ports.
     */
    public Timer qciTimer = new Timer(true);
    public Timer mbTimer = new Timer(true);
    public Timer ioTimer = new Timer(true);
    /**
     * These task instances are created in start before port probing, because unknownPortInit uses
     * their send methods to identify devices; the same instances are later scheduled on the
     * timers.
     */
    public MotorCommTask pollingThread = null;
    public ModbusCommTask mbThread = null;
    public IoPortTask ioThread = null;
    public IOPort io1 = new IOPort(0, true);
    public IOPort io2 = new IOPort(0, false);
    public IOPort io3 = new IOPort(0, false);
    public IOPort io4 = new IOPort(0, false);
    /**
     * topMotor and botMotor hold position, moving state and wheel wear for the two heads, and
     * build the text commands that pollingThread sends on the motor port.
     */
    public QCIMotor topMotor = new QCIMotor(QCIMotor.MotorPosition.TOP);
    public QCIMotor botMotor = new QCIMotor(QCIMotor.MotorPosition.BOTTOM);
    public QCIMotor dressMotor = new QCIMotor(QCIMotor.MotorPosition.DRESS);
    /**
     * Both spindle drives receive this controller. topSpindle's comCheck frame is also the probe
     * that unknownPortInit sends when looking for the Modbus port.
     */
    public SpindleDrive topSpindle = new SpindleDrive((byte)0x14, this);
    public SpindleDrive botSpindle = new SpindleDrive((byte)0x15, this);
    /**
     * comPortSettings persists the chosen port names. dfSettings holds the loaded job (stage
     * travel, speed, power, grind positions). dfStatus holds the grinding state that gates load,
     * grind and stop.
     */
    public COMPortSettings comPortSettings = new COMPortSettings();
    public DownFeedSettings dfSettings = new DownFeedSettings();
    public DownFeedStatus dfStatus = new DownFeedStatus();

    /**
     * Each helper controller is built once in start and reused as the FXML controller every time
     * its window opens, so fields such as isOpen keep their values between openings.
     */
    public HardwareTestController hwController;
    public ChangeWheelsController cwController; //TODO maybe
    public DownFeedSetupController dfSetupController;
    public ButtonMoveMenuController buttonMoveController;



    // Todo use the right parameters for the down feed.
    public final int IOPORT_BAUD_RATE = 38400;
    /**
     * These speeds are used twice, while probing in unknownPortInit and again when start reopens
     * the ports it kept, so a change here affects detection as well as normal traffic.
     */
    public final int MBPORT_BAUD_RATE = 38400;
    public final int QCI_BAUD_RATE = 115200;



    /**
     * FXMLLoader injects the controls below into this same instance during loader.load() in start,
     * because the controller factory returns this object. They are null before that call, and the
     * fx:id names in the FXML must match these field names.
     */
    @FXML
    private AnchorPane downFeedPane;

    @FXML
    private Button testButton1;

    @FXML
    private Button testButton2;

    @FXML
    private TextField travelLeftTextField;

    @FXML
    private TextField timeLeftTextField;

    @FXML
    private NumberAxis xAxis;

    @FXML
    private NumberAxis yAxis;

    @FXML
    private ProgressBar stage1ProgressBar;

    @FXML
    private ProgressBar stage2ProgressBar;

    @FXML
    private ProgressBar stage3ProgressBar;

    @FXML
    private ProgressBar sparkoutProgressBar;

    @FXML
    private RadioButton inchesRadioButton;

    @FXML
    private RadioButton mmRadioButton;

    @FXML
    private ChoiceBox<String> comPort1ChoiceBox;

    @FXML
    private ChoiceBox<String> comPort2ChoiceBox;

    @FXML
    private Label topPowerLabel;

    @FXML
    private Label bottomPowerLabel;

    @FXML
    private AreaChart dfac;

    @FXML
    private Button setGrindPositionButton;

    @FXML
    private Label travelLeftLabel;

    @FXML
    private Label timeLeftLabel;

    @FXML
    private Button moveToGrindPositionButton;

    @FXML
    private Label jobNameLabel;

    @FXML
    private ChoiceBox<String> comPort3ChoiceBox;

    @FXML
    private Button saveComPortsButton;

    @FXML
    private Button swapTableButton;

    @FXML
    private Button stopButton;

    @FXML
    private Button grindButton;

    @FXML
    private Button loadSetupButton;

    @Override
    public void start(Stage primaryStage) throws Exception{
        // The controller factory returns this running Application object instead of letting
        // FXMLLoader create a new controller. As a result, initialize runs on this instance inside
        // load(), and the injected controls share fields with the timers and ports.
        FXMLLoader loader = new FXMLLoader(Main.class.getResource("BennetGui.fxml"));
        loader.setControllerFactory(c -> MainGuiController.this);
        AnchorPane root = loader.load();
        Scene scene = new Scene(root);
        // The empty handler does not consume the event, so the window closes normally and the
        // application's stop method then cancels the timers and releases the ports.
        primaryStage.setOnCloseRequest(e -> {});
        primaryStage.setScene(scene);
        primaryStage.setTitle("Contoso Down Feed");
        primaryStage.show();
        // setupFileSystem runs before the motors' loadGson calls and the dfSettings defaults, so
        // the folders it creates already exist when those calls run.
        setupFileSystem();
        topMotor.loadGson();
        botMotor.loadGson();

        dfSettings.loadToDefaults();

        //TODO Fine the serial coms we need
        pollingThread = new MotorCommTask();
        // The tasks and helper controllers must exist before probing: unknownPortInit calls the
        // send methods of ioThread, mbThread and pollingThread, and the helpers keep this instance
        // for later windows.
        mbThread = new ModbusCommTask();
        ioThread = new IoPortTask();
        hwController = new HardwareTestController(this);
        dfSetupController = new DownFeedSetupController(this);
        cwController = new ChangeWheelsController(this);
        buttonMoveController = new ButtonMoveMenuController(this);

        // Because of the throw, control always enters a catch block. The saved COM names in
        // comPortSettings are therefore not used here, and every start scans all ports with
        // unknownPortInit.
        try{
            // Always fall back to scanning all ports
            throw new SerialPortInvalidPortException("Just try new way", null);
        }
        catch(SerialPortInvalidPortException e){
            System.out.println("Saved port not valid");
            unknownPortInit();
        }
        catch (Exception e){
            unknownPortInit();
        }
        // Prints the system name of each port the probe kept. A null field means that device was
        // not found, and its setup and timer below are skipped.
        if (talker != null) {
            SerialPort t =SerialPort.getCommPort(talker.getSystemPortName());
            System.out.println("Motor Port: "+t.getSystemPortName());
        }
        if (mbport != null) {
            SerialPort t =SerialPort.getCommPort(mbport.getSystemPortName());
            System.out.println("ModBus Port: "+t.getSystemPortName());
        }
        if (ioport != null) {
            SerialPort t =SerialPort.getCommPort(ioport.getSystemPortName());
            System.out.println("IO Port: "+t.getSystemPortName());
        }

        // The probe left the found port open with its probe settings, so it is closed and
        // reconfigured before reopening. A failed open clears the field, so the related timer is
        // never scheduled.
        if(talker != null) {
            talker.closePort(); // Just incase it is in a bad state
            talker.setBaudRate(QCI_BAUD_RATE);
            talker.setRs485ModeParameters(true, false, 3, 3);
            talker.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
            talker.setParity(SerialPort.NO_PARITY);
            talker.setNumStopBits(SerialPort.TWO_STOP_BITS);
            talker.setNumDataBits(8);
            boolean opened = talker.openPort(10);
            if(!opened){
                talker=null;
                System.out.println("Serial not opened");
            }
            else {
                // Motor polling starts at once and repeats every 500 ms on qciTimer's thread. With
                // fixed-rate scheduling, runs that fall behind are executed in quick succession to
                // catch up.
                qciTimer.scheduleAtFixedRate(pollingThread, 0, 500);
            }
        }
        if(mbport != null) {
            mbport.closePort(); // Just incase it is in a bad state
            mbport.setBaudRate(MBPORT_BAUD_RATE);
            mbport.setRs485ModeParameters(true, false, 2, 2);
            mbport.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
            mbport.setParity(SerialPort.NO_PARITY);
            mbport.setNumStopBits(SerialPort.TWO_STOP_BITS);
            mbport.setNumDataBits(8);
            boolean opened = mbport.openPort(1);
            if(!opened){
                mbport=null;
                System.out.println("Modbus not opened");
            }
            else {
                 // Modbus polling runs every 100 ms, five times as often as motor polling.
                 mbTimer.scheduleAtFixedRate(mbThread, 0, 100);
            }
        }
        if(ioport != null) {
            ioport.closePort(); // Just incase it is in a bad state
            ioport.setBaudRate(IOPORT_BAUD_RATE);
            ioport.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
            ioport.setParity(SerialPort.NO_PARITY);
            ioport.setNumDataBits(3);
            ioport.setNumDataBits(8);
            boolean opened = ioport.openPort(1);
            if(!opened){
                ioport = null;
                System.out.println("Io Port not opened");
            }
            else {
                // I/O status is requested every 100 ms; each run waits up to 30 ms for the reply
                // after a 10 ms pause.
                ioTimer.scheduleAtFixedRate(ioThread, 0, 100);
            }
        }
    }

    @Override
    public void stop(){
        // Timers are cancelled first so no task starts a new exchange while its port is closing; a
        // run already in progress finishes.
        if (ioTimer != null) ioTimer.cancel();
        if (mbTimer != null) mbTimer.cancel();
        if (qciTimer != null) qciTimer.cancel();
        // closePort is retried in a busy loop until it succeeds or 200 ms pass, so a stuck port
        // delays shutdown by roughly that long per port.
        if (talker != null) {
            long t = System.currentTimeMillis();
            while(!talker.closePort()) {
                if(System.currentTimeMillis()-t > 200){
                    break;
                }
            }
        }
        if (mbport != null){
            long t = System.currentTimeMillis();
            while(!mbport.closePort()) {
                if(System.currentTimeMillis()-t > 200){
                    break;
                }
            }
        }
        if (ioport != null) {
            long t = System.currentTimeMillis();
            while(!ioport.closePort()) {
                if(System.currentTimeMillis()-t > 200){
                    break;
                }
            }
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle bundle){
        // FXMLLoader calls this during loader.load() in start, before any port is probed. The
        // toggle group makes the unit buttons mutually exclusive, with inches selected by default.
        ToggleGroup unitGroup = new ToggleGroup();
        mmRadioButton.setToggleGroup(unitGroup);
        inchesRadioButton.setToggleGroup(unitGroup);
        inchesRadioButton.setSelected(true);

        stage1ProgressBar.setProgress(0);
        stage2ProgressBar.setProgress(0);
        stage3ProgressBar.setProgress(0);
        sparkoutProgressBar.setProgress(0);

        // The choice boxes are filled from the current port list first; the saved names are then
        // loaded and applied as their values.
        refreshComPorts();
        comPortSettings.loadSettings();
        comPort1ChoiceBox.setValue(comPortSettings.getCom1Name());
        comPort2ChoiceBox.setValue(comPortSettings.getCom2Name());
        comPort3ChoiceBox.setValue(comPortSettings.getCom3Name());
    }

    /**
     * Identifies devices by trial. For each port it tries the I/O board probe, then the Modbus
     * probe, then the motor probe, and ends the scan once all three are found. Each probe assigns
     * the matching port field before sending, because the task send methods write to that field,
     * and clears it again on failure. Returns true only when all three were found.
     */
    public boolean unknownPortInit() {
        SerialPort[] ports = SerialPort.getCommPorts();

        String ioMessage = ":IOPORTS\r\n";
        byte[] ioBuf = ioMessage.getBytes(StandardCharsets.UTF_8);
        // This frame from topSpindle is the Modbus probe. It is built once and resent for every
        // candidate port.
        byte[] mbTestString = topSpindle.comCheck();

        boolean iopfound = false;
        boolean qcipfound = false;
        boolean mbpfound = false;
        for (SerialPort p : ports) {
            if(mbpfound && iopfound && qcipfound)
                break;
            System.out.println("Checking port: "+p.getSystemPortName());

            // Check if in Is I/O Port?
            if(!iopfound){
                p.closePort();
                p.setBaudRate(IOPORT_BAUD_RATE);
                p.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
                p.setParity(SerialPort.NO_PARITY);
                p.setNumStopBits(SerialPort.TWO_STOP_BITS);
                p.setNumDataBits(8);
                // A port that cannot be opened is skipped entirely, including the Modbus and motor
                // probes for it.
                if(!p.openPort(100)){
                    //If failed to open go to next port
                    continue;
                }
                // ioport must point at the candidate before ioThread is called, because its send
                // method writes to ioport. flushIOBuffers drops stale bytes so an old reply cannot
                // pass as this one.
                ioport = p;
                p.flushIOBuffers();

                // Makes up to ten ':IOPORTS' requests, each with a 50 ms reply window. A reply
                // that contains 'outport' in any letter case marks the I/O board as found; for
                // example, a reply holding 'OUTPORT' lowercases to a match and ends the loop on
                // that attempt.
                int i = 0;
                for (i = 0; i < 10; i++) {
                    Optional<String> msg = ioThread.sendAndRecieveWithTimeout(":IOPORTS", 50);
                    if(msg.isPresent() && msg.get().toLowerCase().contains("outport")){
                        System.out.println("Message from IO board recieved");
                        iopfound = true;
                        break;
                    }
                    else {
                        System.out.println("Message present: "+msg.isPresent());
                    }


                }
                // A matched port stays open and assigned, and continue skips its remaining probes.
                // Otherwise the field is cleared before the port is tried as a Modbus link.
                if (iopfound) {
                    continue;
                }
                ioport = null;
            }


            // Check if in is MB port?
            if(!mbpfound){
                p.closePort();
                p.setBaudRate(MBPORT_BAUD_RATE);
                p.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
                p.setRs485ModeParameters(true, false, 3, 3);
                p.setParity(SerialPort.NO_PARITY);
                p.setNumStopBits(SerialPort.TWO_STOP_BITS);
                p.setNumDataBits(8);
                if(!p.openPort(100)){
                    //If failed to open go to next port
                    continue;
                }
                // mbport is set first because modbusSendMsg writes to it. A reply counts when its
                // first byte is 20, which equals the 0x14 value topSpindle was constructed with. A
                // null result (busy line or no reply) is retried, up to ten attempts.
                mbport = p;
                p.flushIOBuffers();
                //Write a message
                int i = 0;
                for (i = 0; i < 10; i++) {
                    byte[]msg = mbThread.modbusSendMsg(mbTestString);
                    if(msg != null && msg[0] == (byte)(20)){
                        System.out.println("Message from modbus found");
                        mbpfound = true;
                        break;
                    }

                }
                if (mbpfound) {
                    continue;
                }
                mbport = null;
            }

            // Check if IS QCI talker?
            if(!qcipfound){
                // The motor probe runs last, only on a port that matched neither earlier probe,
                // and uses the faster QCI_BAUD_RATE.
                p.closePort();
                p.setBaudRate(QCI_BAUD_RATE);
                p.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
                p.setRs485ModeParameters(true, false, 3, 3);
                p.setParity(SerialPort.NO_PARITY);
                p.setNumStopBits(SerialPort.TWO_STOP_BITS);
                p.setNumDataBits(8);
                if(!p.openPort(100)){
                    //If failed to open go to next port
                    continue;
                }
                talker = p;
                for(int i = 0; i < 10; i++){
                    // Sends '@1' ten times through sendAndReceiveSimplePort, which writes to
                    // talker. Any reply containing '# 1' sets the flag, and other non-null replies
                    // are printed.
                    String msg = pollingThread.sendAndReceiveSimplePort("@1");
                    if(msg != null && msg.contains("# 1")){
                        qcipfound = true;
                        talker = p;
                    }
                    else if(msg != null){
                        System.out.println("QCI msg: "+msg);
                    }
                }
                if(!qcipfound){
                    talker = null;
                }
            }
            // Only a port kept as the motor link reaches this check open. Ports claimed by the I/O
            // or Modbus probe left earlier through continue and stay open for start to
            // reconfigure.
            if(talker != p){
                p.closePort(); // answered none of the probes
            }
        }

        return mbpfound && iopfound && qcipfound;
    }

    /**
     * Test handler. It shows a three-button alert and prints YES if that was chosen. When a motor
     * port exists, it then writes a text string to it, waits 50 ms and prints whatever bytes
     * arrived, which returns the string only if the line loops it back.
     */
    @FXML
    public void testPopupController(Event event){
        Alert alert = new Alert(Alert.AlertType.ERROR, "This is a test popup", ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
        Optional<ButtonType> result = alert.showAndWait();
        if(result.isPresent() && result.get() == ButtonType.YES){
            System.out.println("YES");
        }
        if(talker == null) return;
        talker.writeBytes("Hello loopback".getBytes(StandardCharsets.UTF_8), "Hello loopback".length());
        try {
            TimeUnit.MILLISECONDS.sleep(50);
        } catch (InterruptedException e){
            e.printStackTrace();
        }
        byte[] res = new byte[200];
        talker.readBytes(res, talker.bytesAvailable());
        System.out.println("loopback: "+new String(res));
    }



    /**
     * Delegates to refreshComPorts.
     */
    @Deprecated
    public void refreshComPortsClicked(MouseEvent event){
        refreshComPorts();
    }

    /**
     * Rebuilds all three choice lists from the ports present now, clearing them first so repeated
     * calls do not duplicate names. Each list gets the same names in enumeration order.
     */
    public void refreshComPorts(){
        SerialPort ports[] = SerialPort.getCommPorts();
        for(SerialPort x : ports)
            System.out.println(x.toString()+"  alt: "+x.getSystemPortName());
        comPort1ChoiceBox.getItems().clear();
        comPort2ChoiceBox.getItems().clear();
        comPort3ChoiceBox.getItems().clear();
        for(SerialPort port : ports){
            comPort1ChoiceBox.getItems().add(port.getSystemPortName());
        }
        for(SerialPort port : ports){
            comPort2ChoiceBox.getItems().add(port.getSystemPortName());
        }
        for(SerialPort port : ports){
            comPort3ChoiceBox.getItems().add(port.getSystemPortName());
        }
    }

    /**
     * Stores each chosen port name; a box with no selection leaves the stored name unchanged.
     * start does not read these names, because it always scans the ports.
     */
    @FXML
    public void saveComPortsClicked(MouseEvent event){
        String choice1 = comPort1ChoiceBox.getValue();
        if(choice1 != null) comPortSettings.setCom1Name(choice1);
        String choice2 = comPort2ChoiceBox.getValue();
        if(choice2 != null) comPortSettings.setCom2Name(choice2);
        String choice3 = comPort3ChoiceBox.getValue();
        if(choice3 != null) comPortSettings.setCom3Name(choice3);

        // saveSettings reports failure by returning false, which is shown as a blocking error
        // alert.
        if(!comPortSettings.saveSettings()){
            Alert alert = new Alert(Alert.AlertType.ERROR, "COM port settings could not be saved. Check the COM_Settings folder.", ButtonType.OK);
            alert.showAndWait();
        }
    }


    /**
     * Opens the job setup window with dfSetupController as its reusable controller. Closing the
     * window asks whether to save, and the close goes ahead unless the user cancels or the save
     * fails.
     */
    @FXML
    public void setupDownFeedButtonClicked(){
        FXMLLoader loader = new FXMLLoader(MainGuiController.class.getResource("DownFeedSetup.fxml"));
        loader.setControllerFactory(c -> dfSetupController);
        try {
            Parent root1 = loader.load();
            Stage stage = new Stage();
            stage.setTitle("Down Feed Setups");
            stage.setScene(new Scene(root1));
            stage.getScene().setOnKeyPressed(keyEvent -> {
                if(keyEvent.getCode() == KeyCode.RIGHT){

                }
                else if(keyEvent.getCode() == KeyCode.LEFT){

                }
                else if(keyEvent.getCode() == KeyCode.ENTER){

                }
            });
            // Consuming the close request keeps the window open. Yes closes only if
            // saveDownfeedSetup returns true; No closes without saving; Cancel keeps the window
            // open for more edits.
            stage.setOnCloseRequest(ev -> {
                System.out.println("Closing Down Feed setup window");
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Setup was not saved, to save/override this job setup, hit \"Yes,\" to revert to previous setup, hit \"No,\" to make more changes, hit \"Cancel.\"",
                        ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
                Optional<ButtonType> res = alert.showAndWait();
                if(res.isPresent()){
                    if(res.get() == ButtonType.YES){
                        if(dfSetupController.saveDownfeedSetup())
                            return;
                        else
                            ev.consume();
                    }
                    else if(res.get() == ButtonType.NO){
                        return;
                    }
                    else if(res.get() == ButtonType.CANCEL){
                        ev.consume();
                    }
                }
            });
            stage.show();
        }
        catch(Exception e){
            e.printStackTrace();
            System.out.println("Failed to load window");
        }
        // The fields are filled from dfSettings after show, and this line runs even when loading
        // the window threw.
        dfSetupController.setTextFieldValuesToSettings();

    }

    /**
     * Opens the hardware test window at most once at a time: isOpen is set before loading and is
     * cleared only by the window's close request.
     */
    @Deprecated
    public void toHardwareTestButtonClicked(MouseEvent event){
        if(hwController.isOpen) return;

        FXMLLoader loader = new FXMLLoader(MainGuiController.class.getResource("HardwareTestMenu.fxml"));
        loader.setControllerFactory(c -> hwController);
        try {
            hwController.isOpen = true;
            Parent root1 = loader.load();
            Stage stage = new Stage();
            stage.setTitle("Hardware Test");
            stage.setScene(new Scene(root1));
            stage.getScene().setOnKeyPressed(keyEvent -> {
                if(keyEvent.getCode() == KeyCode.RIGHT){

                }
                else if(keyEvent.getCode() == KeyCode.LEFT){

                }
                else if(keyEvent.getCode() == KeyCode.ENTER){

                }
            });
            stage.setOnCloseRequest(ev -> {
                System.out.println("Closing Hardware setup window");
                hwController.isOpen = false;
            });
            stage.show();
        }
        catch(Exception e){
            e.printStackTrace();
            System.out.println("Failed to load window");
        }

    }

    @FXML
    public void testPopupController2(Event event){

    }

    /**
     * Refuses to load while dfStatus returns a reason, which is shown as the warning text.
     * Otherwise it picks a .json job from the jobs folder, shows its totals, and offers the move
     * to the stored grind position when the job has one.
     */
    @FXML
    public void loadSetupButtonClicked(Event event){
        Optional<String> ok = dfStatus.okToLoadSetup();
        if(ok.isPresent()){
            Alert alert = new Alert(Alert.AlertType.WARNING, ok.get(), ButtonType.OK);
            alert.showAndWait();
            return;
        }
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(new File(DFUtilities.JOB_FOLDERS));
        FileChooser.ExtensionFilter exf = new FileChooser.ExtensionFilter("Json", "*.json");
        fileChooser.getExtensionFilters().add(exf);
        fileChooser.setSelectedExtensionFilter(exf);
        File file = fileChooser.showOpenDialog(loadSetupButton.getScene().getWindow());
        // A cancelled dialog returns null and leaves the current job in place.
        if(file != null && file.exists()){
            dfSettings.loadSettings(file.getAbsolutePath());
            travelLeftTextField.setText(""+dfSettings.getTotalTravelInches());
            timeLeftTextField.setText(""+dfSettings.getTotalTime());
            // Locale.US fixes the decimal point whatever the system locale. For example, 0.01234
            // inches prints as 0.0123 and 12.36 minutes as 12.4 min, while the text fields show
            // the raw double.
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            formatter.applyPattern("0.0000");
            travelLeftLabel.setText(formatter.format(dfSettings.getTotalTravelInches()));
            formatter.applyPattern("0.0");
            timeLeftLabel.setText(formatter.format(dfSettings.getTotalTime())+" min");
            jobNameLabel.setText("Job Name: "+dfSettings.getJobNameNoExtension());
            // Only the top position is tested against NO_GRIND_POS here. When a position exists,
            // the move prompt opens at once, and any exception from it is printed instead of
            // ending the load.
            if(dfSettings.getTopGrindPosition() == DownFeedSettings.NO_GRIND_POS){
                Alert alert = new Alert(Alert.AlertType.WARNING, "This job has no set grind position. Please move to grind height before grinding.",
                        ButtonType.OK);
                alert.showAndWait();
            }
            else{
                try {moveToGrindPosition();}
                catch (Exception e){e.printStackTrace();}


            }
        }



    }

    /**
     * Opens the jog window once at a time. On close, each head's grind position is saved as its
     * current position plus its current wheel wear, so wear added later can be subtracted to find
     * the target. Example: a head at 9000 counts with 100 counts of wear stores 9100.
     */
    @FXML
    public void setGrindPositionClicked(MouseEvent event){
           if(buttonMoveController.isOpen) return;

        try {
            FXMLLoader loader = new FXMLLoader(MainGuiController.class.getResource("ButtonMoveMenu.fxml"));
            loader.setControllerFactory(c -> buttonMoveController);
            buttonMoveController.isOpen = true;
            Parent root1 = loader.load();
            Stage stage = new Stage();
            stage.setTitle("Button Move");
            stage.setScene(new Scene(root1));
            stage.getScene().setOnKeyPressed(keyEvent -> {
                if(keyEvent.getCode() == KeyCode.RIGHT){

                }
            });
            stage.setOnCloseRequest(ev -> {
                System.out.println("Closing Button Move Window");
                buttonMoveController.isOpen = false;
                // Both positions go into dfSettings and are written to the job file at once; a
                // false result from saveSettings is reported, but the window still closes.
                long grindPosition = topMotor.getCurrentPos() + topMotor.getCurrentWheelWear();
                long  botPosition = botMotor.getCurrentPos() + botMotor.getCurrentWheelWear();
                dfSettings.setTopGrindPosition(grindPosition);
                dfSettings.setBotGrindPosition(botPosition);
                if(!dfSettings.saveSettings()){
                    Alert alert = new Alert(Alert.AlertType.ERROR, "Grind position could not be saved to the job file. Check the Jobs folder.", ButtonType.OK);
                    alert.showAndWait();
                }
            });
            stage.show();
        }
        catch(Exception e){
            e.printStackTrace();
            System.out.println("Failed to load window");
        }
        // Reads motor speeds into the jog controller after show; this also runs when loading the
        // window threw.
        buttonMoveController.readMotorSpeeds();
    }

    /**
     * Calling run on the Thread executes moveToGrindPosition on the calling FX thread rather than
     * starting a new one, which is also the thread its Alert requires.
     */
    @FXML
    public void moveToGrindPositionClicked(MouseEvent event){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                moveToGrindPosition();
            }
        });
        t.run();
    }

    /**
     * Builds a message describing both head moves in inches and sends absolute moves only after
     * the user answers Yes. Each target is the stored position minus the current wear. Example:
     * stored 9100, wear now 300 and current position 8500 give a target of 8800 and a move of +300
     * counts, described as down for the top head.
     */
    public void moveToGrindPosition(){
        if(dfSettings.getTopGrindPosition() == DownFeedSettings.NO_GRIND_POS){
            Alert alert = new Alert(Alert.AlertType.ERROR, "Current job does not have a grind position set. Set grind position first.", ButtonType.OK);
            alert.showAndWait();
            return;
        }
        long currentPos = topMotor.getCurrentPos();
        long wheelWear = topMotor.getCurrentWheelWear();
        long topGrindPos = dfSettings.getTopGrindPosition() - wheelWear;
        long topGrindMove = topGrindPos-currentPos;
        String message = "The proposed move will move the top head ";
        if(topGrindMove > 0){ //TODO Check these are correct
            message = message+"down ";
        }
        else{
            message = message+"up ";
        }
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        formatter.applyPattern("0.0000");
        double topMoveInches = topMotor.countsToInches(topGrindMove);
        message = message+formatter.format(Math.abs(topMoveInches))+" inches and will move the bottom head ";

        currentPos = botMotor.getCurrentPos();
        wheelWear = botMotor.getCurrentWheelWear();
        long botGrindPos = dfSettings.getBotGrindPosition() - wheelWear;
        long botGrindMove = botGrindPos-currentPos;
        // The wording for the bottom head is reversed, so a positive count change is described as
        // up. A zero move is described as up for the top head and down for the bottom head.
        if(botGrindMove > 0){
            message = message+"up ";
        }
        else{
            message = message+"down ";
        }
        double botMoveInches = botMotor.countsToInches(botGrindMove);
        message = message+formatter.format(Math.abs(botMoveInches))+" inches. If this is ok, press \"Yes\" to move or \"No\" to cancel and set" +
                "grind height manually.";

        Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.YES, ButtonType.NO);
        Optional<ButtonType> response = alert.showAndWait();
         if(response.isPresent()){
             ButtonType action = response.get();
             if(action == ButtonType.YES){
                 // Each command series goes through sendSeriesSimplePort, which holds the
                 // motor-port lock for the whole series, so polling reads cannot interleave with
                 // it.
                 pollingThread.sendSeriesSimplePort(topMotor.absoluteProgramMove(topGrindPos));
                 pollingThread.sendSeriesSimplePort(botMotor.absoluteProgramMove(botGrindPos));
             }
         }
    }

    @FXML
    public void swapTableClicked(Event event){

    }

    /**
     * Stops the jog controller's motion with a null event, then calls dfStatus.stopGrinding.
     */
    @FXML
    public void stopClicked(Event event){
        buttonMoveController.stopButtonClicked(null);
        dfStatus.stopGrinding();
    }

    /**
     * Starts a down-feed cycle if dfStatus allows it, given whether the top motor is moving; a
     * returned message is the refusal reason shown to the user.
     */
    @FXML
    public void grindClicked(Event event){
        Optional<String> res = dfStatus.startGrinding(topMotor.isMoving());
        if(res.isPresent()){
            Alert a = new Alert(Alert.AlertType.ERROR, res.get(), ButtonType.OK);
            a.showAndWait();
            return;
        }
        // Records the top head's start position, sends the down-feed program built from
        // dfSettings, then starts that program with a separate command.
        dfStatus.startPosition = topMotor.getCurrentPos();

        String[] cmds = topMotor.startDownFeed(dfSettings);
        for(String s : cmds){
            System.out.println(s);
        }
        pollingThread.sendSeriesSimplePort(cmds);
        pollingThread.sendAndReceiveSimplePort(topMotor.startProgram(topMotor.RUN_DF_PROG_NUM));
        // Resetting prevGrindStage to 0 makes the first stage seen in updateGrindingGui differ
        // from it, so spindle speeds are set on the first update.
        dfStatus.prevGrindStage = 0;
    }

    /**
     * Runs from MotorCommTask.run on the motor timer thread. While grinding, it reads the active
     * stage and the profile target position from the top motor. It sets spindle speed when the
     * stage changes or the top spindle is off speed, and posts progress to the FX thread. Stage 5
     * ends the cycle and, if dfStatus reports no problem, adds wheel wear and saves it.
     */
    public void updateGrindingGui(){
        DownFeedStatus.DownFeedState dfState = dfStatus.getState();
        if(dfState == DownFeedStatus.DownFeedState.Grinding){
            //are we still grinding?
            int grindStage = (int)(topMotor.parseRegisterResponse(pollingThread.sendAndReceiveSimplePort(topMotor.readRegister(QCIMotor.CURRENT_GRINDING_STAGE))));



            // The profile position register holds the target the current stage is moving toward;
            // progress is measured by the gap between it and the actual position.
            long currentTargetPos = topMotor.parseRegisterResponse(pollingThread.sendAndReceiveSimplePort(topMotor.readRegister(QCIMotor.PROFILE_POSITION_REGISTER)));


            // Stages 1 to 4 read their settings at index stage minus one, and stage 5 marks
            // completion.
            if(grindStage  == 0){
                System.out.println("This block should be practically speaking unreachable.");
            }
            else if(grindStage  == 1){
                if(grindStage  != dfStatus.prevGrindStage || !topSpindle.speedMatched(dfSettings.getStageSfpm(grindStage  - 1))){
                    topSpindle.setSfpm(dfSettings.getStageSfpm(grindStage  - 1));
                    botSpindle.setSfpm(dfSettings.getStageSfpm(grindStage  - 1));
                    dfStatus.prevGrindStage = grindStage ;
                }
                double pwr = dfSettings.getStagePower(grindStage  - 1); //TODO incorperate me
                long stageCounts = topMotor.inchesToCounts(dfSettings.getStageTravel(grindStage  - 1));
                long countsLeftInStage = currentTargetPos - topMotor.getCurrentPos();
                // Progress is the share of the stage's travel already covered. Example: a stage of
                // 1000 counts with the target still 250 counts ahead gives (1000 - 250) / 1000 =
                // 0.75.
                double denom = stageCounts;
                double num = stageCounts - countsLeftInStage;
                double percent = num/denom;
                // The percent is an effectively final local, so the Runnable can capture it;
                // runLater applies it on the FX thread, since this code runs on the timer thread.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        stage1ProgressBar.setProgress(percent);
                    }
                });

            }
            else if(grindStage  == 2){
                if(grindStage  != dfStatus.prevGrindStage || !topSpindle.speedMatched(dfSettings.getStageSfpm(grindStage  - 1))){
                    topSpindle.setSfpm(dfSettings.getStageSfpm(grindStage  - 1));
                    botSpindle.setSfpm(dfSettings.getStageSfpm(grindStage  - 1));
                    dfStatus.prevGrindStage = grindStage ;
                }
                long stageCounts = topMotor.inchesToCounts(dfSettings.getStageTravel(grindStage  - 1));
                long countsLeftInStage = currentTargetPos - topMotor.getCurrentPos();
                double denom = stageCounts;
                double num = stageCounts - countsLeftInStage;
                double percent = num/denom;
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        stage1ProgressBar.setProgress(1);
                        stage2ProgressBar.setProgress(percent);
                    }
                });
            }
            else if(grindStage  == 3){
                if(grindStage  != dfStatus.prevGrindStage || !topSpindle.speedMatched(dfSettings.getStageSfpm(grindStage  - 1))){
                    topSpindle.setSfpm(dfSettings.getStageSfpm(grindStage  - 1));
                    botSpindle.setSfpm(dfSettings.getStageSfpm(grindStage  - 1));
                    dfStatus.prevGrindStage = grindStage ;
                }
                long stageCounts = topMotor.inchesToCounts(dfSettings.getStageTravel(grindStage  - 1));
                long countsLeftInStage = currentTargetPos - topMotor.getCurrentPos();
                double denom = stageCounts;
                double num = stageCounts - countsLeftInStage;
                double percent = num/denom;
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        stage1ProgressBar.setProgress(1);
                        stage2ProgressBar.setProgress(1);
                        stage3ProgressBar.setProgress(percent);
                    }
                });
            }
            else if(grindStage  == 4){
                // Stage 4 fills the sparkout bar. The earlier bars are set to full, so a stage
                // that passed between updates does not leave its bar partly filled.
                if(grindStage  != dfStatus.prevGrindStage || !topSpindle.speedMatched(dfSettings.getStageSfpm(grindStage  - 1))){
                    topSpindle.setSfpm(dfSettings.getStageSfpm(grindStage  - 1));
                    botSpindle.setSfpm(dfSettings.getStageSfpm(grindStage  - 1));
                    dfStatus.prevGrindStage = grindStage ;
                }
                long stageCounts = topMotor.inchesToCounts(dfSettings.getStageTravel(grindStage  - 1));
                long countsLeftInStage = currentTargetPos - topMotor.getCurrentPos();
                double denom = stageCounts;
                double num = stageCounts - countsLeftInStage;
                double percent = num/denom;
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        stage1ProgressBar.setProgress(1);
                        stage2ProgressBar.setProgress(1);
                        stage3ProgressBar.setProgress(1);
                        sparkoutProgressBar.setProgress(percent);
                    }
                });
            }
            else if(grindStage  == 5){
                if(grindStage  != dfStatus.prevGrindStage || !topSpindle.speedMatched(dfSettings.getStageSfpm(grindStage  - 1))){
                    topSpindle.setSfpm(dfSettings.getStageSfpm(0));
                    botSpindle.setSfpm(dfSettings.getStageSfpm(0));
                    dfStatus.prevGrindStage = grindStage ;
                }
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        stage1ProgressBar.setProgress(1);
                        stage2ProgressBar.setProgress(1);
                        stage3ProgressBar.setProgress(1);
                        sparkoutProgressBar.setProgress(1);
                    }
                });

                // endGrinding returns a message when the cycle did not end cleanly. In that case
                // the message is shown on the FX thread and no wear is added.
                Optional<String> op = dfStatus.endGrinding(grindStage);

                if(op.isPresent()){
                    // Called from the motor polling timer, so the alert has to go to the FX thread
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            Alert a = new Alert(Alert.AlertType.ERROR, op.get(), ButtonType.OK);
                            a.showAndWait();
                        }
                    });
                }
                else{
                    // Each completed cycle adds a fixed 0.0005 inch of wheel wear per head,
                    // converted to counts, and saves it; the next grind-position move subtracts
                    // this amount.
                    topMotor.addWheelWear(topMotor.inchesToCounts(0.0005));
                    botMotor.addWheelWear(botMotor.inchesToCounts(0.0005));
                    topMotor.saveGson();
                    botMotor.saveGson();
                }



            }
        }
        else if(dfState == DownFeedStatus.DownFeedState.PostGrinding){

        }
        else if(dfState == DownFeedStatus.DownFeedState.Idle){

        }

    }

    /**
     * Timer task for the motor port. Each run reads both heads' positions and moving flags,
     * refreshes the hardware test view, and on some runs updates grinding. Its send methods are
     * synchronized on this task, so the timer thread and FX-thread callers use the port one
     * exchange at a time.
     */
    public class MotorCommTask extends TimerTask implements Runnable{
        volatile int turn = 0;
        int maxTurns = 3; // Number of polling cycles before the turn counter wraps
        /**
         * Time of the last write or reply, used to keep at least 5 ms between messages on the
         * line.
         */
        long timeSinceLastMessage = System.currentTimeMillis();

        @Override
        public void run(){
            String ret = sendAndReceiveSimplePort(topMotor.readActualPositionCmd());
            topMotor.updatePosition(ret);

            ret = sendAndReceiveSimplePort(botMotor.readActualPositionCmd());

            botMotor.updatePosition(ret);

            checkIfMotorsMoving();

            hwController.updateHeadMotors();


            // turn cycles 0, 1, 2, 0, and turn % 2 is zero for 0 and 2. Grinding updates therefore
            // run on two of every three 500 ms cycles, back to back across the wrap.
            if(turn%2 == 0){
                updateGrindingGui();

            }
            turn++;
            if(turn == maxTurns)
                turn = 0;


        }

        /**
         * Sends one text command and collects the reply. It waits until 5 ms have passed since the
         * last exchange and returns null if that takes over 20 ms. It returns FAILURE_MESSAGE if
         * the write sends nothing, and NO_RESPONSE_MESSAGE if no byte arrives within 20 ms or none
         * is read. Otherwise it returns the text read until the line is quiet for 2 ms or 10 ms
         * have passed.
         */
        public synchronized String sendAndReceiveSimplePort(String messageToSend){
            // Enforce Mutex
            long start = System.currentTimeMillis();
            while(System.currentTimeMillis()-timeSinceLastMessage < 5){
                if(System.currentTimeMillis()-start > 5*4){
                    System.out.println("Timout in waiting for clear line ascii");
                    return null;
                }
            }


            if(DEBUG_MOTOR)
                System.out.println("sending message: "+messageToSend);
            byte[] buffer = messageToSend.getBytes(StandardCharsets.UTF_8);

            // Flushing drops leftover bytes from an earlier late reply, so they are not read as
            // this command's answer.
            talker.flushIOBuffers();
            int ret = talker.writeBytes(buffer, buffer.length);
            timeSinceLastMessage = System.currentTimeMillis();

            if(ret <=0) return DFUtilities.FAILURE_MESSAGE; //TODO Maybe add logging here
            start = System.currentTimeMillis();
            boolean messageSuceeded = false;
            while(System.currentTimeMillis()-start <= 5*4) {
                if (talker.bytesAvailable() > 0) {
                    messageSuceeded = true;
                    break;
                }
            }
            if(!messageSuceeded) { //TODO Maybe add logging
                System.out.println("Serial awaiting response timeout");
                return DFUtilities.NO_RESPONSE_MESSAGE;
            }

            buffer = new byte[200];
            int ind = 0;
            start = System.currentTimeMillis();
            long hardTimeoutStart = start;
            // Each read resets the 2 ms quiet timer, so reading continues while bytes keep
            // arriving, but the 10 ms hard limit caps the total time.
            while(System.currentTimeMillis()-start < 2 ){
                if(System.currentTimeMillis()-hardTimeoutStart > 10) {
                    System.out.println("Serial Response Hard timeout");
                    break;
                }
                if(talker.bytesAvailable() > 0){
                    int numOfBytes = talker.bytesAvailable();
                    int bytesRead = talker.readBytes(buffer, numOfBytes, ind);
                    ind = ind + bytesRead;
                    start = System.currentTimeMillis();
                }
            }
            if(ind == 0) {
                return DFUtilities.NO_RESPONSE_MESSAGE;
            }
            timeSinceLastMessage = System.currentTimeMillis();
            // Only the first ind bytes hold data; the rest of the 200-byte buffer is still zero.
            String response = new String(buffer).substring(0,ind);
            if(DEBUG_MOTOR )
                System.out.println("Response: "+response);
            return response;
        }

        /**
         * Sends each command in order and stops at the first write failure or missing reply,
         * showing an alert through runLater. It locks the same task as sendAndReceiveSimplePort,
         * and Java monitors are reentrant, so the inner calls proceed while polling reads wait for
         * the whole series.
         */
        public synchronized void sendSeriesSimplePort(String[] commands){

            //TODO WE MAY WANT TO SEND THIS AS A BLOCK THAT IS 3 COMMANDS LONG.
            for(String msg :commands){
                String res = sendAndReceiveSimplePort(msg);
                if(res.equals(DFUtilities.FAILURE_MESSAGE)){
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            Alert alert = new Alert(Alert.AlertType.ERROR, "Message to head position motors failed, please check connection or retry", ButtonType.OK);
                            alert.showAndWait();
                        }
                    });
                    return;
                }
                if(res.equals(DFUtilities.NO_RESPONSE_MESSAGE)){
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            Alert alert = new Alert(Alert.AlertType.ERROR, "No response from head position motors, check connection or retry", ButtonType.OK);
                            alert.showAndWait();
                        }
                    });
                    return;
                }//TODO Add in logging?

            }
        }

        /**
         * Reads the moving-to-target register of both heads; a parsed value of exactly 1 marks a
         * head as moving.
         */
        public synchronized void checkIfMotorsMoving(){
            String ret = sendAndReceiveSimplePort(topMotor.readRegister(QCIMotor.MOVING_TO_TARGET_REGISTER));
            topMotor.setMoving(topMotor.parseRegisterResponse(ret) == 1);

            ret = sendAndReceiveSimplePort(botMotor.readRegister(QCIMotor.MOVING_TO_TARGET_REGISTER));
            botMotor.setMoving(botMotor.parseRegisterResponse(ret) == 1);
        }


    }

    /**
     * Timer task for the Modbus spindle link. Each run reads both spindles' current and shows it
     * as a percentage on the power labels.
     */
    public class ModbusCommTask extends TimerTask implements Runnable{
        public long timeSinceLastMessage = System.currentTimeMillis();
        @Override
        public void run(){
            double topCurrent = topSpindle.readBackCurrent();
            double botCurrent = botSpindle.readBackCurrent();
            // The currents are read before runLater is called, and the int cast truncates, so 57.9
            // shows as 57%.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    topPowerLabel.setText("Top PWR: "+(int)topCurrent+"%");
                    bottomPowerLabel.setText("Bot PWR: "+(int)botCurrent+"%");


                }
            });
        }

        /**
         * Sends one Modbus frame and returns the reply bytes, or null when the line stays busy or
         * nothing arrives. It waits until 30 ms have passed since the last message (giving up
         * after 35 ms), writes the frame and pauses 20 ms. It then reads until 20 ms pass with no
         * new bytes or 50 ms pass in total.
         */
        public synchronized byte[] modbusSendMsg(byte[]msg){
            // Enforce Mutex
            long start = System.currentTimeMillis();
            boolean printed = false;
            while(System.currentTimeMillis()-timeSinceLastMessage < 30){
                if(!printed){
                    printed = true;
                }
                if(System.currentTimeMillis()-start > 30+5){
                    System.out.println("Timout in waiting for clear line");
                    return null;
                }
            }
            // Flushing before the write discards unread bytes, so a late reply to an earlier frame
            // is not returned for this one.
            mbport.flushIOBuffers();
            mbport.writeBytes(msg, msg.length);
            if(DEBUG_MODBUS){
                DFUtilities.printByteBuffer("RTU", msg);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(20);
            }
            catch(InterruptedException e){ //Ignore

            }
            timeSinceLastMessage = System.currentTimeMillis();

            byte[] buffer = new byte[200];
            int ind = 0;
            start = System.currentTimeMillis();
            long hardTimeoutStart = start;
            while(System.currentTimeMillis()-start < 20){
                if(System.currentTimeMillis()-hardTimeoutStart > 50) {
                    System.out.println("Modbus Response Hard timeout");
                    break;
                }
                if(mbport.bytesAvailable() > 0){
                    int numOfBytes = mbport.bytesAvailable();
                    int bytesRead = mbport.readBytes(buffer, numOfBytes, ind);
                    ind = ind + bytesRead;
                    start = System.currentTimeMillis(); // Reset the timer
                }
            }
            if(ind == 0) {
                System.out.println("No response"); //TODO Maybe try again?
                return null;
            }
            timeSinceLastMessage = System.currentTimeMillis();
            // The reply is copied into an array of exactly ind bytes, so callers can use its
            // length as the frame length.
            byte[] retbuf = new byte[ind];
            for(int i = 0; i<ind; i++){
                retbuf[i] = buffer[i];
            }
            if(DEBUG_MODBUS){
                DFUtilities.printByteBuffer("Ret", retbuf);
            }
            return retbuf;
        }



    }

    /**
     * Timer task for the I/O board. Each run requests port status and passes it to the hardware
     * test controller only when its CRC matches.
     */
    public class IoPortTask extends TimerTask implements Runnable{
        byte[] buffer = new byte[4096];
        int bind = 0;
        String outMessage = null;
        String newestMessage = null;
        /**
         * Reply terminator; sendAndRecieveWithTimeout returns the text before its first
         * occurrence.
         */
        byte[] terminator = "$$$".getBytes(StandardCharsets.UTF_8);
        long prevTime = System.currentTimeMillis();
        long waitingOnMainLoopResponses = 0;
        int turn = 0;
        @Override
        public void run(){
            // Read the port status on every run
            Optional<String> res = sendAndRecieveWithTimeout(":IOPORTS", 30);
            if (res.isPresent()) {
                String resStr;
                String substr;
                int crc;
                String[] spl;
                try {
                    resStr = res.get();
                    // The CRC covers everything before the last comma. The text from that comma on
                    // is split at colons, and its second piece is the board's CRC in decimal. A
                    // reply without a comma makes substring throw, which is printed and ends this
                    // run.
                    substr = resStr.substring(0, resStr.lastIndexOf(','));
                    crc = CRC32.check(substr);
                    spl = resStr.substring(resStr.lastIndexOf(',')).split(":");
                }
                catch(Exception e ){
                    e.printStackTrace();
                    return;
                }
                if (spl != null && spl.length >= 2) {
                    try {
                        int crcin = Integer.parseInt(spl[1]);
                        // A reply whose CRC does not match is dropped without notice; a CRC that
                        // fails to parse only prints a stack trace.
                        if (crcin == crc) {
                            hwController.updateIOPortStatus(resStr);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if(turn == 0) {
            }
            else if(turn == 1){
                res = Optional.empty();
                if(res.isPresent()){
                    hwController.updateIOPortStatus(res.get());
                }
            }
            else if (turn == 2){
                res = Optional.empty();
                if(res.isPresent()){
                    //TODO Add Limit switch update
                }
            }

            turn++;
            turn = turn%3;
        }

        /**
         * Appends 'crc=' with CRC32.check of the command, then the '$$$' terminator and CRLF,
         * writes the text and waits 10 ms. It then polls available bytes until the terminator
         * appears, more than time ms have passed, the buffer is nearly full, or a read returns -1.
         * Example: ':IOPORTS' is sent as ':IOPORTScrc=' followed by its CRC and the terminator.
         */
        public synchronized Optional<String> sendAndRecieveWithTimeout(String in, long time){
            int crcVal = CRC32.check(in);
            in = in+"crc="+crcVal;
            in = in+"$$$\r\n";
            byte[]msg = in.getBytes(StandardCharsets.UTF_8);
            ioport.writeBytes(msg, msg.length);
            try {
                Thread.sleep(10);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            long startTime = System.currentTimeMillis();
            boolean messageRecieved = false;
            int bufind = 0;
            byte[] buf = new byte[4096];
            String termStr = new String(terminator);
            while(!messageRecieved){
                if(System.currentTimeMillis()-startTime > time){
                    System.out.println("Timeout");
                    break;
                }
                int c = ioport.bytesAvailable();
                // When the next chunk would leave no spare byte in the 4096-byte buffer, reading
                // stops and the method returns empty.
                if(c + bufind > buf.length-1){
                    // Not enough room left in the buffer
                    break;
                }
                int numOfBytesRead = ioport.readBytes(buf, c, bufind);
                if(numOfBytesRead == -1){
                    break;
                }
                bufind = bufind + numOfBytesRead;
                // The whole received prefix is decoded again on each pass, so a terminator split
                // across two reads is still found.
                byte[] tbuf = Arrays.copyOfRange(buf, 0, bufind);
                String tempBuf = new String(tbuf);
                if(DEBUG_IO_PORT)
                    System.out.println("Buffer: "+new String(buf));
                if(tempBuf.contains(termStr)){
                    int newStartInd = tempBuf.indexOf(termStr);
                    String recievedMessage = tempBuf.substring(0,newStartInd);
                    return Optional.of(recievedMessage);
                }
            }
            return Optional.empty();

        }


        /**
         * Returns newestMessage wrapped in an Optional, or empty while it is null.
         */
        public synchronized Optional<String> getNewestMessage(){
            if(newestMessage == null) return Optional.empty();
            return Optional.of(newestMessage);
        }






    }

    /**
     * Creates each data folder that is missing. File.mkdir makes only the last path element and
     * leaves existing folders as they are.
     */
    public void  setupFileSystem(){
        File f = new File(DFUtilities.DOWN_FEED_FOLDER);
        if(!f.exists()){
            f.mkdir();
        }
        f = new File(DFUtilities.HEAD_POS_FOLDER);
        if(!f.exists()){
            f.mkdir();
        }
        f = new File(DFUtilities.COM_FOLDER);
        if(!f.exists()){
            f.mkdir();
        }
        f = new File(DFUtilities.JOB_FOLDERS);
        if(!f.exists()){
            f.mkdir();
        }
    }


    /**
     * Manual test. It builds a Modbus RTU read frame with DFUtilities, prints it in hex, writes it
     * to the talker port and prints whatever arrived 10 ms later. It then does the same for a
     * single-register write frame, waiting 100 ms.
     */
    public void playgroundTestingCom() throws InterruptedException{
        byte[] arr = new byte[2];
        arr[0] = (byte)'x';
        arr[1] = (byte)'D';
        String test = ":010321020002D7\r\n";
        test.getBytes();
        byte[] tbuf = new byte[]{0x0A, 0x03, 0x21, 0x02, 0x00, 0x02, 0x6e, (byte)0x8c};
        byte[] mybuf = DFUtilities.modbusReadRegRTU((byte)0x0A, (byte)0x21, (byte)0x02, 2);
        System.out.print("RTU Buffer:");
        for(byte b : mybuf){
            String st = String.format("%02X ", b);
            System.out.print(st); //string in hexa that will be sent over uart
        }
        System.out.println("");

        TimeUnit.MILLISECONDS.sleep(15);
        talker.writeBytes(mybuf, mybuf.length);
        TimeUnit.MILLISECONDS.sleep(10);
        int len = talker.bytesAvailable();
        byte[] buffer = new byte[len];
        talker.readBytes(buffer, len);
        System.out.print("Drive response "+len+ " bytes: ");
        for(byte b : buffer){
            String st = String.format("%02X : ", b);
            System.out.print(st);
        }
        System.out.println("");
        TimeUnit.MILLISECONDS.sleep(50);

        int[] values = new int[]{5500,65535};

        byte[] msg = DFUtilities.modbusWriteSingleRegRTU((byte)0x0A, 0xBC42, 5500);
        System.out.print("Sent msg: ");
        for(byte b : msg){
            String st = String.format("%02X : ", b);
            System.out.print(st); //string in hexa that will be sent over uart
        }
        System.out.println("");
        talker.writeBytes(msg, msg.length);
        TimeUnit.MILLISECONDS.sleep(100);
        len = talker.bytesAvailable();
        buffer = new byte[len];
        talker.readBytes(buffer, len);
        System.out.print("Drive response "+len+ " bytes: ");
        for(byte b : buffer){
            String st = String.format("%02X : ", b);
            System.out.print(st);
        }
        System.out.println("");
    }

}
