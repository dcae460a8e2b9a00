package se.torreno.liveresultsorienteering.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Object to hold a list of competitions
 */
public class CompetitionResponse implements Serializable {

    @SerializedName("competitions")
    public List<Competition> competitions;
}
