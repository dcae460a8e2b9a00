/*
 * Holds one competitor's raw result as parsed by Gson, with cls read from the JSON key class,
 * which is a Java keyword. splits is a flat map that ResultEntry reads under each control code,
 * code_status and code_place.
 */
package se.torreno.liveresultsorienteering.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

@SuppressWarnings("serial")
public class CompetitionResult implements Serializable {

    public String name;
    @SerializedName("class")
    public String cls;
    public String club;
    public String start;
    public String result;
    public String place;
    public String timeplus;
    public String totalresult;
    public String totalplace;
    public String totalplus;
    public int status;
    public int totalstatus;
    public Map<String, String> splits;
}
