package se.torreno.liveresultsorienteering.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Object that holds the results of a club
 */
public class ClubResultResponse implements Serializable {

    public String status;
    public String hash;
    public String clubName;

    public List<CompetitionResult> results;
}
