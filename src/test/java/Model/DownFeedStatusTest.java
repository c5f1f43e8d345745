/*
 * Walks DownFeedStatus through its states. Each request returns an empty Optional when it is
 * accepted and a message when it is refused. A grind starts from Idle or PostGrinding while no
 * head moves, and ends only at stage 5, into PostGrinding. A user stop returns a grind to Idle. A
 * table swap blocks grinding and a second swap until endTableSwap.
 */
package Model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

//The grinder's states: what starts and ends a grind, and what each state refuses
class DownFeedStatusTest
{
    @Test
    void aGrindStartsWhenIdleAndEndsOnlyAtStageFiveOrAUserStop()
    {
        DownFeedStatus s = new DownFeedStatus();
        // The argument says a head is moving, so the start is refused. Ending is refused too,
        // because nothing is grinding yet.
        assertTrue(s.startGrinding(true).isPresent(), "refused while a head moves");
        assertTrue(s.endGrinding(5).isPresent(), "nothing to end");
        assertTrue(s.startGrinding(false).isEmpty());
        assertEquals(DownFeedStatus.DownFeedState.Grinding, s.getState());
        assertEquals("Already grinding", s.startGrinding(false).get());
        // While grinding, loading a setup and swapping tables are both refused.
        assertTrue(s.okToLoadSetup().isPresent());
        assertTrue(s.swapTables().isPresent());
        // Any stage before 5 is refused as an end and leaves the state at Grinding.
        assertTrue(s.endGrinding(4).isPresent());
        assertEquals(DownFeedStatus.DownFeedState.Grinding, s.getState());
        assertTrue(s.endGrinding(5).isEmpty());
        assertEquals(DownFeedStatus.DownFeedState.PostGrinding, s.getState());

        // PostGrinding accepts a new grind just as Idle does.
        assertTrue(s.startGrinding(false).isEmpty());
        s.stopGrinding();
        assertEquals(DownFeedStatus.DownFeedState.Idle, s.getState());
        assertTrue(s.okToLoadSetup().isEmpty());
    }

    @Test
    void aTableSwapRefusesAGrindAndASecondSwapUntilItEnds()
    {
        DownFeedStatus s = new DownFeedStatus();
        assertTrue(s.swapTables().isEmpty());
        assertTrue(s.swapTables().isPresent());
        assertTrue(s.startGrinding(false).isPresent());
        s.stopGrinding();
        // stopGrinding only acts on a grind, so a swap in progress stays TableChanging until
        // endTableSwap.
        assertEquals(DownFeedStatus.DownFeedState.TableChanging, s.getState(), "a user stop only ends a grind");
        s.endTableSwap();
        assertTrue(s.startGrinding(false).isEmpty());
    }
}
