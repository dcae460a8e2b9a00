/*
 * Holds one competition as a serializable record, where Gson's @SerializedName ties each field to
 * its JSON key, so renaming a Java field does not change which JSON it reads.
 */
package se.torreno.liveresultsorienteering.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Object that holds competition information
 */
public class Competition implements Serializable {
    @SerializedName("id")
    public long id;

    @SerializedName("organizer")
    public String organizer;

    @SerializedName("date")
    public String date;

    @SerializedName("multidayfirstday")
    public int multidayfirstday;

    @SerializedName("multidaystage")
    public int multidaystage;

    @SerializedName("timediff")
    public int timediff;

    @SerializedName("name")
    public String name;
}
