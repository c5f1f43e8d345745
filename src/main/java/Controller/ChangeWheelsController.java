/*
 * Holds a reference to the main GUI controller, given at construction, and a public session state
 * drawn from the State enum.
 */
package Controller;

public class ChangeWheelsController
{
    public State state;
    public MainGuiController gui;

    public enum State
    {
        STARTING, HOMING, CONTINUOUS_BUTTON_MOVES, SET_GRINDING_POSITION, SET_DRESSING_POSITION, DRESSING, DONE_DRESSING
    }

    /**
     * Volatile, so a write on one thread is seen by reads on others.
     */
    public volatile boolean isOpen = false;

    public ChangeWheelsController(MainGuiController gui)
    {
        this.gui = gui;

    }
}
