/*
 * JavaFX controller for a dialog that jogs a top and a bottom motor, either by a fixed distance
 * per click or continuously while a button is held down. Each handler reads the selected mode from
 * getMoveDistance, then builds commands with the chosen QCIMotor and sends them through the main
 * GUI's polling thread. Click handlers act only when the mode is not "Continuous"; press and
 * release handlers act only when it is, so one physical click drives exactly one path. The loader
 * must run initialize before any handler fires, because it fills the choice box and selects the
 * default mode. readMotorSpeeds fills the speed field from the top motor's stored velocity, and
 * the stop button halts and clears both motors.
 */
package Controller;

import Model.QCIMotor;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;

public class ButtonMoveMenuController implements Initializable
{
	/**
	 * Source of topMotor, botMotor and pollingThread; every handler reads these through it at call
	 * time rather than caching them.
	 */
	MainGuiController gui;

	/**
	 * Declared volatile so a write on one thread is seen by reads on another thread without extra
	 * locking.
	 */
	public volatile boolean isOpen = false;
	
	@FXML
	private ChoiceBox<String> moveIncrementsChoiceBox;
	
	@FXML
	private RadioButton dropBoxRadioButton;
	
	@FXML
	private RadioButton customRadioButton;
	
	@FXML
	private TextField customIncrementTextField;
	
	@FXML
	private Button topUpButton;
	
	@FXML
	private Button topDownButton;
	
	@FXML
	private Button bottomUpButton;
	
	@FXML
	private Button bottomDownButton;
	
	@FXML
	private Button stopButton;

	/**
	 * Created in the constructor because the radio buttons do not exist until FXML injection;
	 * initialize attaches both buttons so selecting one clears the other.
	 */
	private ToggleGroup group;

	@FXML
	private TextField moveSpeedTextField;

	/**
	 * There is no no-argument constructor, so the FXML loader cannot create this controller by
	 * itself and must be given this instance.
	 */
	public ButtonMoveMenuController(MainGuiController mainGui)
	{
		gui = mainGui;
		group = new ToggleGroup();
	}
	
	@Override
	public void initialize(URL url, ResourceBundle resourceBundle)
	{
		customRadioButton.setToggleGroup(group);
		dropBoxRadioButton.setToggleGroup(group);
		
		// Starts in drop-box mode, so getMoveDistance reads the choice box until the user picks
		// the custom button.
		dropBoxRadioButton.setSelected(true);
		
		String[] choices = {".0005", ".001", ".002", ".005", ".010", ".025", "Continuous"};
		
		moveIncrementsChoiceBox.getItems().addAll(choices);
		
		// choices[1] makes ".001" the default increment.
		moveIncrementsChoiceBox.setValue(choices[1]);
		
		customIncrementTextField.setText(".100");
	}
	
	/**
	 * Returns the raw text, not a number: "Continuous" can come only from the choice box, while
	 * the custom field may hold any text, so callers test for "Continuous" first and parse
	 * afterwards.
	 */
	public String getMoveDistance()
	{
		if (dropBoxRadioButton.isSelected())
		{
			return moveIncrementsChoiceBox.getValue();
		}
		else
		{
			return customIncrementTextField.getText();
		}
	}
	
	@FXML
	public void topUpClicked(MouseEvent event)
	{
		// Top-up and bottom-down negate the distance, while top-down and bottom-up use it as is;
		// the continuous handlers follow the same signs.
		QCIMotor mot = gui.topMotor;

		System.out.println("Hi");

		String val = getMoveDistance();

		// In continuous mode a click does nothing here; the pressed and released handlers move the
		// motor instead.
		if (val.equals("Continuous"))
		{
			return;
		}

		// Checked before any parsing, so a busy motor gets this warning even if the text fields
		// hold bad values.
		if (mot.isMoving())
		{
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Motor is still in a move command, wait until done or stop"
							+ "before moving again.", ButtonType.OK);
			alert.showAndWait();
			return;
		}

		try
		{
			// With ".005" selected this gives a relative move of -0.005; non-numeric custom text
			// such as "abc" throws NumberFormatException and reaches the first catch.
			double move = -Double.parseDouble(val);
			double speed = Double.parseDouble(moveSpeedTextField.getText());

			//throw exceptions if speed invalid
			if (speed <= 0 || speed > .25) throw new ArrayIndexOutOfBoundsException("Bad speed");

			// Speed is given in inches per second and converted to the motor's native units before
			// the move program is built.
			long nativeSpeed = mot.inchesPerSecondToNative(speed);
			// relativeProgramMove returns a series of commands, and sendSeriesSimplePort sends
			// them one after another over the port.
			gui.pollingThread.sendSeriesSimplePort(
					mot.relativeProgramMove(move, 20, nativeSpeed));



		} catch (NumberFormatException e)
		{
			e.printStackTrace();
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Value in text field is not a number. Please enter only "
							+ "numbers (or decimal place)", ButtonType.OK);
			alert.showAndWait();
		} catch (ArrayIndexOutOfBoundsException e) {
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Value in speed text field not within acceptable limits. "
							+ "Speed must be less than .25\" (and greater than 0)", ButtonType.OK);
			alert.showAndWait();
		}
	}
	
	@FXML
	public void topDownClicked(MouseEvent event)
	{
		QCIMotor mot = gui.topMotor;

		System.out.println("Hi");
		
		String val = getMoveDistance();

		if (val.equals("Continuous"))
		{
			return;
		}

		if (mot.isMoving())
		{
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Motor is still in a move command, wait until done or stop"
					+ "before moving again.", ButtonType.OK);
			alert.showAndWait();
			return;
		}
		
		try
		{
			// Positive for top-down, the reverse of topUpClicked.
			double move = Double.parseDouble(val);
			double speed = Double.parseDouble(moveSpeedTextField.getText());

			//throw exceptions if speed invalid
			if (speed <= 0 || speed > .25) throw new ArrayIndexOutOfBoundsException("Bad speed");

			long nativeSpeed = mot.inchesPerSecondToNative(speed);
			gui.pollingThread.sendSeriesSimplePort(
					mot.relativeProgramMove(move, 20, nativeSpeed));

		} catch (NumberFormatException e)
		{
			e.printStackTrace();
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Value in text field is not a number. Please enter only "
					+ "numbers (or decimal place)", ButtonType.OK);
			alert.showAndWait();
		} catch (ArrayIndexOutOfBoundsException e) {
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Value in speed text field not within acceptable limits. "
							+ "Speed must be less than .25\" (and greater than 0)", ButtonType.OK);
			alert.showAndWait();
		}
	}
	
	@FXML
	public void bottomUpClicked(MouseEvent event)
	{
		QCIMotor mot = gui.botMotor;

		System.out.println("Hi");
		
		String val = getMoveDistance();

		if (val.equals("Continuous"))
		{
			return;
		}

		if (mot.isMoving())
		{
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Motor is still in a move command, wait until done or stop"
					+ "before moving again.", ButtonType.OK);
			alert.showAndWait();
			return;
		}
		
		try
		{
			// Bottom-up keeps the positive sign, the reverse of top-up, so "up" maps to opposite
			// signs on the two motors.
			double move = Double.parseDouble(val);
			double speed = Double.parseDouble(moveSpeedTextField.getText());

			//throw exceptions if speed invalid
			if (speed <= 0 || speed > .25) throw new ArrayIndexOutOfBoundsException("Bad speed");

			long nativeSpeed = mot.inchesPerSecondToNative(speed);
			gui.pollingThread.sendSeriesSimplePort(
					mot.relativeProgramMove(move, 20, nativeSpeed));


		} catch (NumberFormatException e)
		{
			e.printStackTrace();
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Value in text field is not a number. Please enter only "
					+ "numbers (or decimal place)", ButtonType.OK);
			alert.showAndWait();
		}
		catch (ArrayIndexOutOfBoundsException e)
        {
            Alert alert = new Alert(Alert.AlertType.WARNING,
                    "Value in speed text field not within acceptable limits. "
                            + "Speed must be less than .25\" (and greater than 0)", ButtonType.OK);
            alert.showAndWait();
        }
	}
	
	@FXML
	public void bottomDownClicked(MouseEvent event)
	{
		QCIMotor mot = gui.botMotor;

		System.out.println("Hi");
		
		String val = getMoveDistance();

		if (val.equals("Continuous"))
		{
			return;
		}

		if (mot.isMoving())
		{
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Motor is still in a move command, wait until done or stop"
					+ "before moving again.", ButtonType.OK);
			alert.showAndWait();
			return;
		}
		
		try
		{
			// Negated like top-up; a ".010" selection gives -0.010.
			double move = -Double.parseDouble(val);
			double speed = Double.parseDouble(moveSpeedTextField.getText());

			//throw exceptions if speed invalid
			if (speed <= 0 || speed > .25) throw new ArrayIndexOutOfBoundsException("Bad speed");

			long nativeSpeed = mot.inchesPerSecondToNative(speed);
			gui.pollingThread.sendSeriesSimplePort(
					mot.relativeProgramMove(move, 20, nativeSpeed));
			
		}catch (NumberFormatException e)
		{
			e.printStackTrace();
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Value in text field is not a number. Please enter only "
					+ "numbers (or decimal place)", ButtonType.OK);
			alert.showAndWait();
		} catch (ArrayIndexOutOfBoundsException e) {
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Value in speed text field not within acceptable limits. "
							+ "Speed must be less than .25\" (and greater than 0)", ButtonType.OK);
			alert.showAndWait();
		}


	}
	
	/**
	 * Starts a move when the mouse goes down in continuous mode; the matching released handler
	 * stops it.
	 */
	@FXML
	public void topUpPressed(MouseEvent event)
	{
		QCIMotor mot = gui.topMotor;
		
		String val = getMoveDistance();

		// Only continuous mode acts on press, so an incremental click does not also start a long
		// move here.
		if (!val.equals("Continuous"))
		{
			return;
		}

		// Refuses to start while a move is running, so a press cannot stack a second move program
		// on an unfinished one.
		if (mot.isMoving())
		{
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Motor is still in a move command, wait until done or stop"
					+ "before moving again.", ButtonType.OK);
			alert.showAndWait();
			return;
		}
		
		try
		{
			//long relative move, stopped when the button is released
			long move = -1600000L * 20L;

			// Built with the single-argument relativeProgramMove, so no speed from the text field
			// is passed; the distance is -32000000, a long move that the release handler cuts
			// short.
			gui.pollingThread.sendSeriesSimplePort(
					mot.relativeProgramMove(move));
		} catch (Exception e)
		{
			e.printStackTrace();
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Error in top position communication, please check "
					+ "connection and try again.", ButtonType.OK);
			alert.showAndWait();
		}
	}
	
	/**
	 * Runs when the mouse button is released; sends stop then clearMove so the long move started
	 * on press does not carry on.
	 */
	@FXML
	public void topUpReleased(MouseEvent event)
	{
		QCIMotor mot = gui.topMotor;
		
		String val = getMoveDistance();

		// Must use the same mode test as the press handler; in incremental mode releasing after a
		// click sends nothing.
		if (!val.equals("Continuous"))
		{
			return;
		}
		
		// Unlike the press handler there is no isMoving check, because stopping must be sent
		// whether or not a move is active.
		try
		{
				// Stop is sent first so the motor halts before its move state is cleared.
				gui.pollingThread.sendAndReceiveSimplePort(
						mot.stopCommand());

				gui.pollingThread.sendAndReceiveSimplePort(
						mot.clearMove());
		} catch (Exception e)
		{
			e.printStackTrace();
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Error in top position communication, please check "
					+ "connection and try again.", ButtonType.OK);
			alert.showAndWait();
		}
	}
	
	@FXML
	public void topDownPressed(MouseEvent event)
	{
		QCIMotor mot = gui.topMotor;
		
		String val = getMoveDistance();

		if (!val.equals("Continuous"))
		{
			return;
		}

		if (mot.isMoving())
		{
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Motor is still in a move command, wait until done or stop"
					+ "before moving again.", ButtonType.OK);
			alert.showAndWait();
			return;
		}
		
		try
		{
				//long relative move, stopped when the button is released
				long move = 1600000L * 20L;

				// Positive 32000000 for top-down, the mirror of top-up.
				gui.pollingThread.sendSeriesSimplePort(
						mot.relativeProgramMove(move));
		} catch (Exception e)
		{
			e.printStackTrace();
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Error in top position communication, please check "
					+ "connection and try again.", ButtonType.OK);
			alert.showAndWait();
		}
	}
	
	@FXML
	public void topDownReleased(MouseEvent event)
	{
		QCIMotor mot = gui.topMotor;
		
		String val = getMoveDistance();

		if (!val.equals("Continuous"))
		{
			return;
		}
		
		try
		{
				gui.pollingThread.sendAndReceiveSimplePort(
						mot.stopCommand());

				gui.pollingThread.sendAndReceiveSimplePort(
						mot.clearMove());
		} catch (Exception e)
		{
			e.printStackTrace();
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Error in top position communication, please check "
					+ "connection and try again.", ButtonType.OK);
			alert.showAndWait();
		}
	}

	@FXML
	public void bottomUpPressed(MouseEvent event)
	{
		QCIMotor mot = gui.botMotor;
		
		String val = getMoveDistance();

		if (!val.equals("Continuous"))
		{
			return;
		}

		if (mot.isMoving())
		{
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Motor is still in a move command, wait until done or stop"
					+ "before moving again.", ButtonType.OK);
			alert.showAndWait();
			return;
		}
		
		try
		{
			//long relative move, stopped when the button is released
			long move	= 1600000L * 20L;

			// Bottom-up is positive, matching bottomUpClicked.
			gui.pollingThread.sendSeriesSimplePort(
					mot.relativeProgramMove(move));
		} catch (Exception e)
		{
			e.printStackTrace();
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Error in bot position communication, please check "
					+ "connection and try again.", ButtonType.OK);
			alert.showAndWait();
		}
	}
	
	@FXML
	public void bottomUpReleased(MouseEvent event)
	{
		// Same stop-then-clear order as the top release handlers, applied to the bottom motor.
		QCIMotor mot = gui.botMotor;
		
		String val = getMoveDistance();

		if (!val.equals("Continuous"))
		{
			return;
		}
		
		try
		{
				gui.pollingThread.sendAndReceiveSimplePort(
						mot.stopCommand());

				gui.pollingThread.sendAndReceiveSimplePort(
						mot.clearMove());
		} catch (Exception e)
		{
			e.printStackTrace();
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Error in bot position communication, please check "
					+ "connection and try again.", ButtonType.OK);
			alert.showAndWait();
		}
	}
	
	@FXML
	public void bottomDownPressed(MouseEvent event)
	{
		QCIMotor mot = gui.botMotor;
		
		String val = getMoveDistance();

		if (!val.equals("Continuous"))
		{
			return;
		}

		System.out.println("Continous start");

		if (mot.isMoving())
		{
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Motor is still in a move command, wait until done or stop"
					+ "before moving again.", ButtonType.OK);
			alert.showAndWait();
			return;
		}
		
		try
		{
			//long relative move, stopped when the button is released
			long move	= -1600000L * 20L;

			// Bottom-down is negative, matching bottomDownClicked.
			gui.pollingThread.sendSeriesSimplePort(
					mot.relativeProgramMove(move));
		} catch (Exception e)
		{
			e.printStackTrace();
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Error in bot position communication, please check "
					+ "connection and try again.", ButtonType.OK);
			alert.showAndWait();
		}
	}
	
	@FXML
	public void bottomDownReleased(MouseEvent event)
	{
		QCIMotor mot = gui.botMotor;
		
		String val = getMoveDistance();

		if (!val.equals("Continuous"))
		{
			return;
		}

		// Printed only for the bottom-down continuous path; the other continuous handlers print
		// nothing.
		System.out.println("Continous release");
		
		try
		{
				gui.pollingThread.sendAndReceiveSimplePort(
						mot.stopCommand());

				gui.pollingThread.sendAndReceiveSimplePort(
						mot.clearMove());
		} catch (Exception e)
		{
			e.printStackTrace();
			Alert alert = new Alert(Alert.AlertType.WARNING,
					"Error in bot position communication, please check "
					+ "connection and try again.", ButtonType.OK);
			alert.showAndWait();
		}
	}

	//reads top motor speed, because bot motor should be the same.  Then
	//sets the text field to the value (at least .001)
	public void readMotorSpeeds()
	{
		try
		{
			MainGuiController.MotorCommTask pt = gui.pollingThread;

			String ret = pt.sendAndReceiveSimplePort(
					gui.topMotor.readRegister(QCIMotor.PROFILE_VELOCITY_REGISTER));

			// Turns the register reply string into the native speed value.
			long speedNative = gui.topMotor.parseRegisterResponse(ret);

			// Native value is converted to a speed, divided by COUNTS_PER_REVOLUTION, then
			// converted to the display unit.
			double speedRPS = gui.topMotor.nativeToSpeed(speedNative);

			//convert to inches/s
			speedRPS = speedRPS / gui.topMotor.COUNTS_PER_REVOLUTION;

			//to thou/s
			speedRPS = gui.topMotor.rpsToThousandthsPerSecond(speedRPS);

			//convert to display format
			DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);

			// The US locale keeps "." as the decimal separator, so the text can be read back by
			// Double.parseDouble in the click handlers; "0.###" gives 0.1234 as "0.123".
			formatter.applyPattern("0.###");

			//set the text field to that value
			if (speedRPS < .001) speedRPS = .001;

			// Values below .001 are raised to .001 first, so a tiny speed such as 0.0004 shows as
			// "0.001", which still passes the click handlers' speed > 0 check.
			moveSpeedTextField.setText(formatter.format(speedRPS));
		}
		catch (Exception e)
		{
			// Any failure, such as no running polling thread, leaves the speed field as it was.
			e.printStackTrace();
			System.out.println("Polling thread not running (probably)");
		}
	}

	/**
	 * Sends all commands through sendAndReceiveSimplePort, one at a time, with no mode or isMoving
	 * check, so it acts in both modes.
	 */
	@FXML
	public void stopButtonClicked(MouseEvent event)
	{
		MainGuiController.MotorCommTask pt = gui.pollingThread;

		QCIMotor top = gui.topMotor;
		QCIMotor bot = gui.botMotor;

		// Both motors are stopped before any clearing, so the bottom motor does not wait behind
		// the top motor's clear commands before it halts.
		pt.sendAndReceiveSimplePort(top.stopCommand());
		pt.sendAndReceiveSimplePort(bot.stopCommand());

		//clears move commands
		pt.sendAndReceiveSimplePort(top.clearMove());
		// For each motor, the move is cleared and then clearPSW is sent.
		pt.sendAndReceiveSimplePort(top.clearPSW());

		pt.sendAndReceiveSimplePort(bot.clearMove());
		pt.sendAndReceiveSimplePort(bot.clearPSW());

		// Internal status is cleared for both motors last, after their moves have been stopped and
		// cleared.
		pt.sendAndReceiveSimplePort(top.clearInternalStatusCmd());
		pt.sendAndReceiveSimplePort(bot.clearInternalStatusCmd());
	}
}
