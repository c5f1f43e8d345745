/*
 * Exercises DownFeedSettings as a value holder and as a JSON file. The four travel setup values,
 * three stage travels and an over travel percentage, become a total and per-stage travels, and the
 * stage times are summed. Arrays of the wrong length are refused with DownfeedSetupException. A
 * job saved as defaults.json must come back through loadToDefaults once the special default file
 * exists.
 */
package Model;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

//A job's travel split, over travel, and its files
class DownFeedSettingsTest
{
    @Test
    void totalTravelIsTheFirstThreeStagesAndSparkoutBacksOffTheOverTravel() throws Exception
    {
        DownFeedSettings s = new DownFeedSettings();
        // The fourth value is over travel in percent of the total. 25 % of 0.008 is 0.002, which
        // is added to stage 3 (0.002 becomes 0.004) and backed off as a sparkout travel of -0.002.
        s.setStageTravelSetupValues(new double[]{0.004, 0.002, 0.002, 25});
        assertEquals(0.008, s.getTotalTravelInches(), 1e-12);
        assertArrayEquals(new double[]{0.004, 0.002, 0.004, -0.002}, s.getStageTravelsDistanceOnly(), 1e-12);
        s.setStageTimes(new double[]{1.111, 2.222, 3.333, 0.5});
        // 1.111 + 2.222 + 3.333 + 0.5 is 7.166, and the total is expected as 7.17 within 1e-12, so
        // getTotalTime rounds to two decimals.
        assertEquals(7.17, s.getTotalTime(), 1e-12);
        // Three values instead of four are refused for travels and for times alike.
        assertThrows(DFUtilities.DownfeedSetupException.class, () -> s.setStageTravelSetupValues(new double[]{0.1, 0.1, 0.1}));
        assertThrows(DFUtilities.DownfeedSetupException.class, () -> s.setStageTimes(new double[]{1, 1, 1}));
    }

    @Test
    void aSavedJobLoadsBackAndDefaultsAreWrittenOnceThenLoaded() throws Exception
    {
        // The special default file is deleted first so that loadToDefaults has to write it. This
        // test uses the program's real job folder.
        Files.createDirectories(Path.of(DFUtilities.JOB_FOLDERS));
        Files.deleteIfExists(Path.of(DFUtilities.JOB_FOLDERS + DFUtilities.SPECIAL_DEFAULT));
        DownFeedSettings first = new DownFeedSettings();
        first.loadToDefaults();
        assertTrue(new File(DFUtilities.JOB_FOLDERS + DFUtilities.SPECIAL_DEFAULT).exists());

        DownFeedSettings job = new DownFeedSettings();
        job.setStageTravelSetupValues(new double[]{0.01, 0.005, 0.001, 10});
        job.setTopGrindPosition(123456);
        // Once the special default exists, a later loadToDefaults reads defaults.json, so this
        // save is what the next instance loads: 0.01 + 0.005 + 0.001 gives 0.016.
        job.saveSettings("defaults.json");

        DownFeedSettings later = new DownFeedSettings();
        later.loadToDefaults();
        assertEquals(0.016, later.getTotalTravelInches(), 1e-12);
        assertEquals(123456, later.getTopGrindPosition());
        // A bottom grind position that was never set loads as NO_GRIND_POS. A missing file makes
        // loadSettings return false instead of throwing.
        assertEquals(DownFeedSettings.NO_GRIND_POS, later.getBotGrindPosition());
        assertFalse(later.loadSettings(DFUtilities.JOB_FOLDERS + "missing.json"));
    }
}
