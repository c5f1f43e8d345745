/*
 * Holds one grinding job and saves and loads it as pretty-printed JSON under
 * DFUtilities.JOB_FOLDERS. A job covers travel, time, power and surface speed for each of four
 * stages, plus dial speed, grind positions and a file name. The stage setters check array length
 * against numOfStages and keep the passed array itself; setStageTravelSetupValues also recomputes
 * totalTravelInches. Loading parses into a temporary instance and copies fields across, so this
 * object stays the one others hold. The save and load methods lock the instance, so they do not
 * interleave with each other.
 */
package Model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DownFeedSettings
{
    String filename;



    private double totalTravelInches;
    /**
     * Entries 0 to 2 are distances in inches; the last entry is an overtravel percentage of the
     * total travel, not a distance.
     */
    private double[] stageTravelSetupValues = new double[4];
    private double[] stageTimes = new double[4];
    private int[] stagePower = new int[4];
    private int[] stageSfpm = new int[4];
    private double dialRpm = 12;
    private int numOfStages = 4;
    private boolean displayMetric = false;
    private int sparkoutStageIndex = -1;
    private long topGrindPosition;
    private long botGrindPosition;


    /**
     * Both grind positions hold this marker after setToDefaults until a position is set or loaded.
     */
    public static final long NO_GRIND_POS = -1234567890;

    private transient Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public DownFeedSettings()
    {
        setToDefaults();
    }

    public void setToDefaults()
    {
        // Matches the sum of the three default stage distances, 0.05 + 0.016 + 0.009, which is
        // what setStageTravelSetupValues would compute.
        totalTravelInches = 0.075;
        stageTravelSetupValues[0] = 0.05; // travel
        stageTravelSetupValues[1] = 0.016; // travel
        stageTravelSetupValues[2] = 0.009; // travel
        stageTravelSetupValues[3] = 10; // % over travel

        for (int i = 0; i < 4; i++)
        {
            stageTimes[i] = 5.0;
        }


        stagePower[0] = 20;
        stagePower[1] = 20;
        stagePower[2] = 20;
        stagePower[3] = 2;

        stageSfpm[0] = 5200;
        stageSfpm[1] = 5200;
        stageSfpm[2] = 5200;
        stageSfpm[3] = 5200;

        sparkoutStageIndex = 3;
        topGrindPosition = NO_GRIND_POS;
        botGrindPosition = NO_GRIND_POS;
        filename = "default.json";
    }

    public void setJobName(String name)
    {
        filename = name;
    }

    public String getJobName()
    {
        return filename;
    }

    public String getJobNameNoExtension()
    {
        // The name must contain .json; otherwise indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        return filename.substring(0, filename.indexOf(".json"));
    }

    public double getTotalTravelInches()
    {
        return roundTravel(totalTravelInches);
    }

    private double roundTravel(double travel)
    {
        // Rounds to four decimal places, so 0.07512 becomes 0.0751.
        double roundedTravel = Math.round(travel * 10000);
        roundedTravel /= 10000;
        return roundedTravel;
    }

    public double getTotalTime()
    {
        double time = 0;
        for (int i = 0; i < numOfStages; i++)
        {
            time += stageTimes[i];
        }

        return roundTime(time);
    }

    public int getNumOfStages()
    {
        return numOfStages;
    }

    private double roundTime(double time)
    {
        // Rounds to two decimal places; with the default four stages of 5.0 the total is 20.0.
        double roundedTime = Math.round(time * 100);
        roundedTime /= 100;
        return roundedTime;
    }

    public void setStageTravelSetupValues(double[] stageTravelSetupValues) throws Exception
    {
        // Arrays longer than numOfStages are accepted and kept whole, and the getters ignore the
        // extra entries.
        if (stageTravelSetupValues.length < numOfStages)
        {
            throw new DFUtilities.DownfeedSetupException("A stage's travel is missing. Check all travel fields for error.");
        }
        this.stageTravelSetupValues = stageTravelSetupValues;
        double t = 0;
        // Stops before the last entry because it holds the overtravel percentage rather than a
        // distance.
        for (int i = 0; i < numOfStages - 1; i++)
        {
            t += stageTravelSetupValues[i];
        }
        totalTravelInches = t;

    }

    public void setStageTimes(double[] stageTimes) throws DFUtilities.DownfeedSetupException
    {
        if (stageTimes.length < numOfStages)
        {
            throw new DFUtilities.DownfeedSetupException("A stage's time is missing. Check all travel fields for error.");
        }
        this.stageTimes = stageTimes;
    }

    public void setStagePowers(int[] powers) throws DFUtilities.DownfeedSetupException
    {
        if (powers.length < numOfStages)
        {
            throw new DFUtilities.DownfeedSetupException("A stage's power is missing. Check all travel fields for error.");
        }
        stagePower = powers;
    }

    public void setStageSfpm(int[] sfpms) throws DFUtilities.DownfeedSetupException
    {
        if (sfpms.length < numOfStages)
        {
            throw new DFUtilities.DownfeedSetupException("A stage's sfpm is missing. Check all travel fields for error.");
        }
        stageSfpm = sfpms;
    }

    public double[] getStageTravelsDistanceOnly()
    {
        // With the defaults, overTravel is 0.075 * 10 / 100 = 0.0075. The third stage grows from
        // 0.009 to 0.0165 and the last stage becomes -0.0075, backing off by the same amount it
        // overshot.
        double percentTravel = stageTravelSetupValues[numOfStages-1];
        double overTravel = totalTravelInches * (percentTravel / 100);

        double[] retval = new double[numOfStages];
        for (int i = 0; i < numOfStages; i++)
        {
            retval[i] = stageTravelSetupValues[i];
        }

        retval[numOfStages - 2] += overTravel;
        retval[numOfStages - 1] = -overTravel;

        return retval;
    }

    public double getStageTravel(int i)
    {
        // Indices past the last stage give 0, but a negative index still throws
        // ArrayIndexOutOfBoundsException.
        if (i > numOfStages - 1)
        {
            return 0;
        }
        double rval = stageTravelSetupValues[i];
        return roundTravel(rval);
    }

    public double getStageTime(int i)
    {
        if (i > numOfStages - 1)
        {
            return 0;
        }
        return stageTimes[i];
    }

    public double getStagePower(int i)
    {
        if (i > numOfStages - 1)
        {
            return 0;
        }
        return stagePower[i];
    }

    public int getStageSfpm(int i)
    {
        if (i > numOfStages - 1)
        {
            return 0;
        }
        return stageSfpm[i];
    }

    public void printTimes()
    {
        for (int i =0; i < stageTimes.length; i++)
        {
            System.out.println("Stage " + i + " time: " + stageTimes[i]);
        }
    }

    public void setTopGrindPosition(long position)
    {
        this.topGrindPosition = position;
    }

    public long getTopGrindPosition()
    {
        return topGrindPosition;
    }

    public void setBotGrindPosition(long position)
    {
        this.botGrindPosition = position;
    }

    public long getBotGrindPosition()
    {
        return botGrindPosition;
    }

    public double getDialRpm()
    {
        return dialRpm;
    }

    public void setDialRpm(double dialRpm)
    {
        this.dialRpm = dialRpm;
    }

    public void setTotalTravelInches(double travel)
    {
        // In metric mode the value arrives in millimetres and is stored in inches, so 2.54 becomes
        // 0.1. displayMetric only changes when a loaded file sets it.
        if (displayMetric)
        {
            this.totalTravelInches = travel * DFUtilities.MM_TO_IN;
        }
        else
        {
            this.totalTravelInches = travel;
        }
    }

    public synchronized void saveSettings(String filename)
    {
        // The name is stored before writing, so it sticks even if the write fails, and later calls
        // to saveSettings() reuse it. Failures are only printed.
        this.filename = filename;
        System.out.println("Filename: " + filename);

        try (FileWriter fw = new FileWriter(DFUtilities.JOB_FOLDERS + this.filename))
        {
            gson.toJson(this, fw);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public synchronized boolean saveSettings()
    {

        try (FileWriter fw = new FileWriter(DFUtilities.JOB_FOLDERS + filename))
        {
            gson.toJson(this, fw);
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    private void copyRelevantFields(DownFeedSettings t)
    {
        // numOfStages is not copied, so it keeps this object's value; the arrays are shared with
        // the parsed instance, which is then discarded.
        this.filename = t.filename;

        this.totalTravelInches = t.totalTravelInches;
        this.stageTimes = t.stageTimes;
        this.stageTravelSetupValues = t.stageTravelSetupValues;
        this.stagePower = t.stagePower;
        this.stageSfpm = t.stageSfpm;
        this.displayMetric = t.displayMetric;
        this.sparkoutStageIndex = t.sparkoutStageIndex;
        this.dialRpm = t.dialRpm;

        this.topGrindPosition = t.topGrindPosition;
        this.botGrindPosition = t.botGrindPosition;
    }

    /**
     * Unlike the save methods, this takes a full path rather than a name inside JOB_FOLDERS, and
     * it returns false without touching any field if the file is missing.
     */
    public synchronized boolean loadSettings(String fullFilePath)
    {

        File loadFile = new File(fullFilePath);
        if (!loadFile.exists())
        {
            return false;
        }

        try (FileReader fr = new FileReader(fullFilePath))
        {
            DownFeedSettings temp = gson.fromJson(new JsonReader(fr), DownFeedSettings.class);
            copyRelevantFields(temp);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public void loadToDefaults()
    {
        String fullFilePath = DFUtilities.JOB_FOLDERS + DFUtilities.SPECIAL_DEFAULT;
        File loadFile = new File(fullFilePath);
        // With no readOnlyDefault.json, built-in defaults are written to both files. Because
        // saveSettings(String) stores the name, the job name ends up as defaults.json.
        if (!loadFile.exists())
        {
            setToDefaults();
            saveSettings(DFUtilities.SPECIAL_DEFAULT);
            saveSettings("defaults.json");
        }
        else
        {
            // When readOnlyDefault.json exists, only defaults.json is loaded; if that file is
            // missing, this object is left unchanged.
            fullFilePath = DFUtilities.JOB_FOLDERS + "defaults.json";
            loadFile = new File(fullFilePath);
            if (loadFile.exists())
            {
                System.out.println("Loaded defaults.json");
                loadSettings(fullFilePath);
            }
        }



    }

}
