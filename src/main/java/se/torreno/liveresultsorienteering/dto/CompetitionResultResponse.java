package se.torreno.liveresultsorienteering.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Object to hold the results of a competition class
 */
public class CompetitionResultResponse implements Serializable {

    public String status;
    public String hash;
    public String className;
    public List<SplitControl> splitcontrols;
    public List<CompetitionResult> results;
}
