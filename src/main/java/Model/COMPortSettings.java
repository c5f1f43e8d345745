/*
 * Keeps up to three serial port names and persists them as pretty-printed JSON in a file under
 * DFUtilities.COM_FOLDER. saveSettings serializes the whole object, filename included.
 * loadSettings parses the file into a temporary instance and copies its fields into this one, so
 * references held elsewhere see the loaded values. Both methods return false rather than throwing
 * when the file cannot be written, found or parsed.
 */
package Model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class COMPortSettings
{
    String com1Name = "COM4";
    String com2Name = "";
    String com3Name = "";
    String filename = "ComInfo.json";
    /**
     * Marked transient so Gson leaves the serializer itself out of the JSON; every other field,
     * including filename, is written.
     */
    private transient Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public COMPortSettings(){}

    public boolean saveSettings()
    {

        // Writing fails and false is returned if the COM_Settings folder does not exist, since
        // FileWriter does not create directories.
        try (FileWriter fw = new FileWriter(DFUtilities.COM_FOLDER + filename))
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

    private void copyRelevantFields(COMPortSettings t)
    {
        this.filename = t.filename;
        com1Name = t.com1Name;
        com2Name = t.com2Name;
        com3Name = t.com3Name;
    }

    public boolean loadSettings()
    {
        String fullFilePath = DFUtilities.COM_FOLDER + filename;
        File loadFile = new File(fullFilePath);
        if (!loadFile.exists())
        {
            System.out.println("Failed to load com settings");
            return false;
        }

        try (FileReader fr = new FileReader(fullFilePath))
        {
            COMPortSettings temp = gson.fromJson(new JsonReader(fr), COMPortSettings.class);
            copyRelevantFields(temp);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }


    public String getCom1Name()
    {
        return com1Name;
    }

    public void setCom1Name(String com1Name)
    {
        this.com1Name = com1Name;
    }

    public String getCom2Name()
    {
        return com2Name;
    }

    public String getCom3Name()
    {
        return com3Name;
    }

    public void setCom2Name(String com2Name)
    {
        this.com2Name = com2Name;
    }

    public void setCom3Name(String com3Name)
    {
        this.com3Name = com3Name;
    }
}
