/*
 * Edits a down-feed job in a JavaFX form: travel, time, wheel speed and power for three stages
 * plus a sparkout, along with dial speed and job name. The fields are filled from the main GUI's
 * current settings when the FXML loads. Pressing Enter in a field either spreads a total across
 * the stages or adds the stages up into the totals. Saving parses every field into a new
 * DownFeedSettings, gives it to the main GUI, writes it out with saveSettings and closes the
 * window; the volatile saved flag is set only on that success path.
 */
package Controller;

import Model.DownFeedSettings;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class DownFeedSetupController implements Initializable {
    public volatile boolean isOpen = false;
    /**
     * Set true only after a save that both wrote the job and closed the window; volatile so a
     * write here is visible to other threads reading the flag.
     */
    public volatile boolean saved = false;
    MainGuiController gui;

    /**
     * Taken from the GUI at construction and reread in setTextFieldValuesToSettings; saving never
     * updates it and replaces gui.dfSettings instead.
     */
    DownFeedSettings dfSettings;
    @FXML
    public Button cancelButton;
    @FXML
    public Button saveExitButton;
    @FXML
    private TextField stage1TravelTextField;
    @FXML
    private TextField stage1TimeTextField;
    @FXML
    private TextField stage1WheelSpeedTextField;
    @FXML
    private TextField stage2TravelTextField;
    @FXML
    private TextField stage2TimeTextField;
    @FXML
    private TextField stage2WheelSpeedTextField;
    @FXML
    private TextField stage3TravelTextField;
    @FXML
    private TextField stage3TimeTextField;
    @FXML
    private TextField stage3WheelSpeedTextField;
    @FXML
    private TextField sparkoutTravelTextField;
    @FXML
    private TextField sparkoutTimeTextField;
    @FXML
    private TextField sparkoutWheelSpeedTextField;
    @FXML
    private TextField jobNameTextField;
    @FXML
    private TextField dialSpeedTextField;
    @FXML
    private TextField stage1PowerTextField;
    @FXML
    private TextField stage2PowerTextField;
    @FXML
    private TextField stage3PowerTextField;
    @FXML
    private TextField sparkoutPowerTextField;
    @FXML
    private TextField totalTravelTextField;
    @FXML
    private TextField totalTimeTextField;
    @FXML
    private Button automaticSetupButton;

    /**
     * Constructs down feed setup controller with mainGuiController to get downFeedSettings
     * @param gui
     */
    public DownFeedSetupController(MainGuiController gui) {
        this.gui = gui;
        // The GUI must already hold settings here, because setTextFieldValuesToSettings reads
        // gui.dfSettings during initialize.
        dfSettings = gui.dfSettings;
    }

    /**
     * When scene is shown, load current downfeed settings and set them to text fields
     * @param url
     * @param resourceBundle
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The FXML loader calls this after it injects the @FXML fields, so the text fields are
        // non-null here; they would still be null in the constructor.
        setTextFieldValuesToSettings();
    }

    /**
     * Cancels and closes downfeed setup window scene
     * @param event
     */
    @FXML
    public void cancelButtonClicked(Event event) {
        System.out.println("Canceled");
        // The window is found through the cancel button's scene, which is the same window as the
        // one holding the other controls.
        Stage stage = (Stage) cancelButton.getScene().getWindow();
        stage.close();

    }

    /**
     * Saves & defines downfeed setup on button press
     * @param event
     */
    @FXML
    public void saveDownfeedSetup(Event event) {
        // The boolean result is dropped; the alerts and the window closing are the only feedback
        // to the user.
        saveDownfeedSetup();
    }

    /**
     * Creates new downFeedSettings and saves it to json. Set this new downFeedSettings object to gui for use until new downfeed setup is defined again
     */
    public boolean saveDownfeedSetup() {
        try {
            DownFeedSettings df = new DownFeedSettings();
            // Index 0 to 2 hold stages 1 to 3 and index 3 holds the sparkout, in the same order in
            // all four arrays.
            double[] travels = new double[4];
            travels[0] = Double.parseDouble(stage1TravelTextField.getText());
            travels[1] = Double.parseDouble(stage2TravelTextField.getText());
            travels[2] = Double.parseDouble(stage3TravelTextField.getText());
            travels[3] = Double.parseDouble(sparkoutTravelTextField.getText());
            df.setStageTravelSetupValues(travels);
            double[] times = new double[4];
            times[0] = Double.parseDouble(stage1TimeTextField.getText());
            times[1] = Double.parseDouble(stage2TimeTextField.getText());
            times[2] = Double.parseDouble(stage3TimeTextField.getText());
            times[3] = Double.parseDouble(sparkoutTimeTextField.getText());
            df.setStageTimes(times);
            // Wheel speeds go through parseInt, so text like "5240.0" throws and shows the
            // text-field alert.
            int[] wheelSpeeds = new int[4];
            wheelSpeeds[0] = Integer.parseInt(stage1WheelSpeedTextField.getText());
            wheelSpeeds[1] = Integer.parseInt(stage2WheelSpeedTextField.getText());
            wheelSpeeds[2] = Integer.parseInt(stage3WheelSpeedTextField.getText());
            wheelSpeeds[3] = Integer.parseInt(sparkoutWheelSpeedTextField.getText());
            df.setStageSfpm(wheelSpeeds);
            int[] powers = new int[4];
            // Powers are parsed as doubles and then cast, so the fraction is truncated: "12.7" is
            // saved as 12.
            powers[0] = (int) Double.parseDouble(stage1PowerTextField.getText());
            powers[1] = (int) Double.parseDouble(stage2PowerTextField.getText());
            powers[2] = (int) Double.parseDouble(stage3PowerTextField.getText());
            powers[3] = (int) Double.parseDouble(sparkoutPowerTextField.getText());
            df.setStagePowers(powers);
            double dialRPM = Double.parseDouble(dialSpeedTextField.getText());
            df.setDialRpm(dialRPM);
            String name = jobNameTextField.getText();
            // The extension is added only if missing: "jobA" becomes "jobA.json" and "jobA.json"
            // stays as it is.
            if (!name.endsWith(".json")) {
                name += ".json";
            }
            df.setJobName(name);
            // This assignment happens only after every field has parsed, so a bad field leaves the
            // GUI's settings unchanged. A failed write, however, still leaves the new object in
            // place.
            gui.dfSettings = df;
            // On a failed write the window stays open, saved stays false and the method returns
            // false.
            if (!df.saveSettings()) {
                Alert alert = new Alert(Alert.AlertType.ERROR, "Job could not be saved. Check the Jobs folder.", ButtonType.OK);
                alert.showAndWait();
                return false;
            }
            Stage stage = (Stage) cancelButton.getScene().getWindow();
            stage.close();
        } catch (Exception e) {
            e.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR, "Error in one of the text fields. Make sure all text fields only have numbers.", ButtonType.OK);
            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.YES) {
                System.out.println("YES");
            }
            return false;
        }
        System.out.println("Setup saved");
        // Reached only after the window has been closed.
        saved = true;
        return true;
    }

    /**
     * Sets downFeedSettings values to text fields
     */
    public void setTextFieldValuesToSettings() {
        String name = gui.dfSettings.getJobName();
        // Refreshed from the GUI so the form shows the latest saved settings rather than the ones
        // taken at construction.
        dfSettings = gui.dfSettings;
        // Only a trailing ".json" is removed ("a.json" becomes "a"), which undoes the extension
        // that saving appends.
        name = name.replaceFirst("\\.json$", "");
        jobNameTextField.setText(name);
        // US locale keeps '.' as the decimal separator, so Double.parseDouble can read the text
        // back when saving. The patterns have no ',' so there is no grouping.
        DecimalFormat formatter = (DecimalFormat)NumberFormat.getNumberInstance(java.util.Locale.US);
        double travel = dfSettings.getTotalTravelInches();
        // The number of decimals depends on whether travel in thousandths has a fractional part.
        // For 0.0625: 62.5 minus 62 leaves 0.5, so "0.0625" is shown; for 0.5: 500 leaves 0, so
        // "0.500". A negative total truncates toward zero and gets three decimals.
        travel *= 1000.0;
        int tint = (int)travel;
        travel -= tint;
        if (travel > 0.0) {
            formatter.applyPattern("0.0000");
        }
        else {
            formatter.applyPattern("0.000");
        }
        totalTravelTextField.setText(formatter.format(dfSettings.getTotalTravelInches()));
        System.out.println("Dial speed rpm: " + dfSettings.getDialRpm());
        // All four stage travels use the precision chosen from the total alone.
        stage1TravelTextField.setText(formatter.format(dfSettings.getStageTravel(0)));
        stage2TravelTextField.setText(formatter.format(dfSettings.getStageTravel(1)));
        stage3TravelTextField.setText(formatter.format(dfSettings.getStageTravel(2)));
        sparkoutTravelTextField.setText(formatter.format(dfSettings.getStageTravel(3)));
        // Displayed values are rounded, and saving parses this text back, so values saved
        // unchanged come back at the displayed precision.
        formatter.applyPattern("0.00");
        stage1TimeTextField.setText(formatter.format(dfSettings.getStageTime(0)));
        System.out.println("Time 1 = " + dfSettings.getStageTime(0));
        stage2TimeTextField.setText(formatter.format(dfSettings.getStageTime(1)));
        stage3TimeTextField.setText(formatter.format(dfSettings.getStageTime(2)));
        sparkoutTimeTextField.setText(formatter.format(dfSettings.getStageTime(3)));
        totalTimeTextField.setText(formatter.format(dfSettings.getTotalTime()));
        // Powers and wheel speeds are written without a formatter.
        stage1PowerTextField.setText("" + dfSettings.getStagePower(0));
        stage2PowerTextField.setText("" + dfSettings.getStagePower(1));
        stage3PowerTextField.setText("" + dfSettings.getStagePower(2));
        sparkoutPowerTextField.setText("" + dfSettings.getStagePower(3));
        stage1WheelSpeedTextField.setText("" + dfSettings.getStageSfpm(0));
        stage2WheelSpeedTextField.setText("" + dfSettings.getStageSfpm(1));
        stage3WheelSpeedTextField.setText("" + dfSettings.getStageSfpm(2));
        sparkoutWheelSpeedTextField.setText("" + dfSettings.getStageSfpm(3));
        formatter.applyPattern("0.0");
        // Dial speed is shown with one decimal place.
        dialSpeedTextField.setText(formatter.format(dfSettings.getDialRpm()));
    }

    /**
     * Action that is taken when a text field is changed
     * @param actionEvent
     */
    @FXML
    public void textFieldChangeAction(ActionEvent actionEvent) {
        System.out.println("Action taken!");
        // A TextField fires ActionEvent when Enter is pressed. The source decides whether a total
        // is spread across the stages or the stages are added up.
        Object source = actionEvent.getSource();
        if (source == totalTravelTextField) {
            System.out.println("Source == totalTravelTextFields");
            setTravels();
        }
        else if (source == totalTimeTextField) {
            System.out.println("Source == totalTimeTextField");
            setTimes();
        }
        else {
            // Any other field, including power, speed or job name, recomputes both totals from the
            // stage fields.
            updateTotals();
        }
    }

    /**
     * Handler for the automatic-setup button; automaticSetup itself reports parse errors in an
     * alert.
     */
    @FXML
    public void automaticSetupClicked(Event event) {
        automaticSetup();
    }

    /**
     * Sets all text field feed cycle values to percentage of total feed cycle
     */
    private void automaticSetup() {
        try {
            double travel = Double.parseDouble(totalTravelTextField.getText());
            double time = Double.parseDouble(totalTimeTextField.getText());
            // Dial speed must parse too; bad text there stops the setup and shows the alert.
            double rpm = Double.parseDouble(dialSpeedTextField.getText());
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(java.util.Locale.US);

            // Same precision rule as in setTextFieldValuesToSettings, applied to the entered
            // total.
            double ttravel = travel * 1000.0;
            int tint = (int) ttravel;
            ttravel -= tint;
            if (ttravel > 0.0) {
                formatter.applyPattern("0.0000");
            } else {
                formatter.applyPattern("0.000");
            }
            // Splits travel into 1/2 and 1/3, with stage 3 taking the rest (1/6) so the three add
            // up to the total before rounding. For 0.006 this gives 0.003, 0.002 and 0.001.
            // Sparkout travel is left untouched.
            double d1 = travel / 2;
            double d2 = travel / 3;
            double d3 = travel - (d1 + d2);
            stage1TravelTextField.setText(formatter.format(d1));
            stage2TravelTextField.setText(formatter.format(d2));
            stage3TravelTextField.setText(formatter.format(d3));
            // Rewriting the total puts it in the same format as the stage fields.
            totalTravelTextField.setText(formatter.format(travel));
            formatter.applyPattern("0.00");
            // The time shares are 20, 30, 45 and 5 percent, which add up to 100. For 10 seconds
            // this gives 2.00, 3.00, 4.50 and 0.50.
            double t1 = time * 0.20;
            double t2 = time * 0.30;
            double t3 = time * 0.45;
            double t4 = time * 0.05;
            stage1TimeTextField.setText(formatter.format(t1));
            stage2TimeTextField.setText(formatter.format(t2));
            stage3TimeTextField.setText(formatter.format(t3));
            sparkoutTimeTextField.setText(formatter.format(t4));
            totalTimeTextField.setText(formatter.format(time));

            // All four wheel speeds are reset to the same fixed value; power fields are not
            // changed.
            stage1WheelSpeedTextField.setText("5240");
            stage2WheelSpeedTextField.setText("5240");
            stage3WheelSpeedTextField.setText("5240");
            sparkoutWheelSpeedTextField.setText("5240");
        }
        catch (Exception e) {
            e.printStackTrace();
            Alert a = new Alert(Alert.AlertType.ERROR, "One of the text fields (Total Travel, Total Time, or Dial Speed) contains a incorrect value. Check and try again.", ButtonType.OK);
            a.showAndWait();
        }
    }

    /**
     * Updates total travel and time text fields by adding stage fields
     */
    private void updateTotals() {
        try {
            // Only the three stage travels are read, so the travel total leaves out the sparkout
            // travel while the time total includes the sparkout time.
            double d1 = Double.parseDouble(stage1TravelTextField.getText());
            double d2 = Double.parseDouble(stage2TravelTextField.getText());
            double d3 = Double.parseDouble(stage3TravelTextField.getText());
            double t1 = Double.parseDouble(stage1TimeTextField.getText());
            double t2 = Double.parseDouble(stage2TimeTextField.getText());
            double t3 = Double.parseDouble(stage3TimeTextField.getText());
            double t4 = Double.parseDouble(sparkoutTimeTextField.getText());
            // Example: travels 0.003 + 0.002 + 0.001 sum to about 0.006; times 2 + 3 + 4.5 + 0.5
            // give "10.00".
            double travel = d1 + d2 + d3;
            double time = t1 + t2 + t3 + t4;
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(java.util.Locale.US);
            double ttravel = travel * 1000.0;
            int tint = (int) ttravel;
            ttravel -= tint;
            // Precision is chosen from the summed travel, so stage values with a fraction of a
            // thousandth give a four-decimal total.
            if (ttravel > 0.0) {
                formatter.applyPattern("0.0000");
            } else {
                formatter.applyPattern("0.000");
            }
            totalTravelTextField.setText(formatter.format(travel));
            formatter.applyPattern("0.00");
            totalTimeTextField.setText(formatter.format(time));
        }
        catch (Exception e) {
            e.printStackTrace();
            // The totals keep their previous text when any stage field fails to parse.
            Alert a = new Alert(Alert.AlertType.ERROR, "One of the stage text fields contains a incorrect value. Please fix it and try again.", ButtonType.OK);
            a.showAndWait();
        }
    }

    /**
     * Sets all text field travel values to percentage of total travel
     */
    private void setTravels() {
        try {
            // Only the total travel is read; an empty or non-numeric value goes to the alert
            // below.
            double travel = Double.parseDouble(totalTravelTextField.getText());
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(java.util.Locale.US);
            double ttravel = travel * 1000.0;
            int tint = (int) ttravel;
            ttravel -= tint;
            if (ttravel > 0.0) {
                formatter.applyPattern("0.0000");
            } else {
                formatter.applyPattern("0.000");
            }
            // Same 1/2, 1/3 and remainder split as automaticSetup; sparkout travel is kept.
            double d1 = travel / 2;
            double d2 = travel / 3;
            double d3 = travel - (d1 + d2);
            stage1TravelTextField.setText(formatter.format(d1));
            stage2TravelTextField.setText(formatter.format(d2));
            stage3TravelTextField.setText(formatter.format(d3));
            totalTravelTextField.setText(formatter.format(travel));
        }
        catch (Exception e) {
            e.printStackTrace();
            Alert a = new Alert(Alert.AlertType.ERROR, "\"Total Travel\" text field" +
                    "contains a incorrect value. Please fix and try again.", ButtonType.OK);
            a.showAndWait();
        }
    }

    /**
     * Sets all text field times to percentage of total feed cycle
     */
    private void setTimes() {
        try {
            double time = Double.parseDouble(totalTimeTextField.getText());
            // Dial speed is parsed as well, so a bad dial speed blocks the time split even though
            // only the total time is used.
            double rpm = Double.parseDouble(dialSpeedTextField.getText());
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(java.util.Locale.US);
            formatter.applyPattern("0.00");
            // Same 20/30/45/5 percent split as automaticSetup, written with two decimals.
            double t1 = time*0.20;
            double t2 = time*0.30;
            double t3 = time*0.45;
            double t4 = time*0.05;
            stage1TimeTextField.setText(formatter.format(t1));
            stage2TimeTextField.setText(formatter.format(t2));
            stage3TimeTextField.setText(formatter.format(t3));
            sparkoutTimeTextField.setText(formatter.format(t4));
            totalTimeTextField.setText(formatter.format(time));
        }
        catch (Exception e) {
            e.printStackTrace();
            Alert a = new Alert(Alert.AlertType.ERROR, "One of the text fields (Total Travel, Total Time, or Dial Speed) contains a incorrect value. Check and try again.", ButtonType.OK);
            a.showAndWait();
        }
    }
}
