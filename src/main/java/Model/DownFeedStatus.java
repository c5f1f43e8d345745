/*
 * Tracks the machine's operating state (Idle, TableChanging, Grinding or PostGrinding) and guards
 * each transition. Each request method locks the instance so the check and the change happen
 * together. It returns a message in an Optional when the move is refused, or an empty Optional
 * after changing state. startGrinding enters Grinding, which endGrinding leaves for PostGrinding
 * and stopGrinding for Idle; swapTables and endTableSwap bracket a table change.
 */
package Model;

import java.util.Optional;

import org.slf4j.helpers.CheckReturnValue;

public class DownFeedStatus
{
    private DownFeedState dfState;
    public enum DownFeedState
    {
        Idle, TableChanging, Grinding, PostGrinding
    }

    public long startPosition;

    /**
     * Volatile, so a write from one thread is seen by readers on other threads without holding the
     * lock.
     */
    public volatile int prevGrindStage = 0;

    public DownFeedStatus()
    {
        dfState = DownFeedState.Idle;
    }

    @CheckReturnValue
    public synchronized Optional<String> startGrinding(boolean currentlyMoving)
    {
        // Starting is allowed from Idle or PostGrinding, and only when the top motor is not
        // moving.
        if (dfState == DownFeedState.TableChanging)
        {
            return Optional.of("Cannot start grinding before completing table swap. Please wait until finished.");
        }
        if (dfState == DownFeedState.Grinding)
        {
            return Optional.of("Already grinding");
        }
        if (currentlyMoving)
        {
            return Optional.of("Top motor is currently performing a move. Please send a \"stop\" command or wait until the move is finished.");

        }
        dfState = DownFeedState.Grinding;
        return Optional.empty();
    }


    @CheckReturnValue
    public synchronized Optional<String> endGrinding(int motorState)
    {
        // The motor check comes first, so any motorState below 5 is refused with this message even
        // when not grinding.
        if(motorState < 5)
        {
            Optional<String> res = Optional.of("Not done grinding, can't end grinding state without user stop command");
            System.out.println(res.get());
            return res;
        }

        if (dfState != DownFeedState.Grinding)
        {
            Optional<String> res = Optional.of("Not currently grinding, can't pause/stop");
            System.out.println(res.get());
            return res;
        }

        dfState = DownFeedState.PostGrinding;
        return Optional.empty();
    }


    //The user stop command: ends a grind before the motor reaches the last stage
    public synchronized void stopGrinding()
    {
        if (dfState == DownFeedState.Grinding)
        {
            dfState = DownFeedState.Idle;
        }
    }

    @CheckReturnValue
    public synchronized Optional<String> swapTables()
    {
        // Swapping is refused only while Grinding or already TableChanging, so it may start from
        // PostGrinding.
        if (dfState == DownFeedState.Grinding)
        {
            return Optional.of("Cannot swap table mid grind. Pause/Stop or finish grinding first");
        }

        if (dfState == DownFeedState.TableChanging)
        {
            return Optional.of("Already in middle of table swap. Please wait until table swap is finished.");
        }

        dfState = DownFeedState.TableChanging;
        return Optional.empty();
    }

    //Ends a table swap once the table is in place, so that grinding and further swaps are allowed again
    public synchronized void endTableSwap()
    {
        if (dfState == DownFeedState.TableChanging)
        {
            dfState = DownFeedState.Idle;
        }
    }

    public synchronized DownFeedState getState()
    {
        return dfState;
    }

    @CheckReturnValue
    public synchronized Optional<String> okToLoadSetup()
    {
        // Only an active grind blocks loading a setup; a table swap in progress does not.
        if (dfState == DownFeedState.Grinding)
        {
            return Optional.of("Cannot change setup mid grind. Finish grinding or stop grind cycle before moving.");
        }

        return Optional.empty();
    }
}
