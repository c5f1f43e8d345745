/*
 * Drives the whole program end to end. It starts the JavaFX toolkit, opens MainGuiController on a
 * real Stage, then clicks, types and answers dialogs through its views. Results are checked by
 * reading motor, Modbus and IO state back through the program's own serial threads. All tests
 * share one controller and window through static fields, and @Order matters: each job leaves
 * files, head positions and the current job behind for the next. The helpers move all UI work onto
 * the FX thread, and the polling helpers retry until a condition holds or 20 s pass.
 */
package app;

import Controller.MainGuiController;
import Model.DFUtilities;
import Model.DownFeedSettings;
import Model.DownFeedStatus;
import Model.QCIMotor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

//One test a job of ../shared/jobs.md, through the real MainGuiController on its views, with the stand-in devices of stubs/ running
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest
{
    /**
     * Created on the FX thread in start and stopped in closeWindow. Every test reads its models,
     * threads and ports directly.
     */
    static MainGuiController gui;
    static Stage mainStage;
    /**
     * This wheel wear is written into topMotor.json before the program starts. The top grind
     * position saved in a job is the head count plus this wear, and test 6 subtracts it again.
     */
    static final long WEAR = 800;
    /**
     * Filled by the default uncaught exception handler from any thread and checked at the end of
     * the hardware test. It is a copy-on-write list because FX and serial threads add to it while
     * the test thread reads it.
     */
    static final java.util.List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception
    {
        // Deletes the program's whole folder tree before the run. Reverse path order puts children
        // before their parents, so each folder is empty when it is deleted.
        Path home = Path.of(DFUtilities.DOWN_FEED_FOLDER);
        if (Files.exists(home))
            try (Stream<Path> s = Files.walk(home))
            {
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        Files.createDirectories(Path.of(DFUtilities.HEAD_POS_FOLDER));
        // Only the top motor gets a saved file, and it holds just the wheel wear.
        Files.writeString(Path.of(DFUtilities.HEAD_POS_FOLDER + "topMotor.json"), "{\"currentWheelWear\": " + WEAR + "}");
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
        // Platform.startup starts the toolkit without an Application subclass. The controller must
        // then be built and started on the FX thread, because Stage may only be created there.
        Platform.startup(() -> {});
        fx(() -> {
            gui = new MainGuiController();
            mainStage = new Stage();
            gui.start(mainStage);
            return null;
        });
    }

    @AfterAll
    static void closeWindow() throws Exception
    {
        // stop runs on the FX thread and fx waits for it, so the ports are read only after stop
        // has returned.
        fx(() -> {
            gui.stop();
            return null;
        });
        assertFalse(gui.talker.isOpen() || gui.mbport.isOpen() || gui.ioport.isOpen(), "closing closes the ports");
    }

    // ---------- helpers ----------

    static <T> T fx(Callable<T> c)
    {
        // Runs the callable on the FX thread and blocks the caller up to 30 s for its result,
        // wrapping any failure in a RuntimeException. Calling it from the FX thread itself would
        // wait on its own queue until that timeout.
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try
            {
                f.complete(c.call());
            }
            catch (Throwable t)
            {
                f.completeExceptionally(t);
            }
        });
        try
        {
            return f.get(30, TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        // Polls every 20 ms on the calling thread and fails with the description after 20 s.
        // Conditions that read nodes must therefore go through fx.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for: " + what);
            LockSupport.parkNanos(20_000_000);
        }
    }

    static Stage window(String title) throws Exception
    {
        Stage[] found = new Stage[1];
        // The condition stores its lookup in found[0] as a side effect, because a lambda cannot
        // assign a local. Only a showing Stage with exactly this title counts.
        waitFor("window " + title, () -> (found[0] = fx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing())
                .findFirst().orElse(null))) != null);
        return found[0];
    }

    //Waits for the step's alert, answers it with the button given and returns its text; meanwhile answers OK to
    //the program's "check connection or retry" alerts of a late serial reply, as the user does
    static String answer(ButtonType button) throws Exception
    {
        DialogPane[] pane = new DialogPane[1];
        waitFor("an alert", () -> (pane[0] = fx(() -> {
            // Looks at every showing window whose root is a DialogPane. Connection-retry alerts
            // get OK and are skipped; the first other dialog is returned, and an empty pass means
            // another poll.
            for (DialogPane p : Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                    .filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r).toList())
                if (!p.getContentText().endsWith("check connection or retry"))
                    return p;
                else
                    ((ButtonBase) p.lookupButton(ButtonType.OK)).fire();
            return null;
        })) != null);
        // The button fires and the text is read in the same FX call, from the pane found above.
        return fx(() -> {
            ((ButtonBase) pane[0].lookupButton(button)).fire();
            return pane[0].getContentText();
        });
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(Stage stage, String id)
    {
        // Scene lookup by fx:id. The unchecked cast lets callers assign the result to the control
        // type they expect, so a wrong type fails only where it is used.
        return (T) stage.getScene().lookup("#" + id);
    }

    static MouseEvent mouse(javafx.event.EventType<MouseEvent> type)
    {
        // A primary-button event with a click count of 1 at (0, 0), with the primary button held
        // down, built for whatever event type is asked for.
        return new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
                true, false, false, false, false, false, null);
    }

    //Clicks a control as the user would: its mouse handler where the view gives one, else its action
    static void click(Stage stage, String id)
    {
        // Queued on the FX thread without waiting. A click that opens a modal dialog therefore
        // never blocks the test thread, and callers follow it with waitFor or answer instead of
        // reading state at once.
        Platform.runLater(() -> {
            Node n = node(stage, id);
            if (n.getOnMouseClicked() != null)
                n.fireEvent(mouse(MouseEvent.MOUSE_CLICKED));
            else
                ((ButtonBase) n).fire();
        });
    }

    //Types into a text field and presses Enter
    static void enter(Stage stage, String id, String text)
    {
        Platform.runLater(() -> {
            TextField f = node(stage, id);
            f.setText(text);
            // An ActionEvent fired on the field runs its onAction handler, as Enter does.
            f.fireEvent(new ActionEvent());
        });
    }

    static void set(Stage stage, String id, String text)
    {
        // Unlike enter, no handler runs, so the new text matters only to a later click. It waits
        // for the FX thread so the text is in place before the next action is queued.
        fx(() -> {
            ((TextField) node(stage, id)).setText(text);
            return null;
        });
    }

    static String text(Stage stage, String id)
    {
        return fx(() -> {
            Node n = node(stage, id);
            // Only labels and text fields are supported; any other node throws a
            // ClassCastException, which fx wraps.
            return n instanceof Label ? ((Label) n).getText() : ((TextField) n).getText();
        });
    }

    //A motor register, read back through the program's own motor bus (read again while no reply comes in its window)
    static long register(QCIMotor motor, long register)
    {
        String[] reply = new String[1];
        // A null reply or NO_RESPONSE_MESSAGE means the reply missed its window, so the same read
        // is sent again until a real reply arrives or waitFor times out.
        waitFor("a motor's reply", () -> (reply[0] = gui.pollingThread.sendAndReceiveSimplePort(motor.readRegister(register))) != null
                && !reply[0].equals(DFUtilities.NO_RESPONSE_MESSAGE));
        return motor.parseRegisterResponse(reply[0]);
    }

    //A Modbus register, read back through the program's own Modbus bus (read again while no reply comes in its window)
    static int modbus(int unit, int register)
    {
        byte[][] reply = new byte[1][];
        // Reads one register: the register number is split into its upper and lower byte for the
        // frame. Only a null reply is retried; a reply that fails to parse returns
        // readBackRegResponse's failure code as the value.
        waitFor("a Modbus reply", () -> (reply[0] = gui.mbThread.modbusSendMsg(DFUtilities.modbusReadRegRTU((byte) unit,
                DFUtilities.getUpperByte(register), DFUtilities.getLowerByte(register), 1))) != null);
        return DFUtilities.readBackRegResponse((byte) unit, reply[0])[0];
    }

    static void waitStill(QCIMotor motor) throws Exception
    {
        // Both the value read from register 76 and the motor's cached isMoving must say the head
        // has stopped.
        waitFor("head to stop", () -> register(motor, 76) == 0 && !motor.isMoving());
    }

    static void mouse(Stage stage, String id, javafx.event.EventType<MouseEvent> type)
    {
        // Used to press and release a button for a continuous move, which click cannot do.
        Platform.runLater(() -> node(stage, id).fireEvent(mouse(type)));
    }

    static void select(Stage stage, String id, Object value)
    {
        fx(() -> {
            Node n = node(stage, id);
            // A radio button is just selected and the value is ignored, so callers pass null. Any
            // other node is taken to be a ChoiceBox.
            if (n instanceof RadioButton)
                ((RadioButton) n).setSelected(true);
            else
                ((ChoiceBox<Object>) n).setValue(value);
            return null;
        });
    }

    // ---------- the jobs ----------

    @Test
    @Order(1)
    void startOpensMainWindowFindsDevicesAndPolls() throws Exception
    {
        assertEquals("Contoso Down Feed", mainStage.getTitle());
        assertTrue(mainStage.isShowing());
        // Starting must already have written the head position and COM folders and both default
        // job files.
        for (String f : new String[]{DFUtilities.HEAD_POS_FOLDER, DFUtilities.COM_FOLDER,
                DFUtilities.JOB_FOLDERS + DFUtilities.SPECIAL_DEFAULT, DFUtilities.JOB_FOLDERS + "defaults.json"})
            assertTrue(new File(f).exists(), f);
        // 800 comes from the topMotor.json written in start.
        assertEquals(WEAR, gui.topMotor.getCurrentWheelWear(), "saved wheel wear is loaded");
        assertNotNull(gui.talker, "QCI motor bus found");
        assertNotNull(gui.mbport, "Modbus bus found");
        assertNotNull(gui.ioport, "IO board found");
        waitFor("spindle power labels", () -> text(mainStage, "topPowerLabel").equals("Top PWR: 0%")
                && text(mainStage, "bottomPowerLabel").equals("Bot PWR: 0%"));
        // Moving the bottom head straight to -1234 counts and seeing the cached position follow
        // shows that the polling thread is updating positions.
        gui.pollingThread.sendSeriesSimplePort(gui.botMotor.relativeProgramMove(-1234L));
        waitFor("polled bottom head position", () -> gui.botMotor.getCurrentPos() == -1234);
    }

    @Test
    @Order(2)
    void comPortsAreListedSavedAndShownAtTheNextStart() throws Exception
    {
        click(mainStage, "refreshComPortsButton");
        // ttyUSB91 must be among the ports offered after a refresh.
        waitFor("ports listed", () -> ((ChoiceBox<String>) node(mainStage, "comPort2ChoiceBox")).getItems().contains("ttyUSB91"));
        fx(() -> {
            ((ChoiceBox<String>) node(mainStage, "comPort1ChoiceBox")).setValue("ttyUSB92");
            ((ChoiceBox<String>) node(mainStage, "comPort2ChoiceBox")).setValue("ttyUSB91");
            ((ChoiceBox<String>) node(mainStage, "comPort3ChoiceBox")).setValue("ttyUSB90");
            return null;
        });
        click(mainStage, "saveComPortsButton");
        waitFor("ComInfo.json", () -> new File(DFUtilities.COM_FOLDER + "ComInfo.json").exists());

        // A second controller loads the same view without start, and the controller factory hands
        // it to FXMLLoader. Its choice boxes must already show the ports saved in ComInfo.json.
        MainGuiController next = new MainGuiController();
        FXMLLoader loader = new FXMLLoader(Main.class.getResource("BennetGui.fxml"));
        loader.setControllerFactory(c -> next);
        javafx.scene.Parent root = fx(loader::load);
        assertEquals("ttyUSB92", ((ChoiceBox<String>) root.lookup("#comPort1ChoiceBox")).getValue());
        assertEquals("ttyUSB91", ((ChoiceBox<String>) root.lookup("#comPort2ChoiceBox")).getValue());
        assertEquals("ttyUSB90", ((ChoiceBox<String>) root.lookup("#comPort3ChoiceBox")).getValue());
    }

    @Test
    @Order(3)
    void downFeedSetupSplitsTotalsAndSavesTheJob() throws Exception
    {
        click(mainStage, "setupDownFeedButton");
        Stage setup = window("Down Feed Setups");
        // The window opens on the current job, the defaults written at start, whose total travel
        // is 0.075.
        assertEquals("defaults", text(setup, "jobNameTextField"), "opens on the current job");
        assertEquals("0.075", text(setup, "totalTravelTextField"));

        set(setup, "totalTravelTextField", "0.006");
        set(setup, "totalTimeTextField", "0.1");
        // Automatic setup splits 0.006 inch into 0.003, 0.002 and 0.001, and 0.1 min into 0.02,
        // 0.03 and 0.05 with a sparkout of 0.01.
        click(setup, "automaticSetupButton");
        waitFor("automatic setup", () -> text(setup, "sparkoutTimeTextField").equals("0.01"));
        assertEquals("0.003", text(setup, "stage1TravelTextField"));
        assertEquals("0.002", text(setup, "stage2TravelTextField"));
        assertEquals("0.001", text(setup, "stage3TravelTextField"));
        assertEquals("0.02", text(setup, "stage1TimeTextField"));
        assertEquals("0.03", text(setup, "stage2TimeTextField"));
        assertEquals("0.05", text(setup, "stage3TimeTextField"));

        // Enter in a total field splits it again: 0.012 gives stage 1 0.006, and 10 min gives
        // stage 3 4.50.
        enter(setup, "totalTravelTextField", "0.012");
        waitFor("travel split", () -> text(setup, "stage1TravelTextField").equals("0.006"));
        enter(setup, "totalTimeTextField", "10");
        waitFor("time split", () -> text(setup, "stage3TimeTextField").equals("4.50"));
        // Enter in a stage time field recomputes the total from all the times, which ends at 8.02
        // once stage 1 is 0.02.
        enter(setup, "stage1TimeTextField", "0.02");
        waitFor("totals", () -> text(setup, "totalTimeTextField").equals("8.02"));
        // A value that isn't a number raises an alert saying it is incorrect.
        enter(setup, "stage1TravelTextField", "x");
        assertTrue(answer(ButtonType.OK).contains("incorrect value"));

        set(setup, "stage1TravelTextField", "0.003");
        set(setup, "stage2TravelTextField", "0.002");
        set(setup, "stage3TravelTextField", "0.001");
        // Four times of 0.02 min are 1.2 s each, which is why test 7 expects the grind to last
        // over 4 s.
        for (String t : new String[]{"stage1TimeTextField", "stage2TimeTextField", "stage3TimeTextField", "sparkoutTimeTextField"})
            set(setup, t, "0.02");
        set(setup, "jobNameTextField", "quick");
        click(setup, "saveExitButton");
        waitFor("setup window closed", () -> !setup.isShowing());
        assertTrue(new File(DFUtilities.JOB_FOLDERS + "quick.json").exists());
        // The job is saved as quick.json and becomes the controller's current job.
        assertEquals("quick.json", gui.dfSettings.getJobName());
        assertEquals(0.006, gui.dfSettings.getTotalTravelInches(), 1e-9);

        click(mainStage, "setupDownFeedButton");
        Stage again = window("Down Feed Setups");
        assertEquals("quick", text(again, "jobNameTextField"));
        // Reopening shows the saved job's name, and Cancel closes without an alert.
        click(again, "cancelButton");
        waitFor("cancel closes", () -> !again.isShowing());

        click(mainStage, "setupDownFeedButton");
        Stage closing = window("Down Feed Setups");
        // A close request on an unsaved setup raises an alert. Cancel consumes the request and
        // keeps the window, while No closes without saving.
        Platform.runLater(() -> closing.fireEvent(new WindowEvent(closing, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertTrue(answer(ButtonType.CANCEL).contains("Setup was not saved"));
        assertTrue(closing.isShowing(), "Cancel keeps the window open");
        Platform.runLater(() -> closing.fireEvent(new WindowEvent(closing, WindowEvent.WINDOW_CLOSE_REQUEST)));
        answer(ButtonType.NO);
        waitFor("No closes", () -> !closing.isShowing());
    }

    static String xdotool(String... args)
    {
        try
        {
            // Runs xdotool with the given arguments and returns its standard output, read to end
            // of stream.
            String[] line = new String[args.length + 1];
            line[0] = "xdotool";
            System.arraycopy(args, 0, line, 1, args.length);
            Process p = new ProcessBuilder(line).start();
            return new String(p.getInputStream().readAllBytes());
        }
        catch (java.io.IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    //GTK's file chooser: the one window without a name
    static String fileChooser()
    {
        // Lists visible windows of any class and returns the first whose name is blank, or null
        // when there is none.
        for (String w : xdotool("search", "--onlyvisible", "--class", ".").split("\\s+"))
            if (!w.isEmpty() && xdotool("getwindowname", w).isBlank())
                return w;
        return null;
    }

    //Picks a file in the folder the file chooser opens in, out of JavaFX's reach, by typing its name with xdotool
    //(a whole path races the chooser's completion as it loads each folder, and mangles it)
    static void choose(String name) throws Exception
    {
        waitFor("the file chooser", () -> fileChooser() != null);
        // Each try focuses the chooser, opens its location entry with Ctrl+L, types the bare name
        // and presses Return, then gives the chooser 3 s to close. While it stays open, the whole
        // sequence repeats until waitFor's 20 s run out.
        waitFor("the file chooser to take the name", () -> {
            xdotool("mousemove", "--window", fileChooser(), "200", "200", "key", "ctrl+l");
            xdotool("type", "--delay", "20", name);
            xdotool("key", "Return");
            long end = System.currentTimeMillis() + 3000;
            while (fileChooser() != null && System.currentTimeMillis() < end)
                LockSupport.parkNanos(100_000_000);
            return fileChooser() == null;
        });
    }

    @Test
    @Order(4)
    void loadSetupShowsTheChosenJob() throws Exception
    {
        click(mainStage, "loadSetupButton");
        choose("quick.json");
        // A job without grind positions warns as it loads. The labels then show its travel to four
        // decimals and its time in minutes.
        assertTrue(answer(ButtonType.OK).contains("no set grind position"));
        assertEquals("Job Name: quick", text(mainStage, "jobNameLabel"));
        assertEquals("0.0060", text(mainStage, "travelLeftLabel"));
        assertEquals("0.1 min", text(mainStage, "timeLeftLabel"));

        click(mainStage, "moveToGrindPositionButton");
        // With no stored positions, moving to the grind position is refused with an alert.
        assertTrue(answer(ButtonType.OK).contains("does not have a grind position"), "job 6 without a grind position");
    }

    @Test
    @Order(5)
    void setGrindPositionJogsTheHeadsAndStoresTheirPositions() throws Exception
    {
        QCIMotor top = gui.topMotor, bot = gui.botMotor;
        // Register 22 is set to 0.1 in/s in the motor's native units, so the move window must read
        // 0.1 back as its speed.
        gui.pollingThread.sendAndReceiveSimplePort(top.writeRegisterCmd(22, top.inchesPerSecondToNative(0.1)));
        click(mainStage, "setGrindPositionButton");
        Stage move = window("Button Move");
        waitFor("the motors' speed", () -> text(move, "moveSpeedTextField").equals("0.1"));

        long topStart = top.getCurrentPos(), botStart = bot.getCurrentPos();
        select(move, "moveIncrementsChoiceBox", ".010");
        click(move, "topDownButton");
        // In this window .010 inch is 16000 counts on the top head and 8000 on the bottom. Top
        // down and bottom up both raise the count.
        waitFor("top head down .010 inch", () -> top.getCurrentPos() == topStart + 16000);
        click(move, "bottomUpButton");
        waitFor("bottom head up .010 inch", () -> bot.getCurrentPos() == botStart + 8000);

        select(move, "customRadioButton", null);
        set(move, "customIncrementTextField", "abc");
        click(move, "topUpButton");
        // A custom increment that isn't a number is refused, and a speed of 0.3 is refused as
        // outside the limits, while 0.1 and 0.01 are accepted.
        assertTrue(answer(ButtonType.OK).contains("not a number"));
        set(move, "customIncrementTextField", "1");
        set(move, "moveSpeedTextField", "0.3");
        click(move, "topUpButton");
        assertTrue(answer(ButtonType.OK).contains("not within acceptable limits"));

        set(move, "moveSpeedTextField", "0.01");
        click(move, "bottomDownButton");
        // A second step asked for while the bottom head still moves is refused, and Stop then
        // halts it.
        waitFor("bottom head moving", bot::isMoving);
        click(move, "bottomDownButton");
        assertTrue(answer(ButtonType.OK).contains("still in a move"));
        click(move, "stopButton");
        waitStill(bot);

        select(move, "dropBoxRadioButton", null);
        select(move, "moveIncrementsChoiceBox", "Continuous");
        // In Continuous mode the head moves from mouse press to release rather than by a step.
        mouse(move, "topUpButton", MouseEvent.MOUSE_PRESSED);
        waitFor("top head moving while pressed", top::isMoving);
        mouse(move, "topUpButton", MouseEvent.MOUSE_RELEASED);
        waitStill(top);
        // The positions come straight from register 1, and the test waits until the polled
        // positions match them, so what closing saves can be compared with them.
        long topPos = register(top, 1), botPos = register(bot, 1);
        waitFor("positions polled", () -> top.getCurrentPos() == topPos && bot.getCurrentPos() == botPos);
        assertTrue(topPos < topStart + 16000, "continuous move went up");

        Platform.runLater(() -> move.fireEvent(new WindowEvent(move, WindowEvent.WINDOW_CLOSE_REQUEST)));
        waitFor("window closed", () -> !move.isShowing());
        DownFeedSettings saved = new DownFeedSettings();
        assertTrue(saved.loadSettings(DFUtilities.JOB_FOLDERS + "quick.json"));
        // Closing the window saves both positions into the current job file. The top one has the
        // wheel wear added and the bottom one is stored as read.
        assertEquals(topPos + WEAR, saved.getTopGrindPosition());
        assertEquals(botPos, saved.getBotGrindPosition());
    }

    @Test
    @Order(6)
    void moveToGrindPositionConfirmsAndMovesBothHeads() throws Exception
    {
        QCIMotor top = gui.topMotor, bot = gui.botMotor;
        // Taking off the wear gives the count the top head must return to.
        long topGrind = gui.dfSettings.getTopGrindPosition() - WEAR, botGrind = gui.dfSettings.getBotGrindPosition();
        // The top moves +32000 counts (down 0.020 inch) and the bottom moves -16000 (down 0.020
        // inch), so the confirmation must describe both returns as moves up of 0.0200 inches.
        gui.pollingThread.sendSeriesSimplePort(top.relativeProgramMove(32000L));
        gui.pollingThread.sendSeriesSimplePort(bot.relativeProgramMove(-16000L));
        waitFor("heads moved away", () -> top.getCurrentPos() == topGrind + 32000 && bot.getCurrentPos() == botGrind - 16000);

        click(mainStage, "moveToGrindPositionButton");
        String message = answer(ButtonType.YES);
        assertTrue(message.contains("top head up 0.0200 inches"), message);
        assertTrue(message.contains("bottom head up 0.0200 inches"), message);
        waitFor("heads at the grind position", () -> top.getCurrentPos() == topGrind && bot.getCurrentPos() == botGrind);
    }

    @Test
    @Order(7)
    void grindRunsTheJobsStagesAndAddsWheelWear() throws Exception
    {
        long start = System.currentTimeMillis();
        click(mainStage, "grindButton");
        waitFor("grinding", () -> gui.dfStatus.getState() == DownFeedStatus.DownFeedState.Grinding);
        // Register 29 holding the counts for stage 1's 0.003 inch shows that the job's program has
        // reached the top motor.
        waitFor("stage 1 travel reached the motor", () -> register(gui.topMotor, 29) == gui.topMotor.inchesToCounts(0.003));
        click(mainStage, "grindButton");
        assertEquals("Already grinding", answer(ButtonType.OK));
        click(mainStage, "loadSetupButton");
        // While grinding, a second grind and loading a setup are both refused.
        assertTrue(answer(ButtonType.OK).contains("mid grind"));

        // Stage 1's bar at 1.0 marks the move into stage 2.
        waitFor("stage 2", () -> fx(() -> ((ProgressBar) node(mainStage, "stage1ProgressBar")).getProgress()) == 1.0);
        waitFor("grind ends", () -> gui.dfStatus.getState() == DownFeedStatus.DownFeedState.PostGrinding);
        // Four stages of 1.2 s make 4.8 s, so 4 s is a lower bound with margin.
        assertTrue(System.currentTimeMillis() - start > 4000, "four stages of 0.02 min");
        for (String bar : new String[]{"stage2ProgressBar", "stage3ProgressBar", "sparkoutProgressBar"})
            assertEquals(1.0, fx(() -> ((ProgressBar) node(mainStage, bar)).getProgress()), bar);
        // Both spindle drives hold 6000 in register 0x03EC after the grind, within 1. 6000 ×
        // 0.873333… is 5240, the factor the hardware test uses for sfpm.
        assertEquals(6000, modbus(0x14, 0x03EC), 1, "top spindle at 5240 sfpm");
        assertEquals(6000, modbus(0x15, 0x03EC), 1, "bottom spindle at 5240 sfpm");

        // One grind adds 800 to the top wheel's wear and 400 to the bottom's. The new top total
        // must also be in its file, which a fresh QCIMotor reads back.
        assertEquals(WEAR + 800, gui.topMotor.getCurrentWheelWear());
        assertEquals(400, gui.botMotor.getCurrentWheelWear());
        QCIMotor saved = new QCIMotor(QCIMotor.MotorPosition.TOP);
        assertTrue(saved.loadGson());
        assertEquals(WEAR + 800, saved.getCurrentWheelWear());
    }

    @Test
    @Order(8)
    void stopEndsARunningGrindSoThatGrindCanStartAgain() throws Exception
    {
        click(mainStage, "grindButton");
        waitFor("grinding", () -> gui.topMotor.isMoving());
        click(mainStage, "stopButton");
        waitFor("grind stopped", () -> gui.dfStatus.getState() != DownFeedStatus.DownFeedState.Grinding);
        waitStill(gui.topMotor);
        // The position at the stop must change once grinding restarts, which shows Stop leaves the
        // program able to grind again.
        long stopped = register(gui.topMotor, 1);
        click(mainStage, "grindButton");
        waitFor("grinding again", () -> gui.dfStatus.getState() == DownFeedStatus.DownFeedState.Grinding && register(gui.topMotor, 1) != stopped);
        click(mainStage, "stopButton");
        waitFor("grind stopped", () -> gui.dfStatus.getState() != DownFeedStatus.DownFeedState.Grinding);
        waitStill(gui.topMotor);
    }

    @Test
    @Order(9)
    void hardwareTestDrivesDialHeadsSpindlesAndIo() throws Exception
    {
        QCIMotor top = gui.topMotor, bot = gui.botMotor;
        click(mainStage, "hardwareTestButton");
        Stage hw = window("Hardware Test");
        // The labels must mirror the cached positions, and all of IO byte 1 reads 0 at first.
        waitFor("position labels", () -> text(hw, "topPosLabel").equals("Top Pos: " + top.getCurrentPos())
                && text(hw, "botPosLabel").equals("Bot Pos: " + bot.getCurrentPos()));
        waitFor("IO readback", () -> text(hw, "ioReadbackLabel").startsWith("IO1=00000000"));

        set(hw, "dialSpeedHzTextField", "30");
        click(hw, "setDialHzButton");
        // 30 Hz is written as 3000 to register 0x2001 of unit 0x0A. Start writes 0x11 to 0x2000
        // and stop writes 0.
        waitFor("dial Hz", () -> modbus(0x0A, 0x2001) == 3000);
        click(hw, "startDialButton");
        waitFor("dial started", () -> modbus(0x0A, 0x2000) == 0x11);
        click(hw, "stopDialButton");
        waitFor("dial stopped", () -> modbus(0x0A, 0x2000) == 0);
        // These two only have to run without an exception; any exception lands in errors and is
        // checked at the end.
        click(hw, "readDialDriveButton");
        click(hw, "checkDialErrorButton");

        long topStart = top.getCurrentPos(), botStart = bot.getCurrentPos();
        click(hw, "moveUpButton");
        // In this window .001 inch is 1600 counts on the top and 800 on the bottom, and up lowers
        // the count on both heads.
        waitFor("top up .001 inch", () -> top.getCurrentPos() == topStart - 1600);
        click(hw, "moveDownButton");
        waitFor("top down .001 inch", () -> top.getCurrentPos() == topStart);
        click(hw, "bottomMotorUpButton");
        waitFor("bottom up .001 inch", () -> bot.getCurrentPos() == botStart - 800);
        click(hw, "bottomMotorDownButton");
        waitFor("bottom down .001 inch", () -> bot.getCurrentPos() == botStart);
        select(hw, "useCustomButtonMoveRadioButton", null);
        set(hw, "customButtonMoveTextField", "abc");
        click(hw, "moveUpButton");
        // A custom distance that isn't a number is refused with an alert.
        assertTrue(answer(ButtonType.OK).contains("Distance must be number only"));
        set(hw, "customButtonMoveTextField", "1");
        click(hw, "moveDownButton");
        // A custom 1 inch move down is started on both heads and stopped. The bottom head must
        // stop short of a full inch, so Stop Heads halts both.
        click(hw, "bottomMotorDownButton");
        waitFor("heads moving", () -> top.isMoving() && bot.isMoving());
        click(hw, "stopHeadPositionButton");
        waitStill(top);
        waitStill(bot);
        assertTrue(register(bot, 1) < botStart + bot.inchesToCounts(1), "stop heads stops the bottom head too");
        click(hw, "clearFaultsButton");
        click(hw, "homeTopButton");
        // Homing brings the top position to 0.
        waitFor("top homed", () -> top.getCurrentPos() == 0);

        set(hw, "topSpindleHzTextField", "50");
        set(hw, "botSpindleHzTextField", "40");
        click(hw, "spindleHzButton");
        // Spindle Hz are written ×100 as well: 50 becomes 5000 and 40 becomes 4000. While running,
        // the main window shows them as 50 % and 40 % power.
        waitFor("spindle Hz", () -> modbus(0x14, 0x03EC) == 5000 && modbus(0x15, 0x03EC) == 4000);
        click(hw, "startTopButton");
        click(hw, "startBottomButton");
        waitFor("spindles running", () -> text(mainStage, "topPowerLabel").equals("Top PWR: 50%")
                && text(mainStage, "bottomPowerLabel").equals("Bot PWR: 40%"));
        click(hw, "stopTopButton");
        click(hw, "stopBottomButton");
        waitFor("spindles stopped", () -> text(mainStage, "topPowerLabel").equals("Top PWR: 0%")
                && text(mainStage, "bottomPowerLabel").equals("Bot PWR: 0%"));
        int hz = modbus(0x14, 0x03EC);
        // Each try steps the top spindle up 1 Hz and rereads the drive until its register is above
        // the value read before.
        waitFor("a 1 Hz step", () -> {
            gui.topSpindle.increment1Hz();
            return modbus(0x14, 0x03EC) > hz;
        });
        assertEquals(modbus(0x14, 0x03EC), gui.topSpindle.getSpeed(), "the cached speed follows the step");
        assertTrue(gui.topSpindle.speedMatched(gui.topSpindle.getSpeed() * 0.8733333333333333), "and so does the sfpm");

        // The readback shows IO byte 1 in binary with output 1 rightmost, so output 1 gives
        // 00000001 and adding output 3 gives 00000101.
        click(hw, "io1CB");
        waitFor("IO output 1", () -> text(hw, "ioReadbackLabel").startsWith("IO1=00000001"));
        click(hw, "io3CB");
        waitFor("IO outputs 1 and 3", () -> text(hw, "ioReadbackLabel").startsWith("IO1=00000101"));
        // Fails on any exception thrown on any thread since the run began.
        assertTrue(errors.isEmpty(), errors.toString());
    }

    @Test
    @Order(10)
    void testButtonOneAlertsThenLoopsBackOnTheMotorPort() throws Exception
    {
        // System.out is swapped for a buffer so that the loopback print can be seen. It is
        // restored in finally even if a wait fails.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try
        {
            click(mainStage, "testButton1");
            assertEquals("This is a test popup", answer(ButtonType.YES));
            waitFor("loopback", () -> out.toString().contains("loopback: "));
        }
        finally
        {
            System.setOut(console);
        }
        // The printed output must also contain YES, the button that was answered.
        assertTrue(out.toString().contains("YES"));
    }
}
