/*
 * Holds one control passing as a serializable record; className is read from the JSON key class,
 * because class cannot be a Java field name.
 */
package se.torreno.liveresultsorienteering.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Object to hold Split Passing information
 */
public class Passing implements Serializable {

    public String control;

    public String time;

    public String passtime;

    public String runnerName;

    public String controlName;

    @SerializedName("class")
    public String className;

}
